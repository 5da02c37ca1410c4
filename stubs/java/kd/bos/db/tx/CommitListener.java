// Stand-in for the host platform's transaction commit listener.
package kd.bos.db.tx;

public interface CommitListener {
    void onCommitted();
}
