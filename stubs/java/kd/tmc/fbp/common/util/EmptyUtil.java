// Stand-in for the suite's base library: emptiness checks used across the module.
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public final class EmptyUtil {

    /** null, a blank string, an empty collection, map or array, and numeric zero are empty. */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof BigDecimal) {
            return ((BigDecimal) obj).compareTo(BigDecimal.ZERO) == 0;
        }
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue() == 0D;
        }
        return false;
    }

    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
