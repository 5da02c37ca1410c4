// Stand-in for the host platform's distributed-transaction parameter: a map with getString.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /** The value as a string, null when absent or null. */
    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : String.valueOf(v);
    }
}
