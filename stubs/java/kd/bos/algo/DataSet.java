// Stand-in for the host platform's data set: rows held in memory, read once with a cursor.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, Iterator<Row> {
    private final String[] names;
    private final Map<String, Integer> index = new HashMap<>();
    private final List<Row> rows = new ArrayList<>();
    private int cursor;

    /** Field names and row values (each row in the order of the names). */
    public DataSet(String[] names, List<Object[]> values) {
        this.names = names;
        for (int i = 0; i < names.length; i++) {
            index.putIfAbsent(names[i].toLowerCase(), i);
        }
        for (Object[] v : values) {
            rows.add(new Row(this.names, index, v));
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(cursor++);
    }

    /** The rows from {@code start} (0-based), at most {@code length} of them, as a new data set. */
    public DataSet limit(int start, int length) {
        List<Object[]> part = new ArrayList<>();
        for (int i = start; i < rows.size() && part.size() < length; i++) {
            part.add(rows.get(i).values());
        }
        return new DataSet(names, part);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        List<Object[]> keys = new ArrayList<>();
        for (Row row : rows) {
            Object[] key = new Object[fields.length];
            for (int f = 0; f < fields.length; f++) {
                key[f] = row.get(fields[f]);
            }
            keys.add(key);
        }
        return new GroupbyDataSet(fields, keys);
    }

    public void close() {
        cursor = rows.size();
    }
}
