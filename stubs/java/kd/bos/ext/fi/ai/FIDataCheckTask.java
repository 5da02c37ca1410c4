// Stand-in for the host platform's data-check task interface.
package kd.bos.ext.fi.ai;

public interface FIDataCheckTask {
    boolean execute();
}
