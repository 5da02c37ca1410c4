// Stand-in for the host platform's resource (translation) manager: returns the given text.
package kd.bos.dataentity.resource;

public class ResManager {
    /** Returns {@code text}; formatted with String.format only when arguments are given. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
