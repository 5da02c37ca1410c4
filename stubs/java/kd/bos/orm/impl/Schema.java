// Stand-in for the host platform's metadata store: entities read from the classpath resource schema.txt.
package kd.bos.orm.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Format (see schema.txt): {@code entity <name> <table>}, 2-space indented {@code <field> <type> [<column>]}
 * or {@code entry <name> <table>}, 4-space indented entry fields, {@code alias <name> <entity>}; # comments.
 */
public final class Schema {
    private static final Log LOG = LogFactory.getLog(Schema.class);
    public static final String ID_SEQUENCE = "t_bos_id_seq";
    private static final Set<String> KINDS = new HashSet<>(
            Arrays.asList("text", "flag", "bool", "long", "int", "decimal", "date", "pk"));

    /** Entities by lower-case name (aliases included). */
    private static Map<String, DynamicObjectType> entities;
    /** Entities defined with their own "entity" line (no aliases), in file order. */
    private static List<DynamicObjectType> defined;

    /** The entity of that name (ignoring case); throws when schema.txt has no such entity. */
    public static DynamicObjectType get(String name) {
        DynamicObjectType t = load().get(name == null ? "" : name.toLowerCase());
        if (t == null) {
            throw new IllegalArgumentException("entity '" + name + "' is not in schema.txt");
        }
        return t;
    }

