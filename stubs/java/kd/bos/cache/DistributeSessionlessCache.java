// Stand-in for the host platform's distributed cache region: an in-memory map of this JVM.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object> map = new ConcurrentHashMap<>();

    public void put(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) map.get(key);
    }

    public void remove(String key) {
        map.remove(key);
    }
}
