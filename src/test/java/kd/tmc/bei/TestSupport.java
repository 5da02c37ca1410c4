package kd.tmc.bei;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.example.HostExample;

/**
 * Runs the example host in-process on the in-memory database (db.url from the pom) and reads the tables.
 */
public final class TestSupport {

    private static final DBRoute ROUTE = DBRoute.of("tmc");

    private TestSupport() {
    }

    /** Empties every table, so each test starts from its own data. */
    public static void reset() {
        for (Map<String, Object> table : rows("select table_name from information_schema.tables where table_schema = 'PUBLIC'")) {
            sql("delete from " + table.get("table_name"));
        }
    }

    /** Runs SQL statements on the test database. */
    public static void sql(String... statements) {
        for (String statement : statements) {
            DB.execute(ROUTE, statement, new Object[0]);
        }
    }

    /** Query rows as maps keyed by lower-case column names. */
    public static List<Map<String, Object>> rows(String query, Object... params) {
        List<Map<String, Object>> result = new ArrayList<>();
        try (Connection c = DB.openConnection(); PreparedStatement ps = c.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> map = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        map.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    result.add(map);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /** The single value of a one-row, one-column query. */
    public static Object value(String query, Object... params) {
        List<Map<String, Object>> rows = rows(query, params);
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }

    /** Runs one example-host command and returns what it printed; the exit code is appended as "rc=N". */
    public static String host(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int rc;
        try (PrintStream capture = new PrintStream(buf, true, "UTF-8")) {
            System.setOut(capture);
            rc = HostExample.run(args);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setOut(out);
        }
        String printed = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        out.print(printed);
        return printed + "rc=" + rc;
    }
}
