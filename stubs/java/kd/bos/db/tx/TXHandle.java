// Stand-in for the host platform's transaction handle: one JDBC connection with autocommit off.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TXHandle implements AutoCloseable {
    private static final Log LOG = LogFactory.getLog(TXHandle.class);
    private final String name;
    private final Connection connection;
    private final List<CommitListener> listeners = new ArrayList<>();
    private boolean rollback;
    private boolean closed;

    TXHandle(String name, Connection connection) {
        this.name = name;
        this.connection = connection;
    }

    public void markRollback() {
        rollback = true;
    }

    /** The connection every ORM and SQL call of this thread uses while the handle is open (stand-in plumbing). */
    public Connection getConnection() {
        return connection;
    }

    void addListener(CommitListener listener) {
        listeners.add(listener);
    }

    /** Commits unless marked for rollback, restores the thread's outer transaction, then runs the commit listeners. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        boolean committed = false;
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
                committed = true;
            }
        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (SQLException ignored) {
                // the commit failure below is what matters
            }
            throw new IllegalStateException("transaction " + name + " failed to commit: " + e.getMessage(), e);
        } finally {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // connection already unusable
            }
        }
        if (committed) {
            for (CommitListener listener : listeners) {
                try {
                    listener.onCommitted();
                } catch (RuntimeException e) {
                    LOG.error("commit listener of transaction " + name + " failed", e);
                }
            }
        }
    }
}
