// Stand-in for the host platform's transaction API: a per-thread stack of open transactions.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        return requiresNew("tx");
    }

    /** Opens a new transaction on its own connection; it is the thread's current one until closed. */
    public static TXHandle requiresNew(String name) {
        Connection c = DB.openConnection();
        try {
            c.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        TXHandle h = new TXHandle(name, c);
        STACK.get().push(h);
        return h;
    }

    /** Runs the listener after the current transaction commits; with none open, runs it at once. */
    public static void addCommitListener(CommitListener listener) {
        TXHandle current = current();
        if (current == null) {
            listener.onCommitted();
        } else {
            current.addListener(listener);
        }
    }

    /** The thread's innermost open transaction, or null (stand-in plumbing). */
    public static TXHandle current() {
        return STACK.get().peek();
    }

    static void pop(TXHandle h) {
        STACK.get().remove(h);
    }
}
