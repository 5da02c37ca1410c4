// Stand-in for the host platform's string helper.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static String join(Collection<?> items, String separator) {
        return items == null ? null : items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static String join(Object[] items, String separator) {
        return items == null ? null : join(Arrays.asList(items), separator);
    }
}
