// Stand-in for the host platform's data-set row: values by field name (names match ignoring case).
package kd.bos.algo;

import java.util.Map;

public class Row {
    private final String[] names;
    private final Map<String, Integer> index;
    private final Object[] values;

    Row(String[] names, Map<String, Integer> index, Object[] values) {
        this.names = names;
        this.index = index;
        this.values = values;
    }

    public Object get(String name) {
        Integer i = index.get(name.toLowerCase());
        if (i == null) {
            throw new IllegalArgumentException("no field " + name + " in row " + this);
        }
        return values[i];
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : String.valueOf(v);
    }

    public Long getLong(String name) {
        Object v = get(name);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
    }

    Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(names[i]).append('=').append(values[i]);
        }
        return sb.toString();
    }
}
