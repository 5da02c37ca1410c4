// Stand-in for the host platform's transaction handle: one JDBC connection with autocommit off.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {
    private final String name;
    private final Connection connection;
    private final List<CommitListener> listeners = new ArrayList<>();
    private boolean rollback;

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
        TX.pop(this);
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException("transaction " + name + " failed to commit: " + e.getMessage(), e);
        }
        if (!rollback) {
            for (CommitListener listener : listeners) {
                listener.onCommitted();
            }
        }
    }
}
