// Stand-in for the host platform's SQL access: every route goes to one embedded H2 database (setting db.url).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.impl.Schema;

public class DB {
    /** One connection per database kept open for the JVM's life, so a file database is not reopened per call. */
    private static final Map<String, Connection> KEEPERS = new HashMap<>();

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, Arrays.asList(params));
                try (ResultSet rs = ps.executeQuery()) {
                    return readDataSet(rs);
                }
            }
        }, sql);
    }

    /** Runs one update statement; returns the number of rows changed. */
    public static int execute(DBRoute route, String sql, Object[] params) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, Arrays.asList(params));
                return ps.executeUpdate();
            }
        }, sql);
    }

    /** Runs the statement once per parameter row; returns each row's update count. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, Arrays.asList(params));
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        }, sql);
    }

    // ---- stand-in plumbing, used by the ORM and TX classes ----

    /**
     * Opens a new connection to the database of the setting db.url (default an H2 file database under
     * ./data/); on the first one for a URL the schema tables are created.
     */
    public static Connection openConnection() {
        String url = System.getProperty("db.url", "jdbc:h2:./data/bei");
        try {
            synchronized (KEEPERS) {
                if (!KEEPERS.containsKey(url)) {
                    Connection keeper = DriverManager.getConnection(url, "", "");
                    Schema.createTables(keeper);
                    KEEPERS.put(url, keeper);
                }
            }
            return DriverManager.getConnection(url, "", "");
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open database " + url + ": " + e.getMessage(), e);
        }
    }

    /** Work on a connection. */
    public interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    /**
     * Runs the work on the thread's current transaction connection; with no transaction open, on a
     * fresh connection committed at the end (rolled back on failure).
     */
    public static <T> T run(Work<T> work, String what) {
        TXHandle tx = TX.current();
        try {
            if (tx != null) {
                return work.run(tx.getConnection());
            }
            try (Connection c = openConnection()) {
                c.setAutoCommit(false);
                try {
                    T result = work.run(c);
                    c.commit();
                    return result;
                } catch (SQLException | RuntimeException e) {
                    c.rollback();
                    throw e;
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + " [" + what + "]", e);
        }
    }

    /** Binds the values as parameters 1..n (dates as timestamps, booleans as '1'/'0'). */
    public static void bind(PreparedStatement ps, List<?> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            if (v instanceof Date && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            }
            ps.setObject(i + 1, v);
        }
    }

    /** Reads all rows into memory. */
    private static DataSet readDataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            names[i] = md.getColumnLabel(i + 1);
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return new DataSet(names, rows);
    }
}
