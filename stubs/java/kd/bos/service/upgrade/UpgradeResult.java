// Stand-in for the host platform's upgrade hook result.
package kd.bos.service.upgrade;

import java.util.ArrayList;
import java.util.List;

public class UpgradeResult {
    private final List<String> logs = new ArrayList<>();
    private String errorInfo;
    private boolean success = true;
    private String el;

    /** The level of the result. */
    public void setEl(String el) {
        this.el = el;
    }

    /** Appends one line to the log. */
    public synchronized void setLog(String line) {
        logs.add(line);
    }

    /** The log lines, joined with new lines. */
    public synchronized String getLog() {
        return String.join("\n", logs);
    }

    public synchronized void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public synchronized String getErrorInfo() {
        return errorInfo;
    }

    public synchronized void setSuccess(boolean success) {
        this.success = success;
    }

    public synchronized boolean isSuccess() {
        return success;
    }
}