    private static synchronized Map<String, DynamicObjectType> load() {
        if (entities == null) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            InputStream in = cl == null ? null : cl.getResourceAsStream("schema.txt");
            if (in == null) {
                in = Schema.class.getClassLoader().getResourceAsStream("schema.txt");
            }
            if (in == null) {
                throw new IllegalStateException("schema.txt is not on the classpath");
            }
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                parse(r.lines().collect(Collectors.toList()));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read schema.txt: " + e.getMessage(), e);
            }
        }
        return entities;
    }

    private static void parse(List<String> lines) {
        Map<String, DynamicObjectType> byName = new LinkedHashMap<>();
        List<DynamicObjectType> own = new ArrayList<>();
        List<String[]> aliases = new ArrayList<>();
        DynamicObjectType entity = null;
        DynamicObjectType entry = null;
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).replace("\t", "    ");
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            if (line.trim().isEmpty()) {
                continue;
            }
            int indent = 0;
            while (line.charAt(indent) == ' ') {
                indent++;
            }
            String[] t = line.trim().split("\\s+");
            String where = "schema.txt line " + (n + 1) + ": ";
            if (indent == 0) {
                entry = null;
                if ("entity".equals(t[0]) && t.length == 3) {
                    entity = byName.get(t[1].toLowerCase());
                    if (entity == null) {
                        entity = new DynamicObjectType(t[1], t[2], null);
                        byName.put(t[1].toLowerCase(), entity);
                        own.add(entity);
                    } else if (entity.getAlias().equalsIgnoreCase(t[2])) {
                        LOG.warn(where + "entity {} defined again; fields are merged", t[1]);
                    } else {
                        throw new IllegalStateException(where + "entity " + t[1] + " defined again on another table");
                    }
                } else if ("alias".equals(t[0]) && t.length == 3) {
                    entity = null;
                    aliases.add(new String[]{t[1], t[2], where});
                } else {
                    throw new IllegalStateException(where + "expected 'entity <name> <table>' or 'alias <name> <entity>'");
                }
            } else if (indent < 4) {
                if (entity == null) {
                    throw new IllegalStateException(where + "field outside an entity");
                }
                if ("entry".equals(t[0]) && t.length == 3 && !isKind(t[1])) {
                    DynamicProperty existing = entity.getProperty(t[1]);
                    if (existing != null && "entry".equals(existing.getKind())) {
                        entry = existing.getItemType();
                    } else {
                        entry = new DynamicObjectType(t[1], t[2], entity);
                        if (!entity.addProperty(new DynamicProperty(t[1], "entry", null, null, entry))) {
                            throw new IllegalStateException(where + "entry name " + t[1] + " already used in " + entity.getName());
                        }
                    }
                } else {
                    entry = null;
                    addField(entity, t, where);
                }
            } else {
                if (entry == null) {
                    throw new IllegalStateException(where + "entry field outside an entry");
                }
                addField(entry, t, where);
            }
        }
        for (String[] a : aliases) {
            DynamicObjectType target = byName.get(a[1].toLowerCase());
            if (target == null) {
                throw new IllegalStateException(a[2] + "alias of unknown entity " + a[1]);
            }
            byName.put(a[0].toLowerCase(), target.copyAs(a[0]));
        }
        for (DynamicObjectType type : own) {
            checkRefs(type, byName);
        }
        entities = byName;
        defined = own;
    }

    private static boolean isKind(String token) {
        return KINDS.contains(token) || token.startsWith("ref:");
    }

    private static void addField(DynamicObjectType type, String[] t, String where) {
        if (t.length < 2 || t.length > 3 || !isKind(t[1])) {
            throw new IllegalStateException(where + "expected '<field> <type> [<column>]' with type one of "
                    + KINDS + " or ref:<entity>");
        }
        String kind = t[1].startsWith("ref:") ? "ref" : t[1];
        String ref = "ref".equals(kind) ? t[1].substring(4) : null;
        String column = "pk".equals(kind) ? (type.getParent() == null ? "fid" : "fentryid")
                : (t.length == 3 ? t[2] : "f" + t[0]);
        if (!type.addProperty(new DynamicProperty(t[0], kind, column, ref, null))) {
            LOG.warn(where + "field {} already defined in {}; line ignored", t[0], type.getName());
        }
    }

    private static void checkRefs(DynamicObjectType type, Map<String, DynamicObjectType> byName) {
        for (DynamicProperty p : type.getProperties()) {
            if ("ref".equals(p.getKind()) && !byName.containsKey(p.getRefEntity().toLowerCase())) {
                LOG.warn("schema.txt: {}.{} refers to unknown entity {}", type.getName(), p.getName(), p.getRefEntity());
            } else if ("entry".equals(p.getKind())) {
                checkRefs(p.getItemType(), byName);
            }
        }
    }

    /** The column definition of a field kind. */
    public static String columnDef(String kind) {
        switch (kind) {
            case "text":
                return "VARCHAR(2000) NOT NULL DEFAULT ' '";
            case "flag":
                return "VARCHAR(20) NOT NULL DEFAULT '0'";
            case "bool":
                return "VARCHAR(1) NOT NULL DEFAULT '0'";
            case "long":
            case "ref":
                return "BIGINT NOT NULL DEFAULT 0";
            case "int":
                return "INT NOT NULL DEFAULT 0";
            case "decimal":
                return "DECIMAL(23,10) NOT NULL DEFAULT 0";
            case "date":
                return "TIMESTAMP NULL";
            default:
                throw new IllegalArgumentException("no column for kind " + kind);
        }
    }

    /** Creates the id sequence, each missing table and each missing column. */
    public static void createTables(Connection c) throws SQLException {
        load();
        // table -> (column -> definition); entry tables get fentryid, fid, fseq
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        Set<String> entryTables = new HashSet<>();
        for (DynamicObjectType type : defined) {
            collect(type, tables, entryTables);
        }
        Map<String, Set<String>> existing = new LinkedHashMap<>();
        try (Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery(
                    "SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = CURRENT_SCHEMA")) {
                while (rs.next()) {
                    existing.computeIfAbsent(rs.getString(1).toUpperCase(), k -> new HashSet<>()).add(rs.getString(2).toUpperCase());
                }
            }
            st.execute("CREATE SEQUENCE IF NOT EXISTS " + ID_SEQUENCE + " START WITH 1000000");
            for (Map.Entry<String, Map<String, String>> table : tables.entrySet()) {
                String name = table.getKey();
                boolean isEntry = entryTables.contains(name);
                Set<String> have = existing.get(name.toUpperCase());
                if (have == null) {
                    StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (")
                            .append(isEntry ? "fentryid BIGINT PRIMARY KEY, fid BIGINT NOT NULL DEFAULT 0, fseq INT NOT NULL DEFAULT 0"
                                    : "fid BIGINT PRIMARY KEY");
                    for (Map.Entry<String, String> col : table.getValue().entrySet()) {
                        sql.append(", ").append(col.getKey()).append(' ').append(col.getValue());
                    }
                    st.execute(sql.append(')').toString());
                    if (isEntry) {
                        st.execute("CREATE INDEX IF NOT EXISTS " + name + "_fid_idx ON " + name + " (fid)");
                    }
                } else {
                    for (Map.Entry<String, String> col : table.getValue().entrySet()) {
                        if (!have.contains(col.getKey().toUpperCase())) {
                            st.execute("ALTER TABLE " + name + " ADD COLUMN IF NOT EXISTS " + col.getKey() + ' ' + col.getValue());
                        }
                    }
                }
            }
        }
    }

    private static void collect(DynamicObjectType type, Map<String, Map<String, String>> tables, Set<String> entryTables) {
        Map<String, String> cols = tables.computeIfAbsent(type.getAlias(), k -> new LinkedHashMap<>());
        if (type.getParent() != null) {
            entryTables.add(type.getAlias());
        }
        for (DynamicProperty p : type.getProperties()) {
            if ("entry".equals(p.getKind())) {
                collect(p.getItemType(), tables, entryTables);
            } else if (p.isColumn()) {
                String col = p.getAlias();
                boolean reserved = col.equalsIgnoreCase("fid") || col.equalsIgnoreCase("fentryid")
                        || (type.getParent() != null && col.equalsIgnoreCase("fseq"));
                if (!reserved) {
                    cols.putIfAbsent(col.toLowerCase(), columnDef(p.getKind()));
                }
            }
        }
    }
}
