// Stand-in for the host platform's grouped data set: finish() gives one row per distinct group key.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final String[] fields;
    private final List<Object[]> keys;

    GroupbyDataSet(String[] fields, List<Object[]> keys) {
        this.fields = fields;
        this.keys = keys;
    }

    /** The distinct group keys, in the order they first appear. */
    public DataSet finish() {
        Map<List<Object>, Object[]> distinct = new LinkedHashMap<>();
        for (Object[] key : keys) {
            distinct.putIfAbsent(Arrays.asList(key), key);
        }
        return new DataSet(fields, new ArrayList<>(distinct.values()));
    }
}
