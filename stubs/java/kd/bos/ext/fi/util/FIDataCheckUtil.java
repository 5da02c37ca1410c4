// Stand-in for the host platform's data-check helper: keeps saved results in memory for the host to print.
package kd.bos.ext.fi.util;

import java.util.ArrayList;
import java.util.List;

public class FIDataCheckUtil {
    private static final List<String> RESULTS = new ArrayList<>();

    /** True when the check run was asked to stop (system property check.stop=true). */
    public static boolean isStop() {
        return Boolean.parseBoolean(System.getProperty("check.stop"));
    }

    public static void saveResult(String checkItem, String app, boolean pass, String message, String taskClass) {
        RESULTS.add("checkItem=" + checkItem + " app=" + app + " pass=" + pass + " task=" + taskClass + " message=" + message);
    }

    /** For the host: the results saved so far, one line each. */
    public static List<String> getSavedResults() {
        return new ArrayList<>(RESULTS);
    }
}
