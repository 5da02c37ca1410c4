// Stand-in for the host platform's metadata store: entities read from the classpath resource schema.txt.
package kd.bos.orm.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Format (see schema.txt): {@code entity <name> <table>}, 2-space indented {@code <field> <type> [<column>]}
 * or {@code entry <name> <table>}, 4-space indented entry fields, {@code alias <name> <entity>}; # comments.
 */
public final class Schema {
    public static final String ID_SEQUENCE = "t_bos_id_seq";

    /** Entities by lower-case name (aliases included). */
    private static Map<String, DynamicObjectType> entities;
    /** Entities defined with their own "entity" line (no aliases). */
    private static List<DynamicObjectType> defined;

    /** The entity of that name (ignoring case); throws when schema.txt has no such entity. */
    public static DynamicObjectType get(String name) {
        DynamicObjectType t = load().get(name.toLowerCase());
        if (t == null) {
            throw new IllegalArgumentException("entity '" + name + "' is not in schema.txt");
        }
        return t;
    }

    private static synchronized Map<String, DynamicObjectType> load() {
        if (entities == null) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    Schema.class.getClassLoader().getResourceAsStream("schema.txt"), StandardCharsets.UTF_8))) {
                parse(r);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return entities;
    }

    private static void parse(BufferedReader r) throws IOException {
        Map<String, DynamicObjectType> byName = new HashMap<>();
        List<DynamicObjectType> own = new ArrayList<>();
        DynamicObjectType entity = null;
        DynamicObjectType entry = null;
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            line = line.replaceAll("#.*", "");
            String[] t = line.trim().split("\\s+");
            if (line.trim().isEmpty()) {
                continue;
            } else if ("alias".equals(t[0])) {
                byName.put(t[1].toLowerCase(), byName.get(t[2].toLowerCase()).copyAs(t[1]));
            } else if ("entity".equals(t[0])) {
                entity = new DynamicObjectType(t[1], t[2], null);
                byName.put(t[1].toLowerCase(), entity);
                own.add(entity);
            } else if (line.startsWith("    ")) {
                addField(entry, t);
            } else if ("entry".equals(t[0])) {
                entry = new DynamicObjectType(t[1], t[2], entity);
                entity.addProperty(new DynamicProperty(t[1], "entry", null, null, entry));
            } else {
                addField(entity, t);
            }
        }
        entities = byName;
        defined = own;
    }

    private static void addField(DynamicObjectType type, String[] t) {
        String kind = t[1].startsWith("ref:") ? "ref" : t[1];
        String column = "pk".equals(kind) ? "fid" : (t.length == 3 ? t[2] : "f" + t[0]);
        type.addProperty(new DynamicProperty(t[0], kind, column, "ref".equals(kind) ? t[1].substring(4) : null, null));
    }

    /** The column definition of a field kind. */
    private static String columnDef(String kind) {
        switch (kind) {
            case "text":
                return "VARCHAR(2000) NOT NULL DEFAULT ' '";
            case "flag":
                return "VARCHAR(20) NOT NULL DEFAULT '0'";
            case "bool":
                return "VARCHAR(1) NOT NULL DEFAULT '0'";
            case "int":
                return "INT NOT NULL DEFAULT 0";
            case "decimal":
                return "DECIMAL(23,10) NOT NULL DEFAULT 0";
            case "date":
                return "TIMESTAMP NULL";
            default:
                return "BIGINT NOT NULL DEFAULT 0";
        }
    }

    /** Creates the id sequence and each missing table. */
    public static void createTables(Connection c) throws SQLException {
        load();
        try (Statement st = c.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS " + ID_SEQUENCE + " START WITH 1000000");
            for (DynamicObjectType type : defined) {
                createTable(st, type);
            }
        }
    }

    /** The table of an entity (fid) or entry (fentryid, fid, fseq), then its entries' tables. */
    private static void createTable(Statement st, DynamicObjectType type) throws SQLException {
        boolean isEntry = type.getParent() != null;
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getAlias()).append(" (")
                .append(isEntry ? "fentryid BIGINT PRIMARY KEY, fid BIGINT NOT NULL DEFAULT 0, fseq INT NOT NULL DEFAULT 0"
                        : "fid BIGINT PRIMARY KEY");
        for (DynamicProperty p : type.getProperties()) {
            if (p.isColumn()) {
                sql.append(", ").append(p.getAlias()).append(' ').append(columnDef(p.getKind()));
            }
        }
        st.execute(sql.append(')').toString());
        if (isEntry) {
            st.execute("CREATE INDEX IF NOT EXISTS " + type.getAlias() + "_fid_idx ON " + type.getAlias() + " (fid)");
        }
        for (DynamicProperty p : type.getProperties()) {
            if ("entry".equals(p.getKind())) {
                createTable(st, p.getItemType());
            }
        }
    }
}
