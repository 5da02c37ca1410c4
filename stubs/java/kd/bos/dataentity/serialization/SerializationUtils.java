// Stand-in for the host platform's JSON serialization helper (fastjson underneath).
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
        return JSON.parseArray(json, cls);
    }
}
