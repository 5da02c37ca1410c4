// Stand-in for the host platform's ORM: loads, saves, queries and deletes entities of schema.txt with SQL on H2.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

/** Field kinds are those of schema.txt; empty text is stored as ' ', bool as '0'/'1', a missing reference as 0. */
public final class Orm {
    private static final int CHUNK = 500;

    // ---------------------------------------------------------------- value conversions

    public static long toLong(Object v) {
        return v == null ? 0L : ((Number) v).longValue();
    }

    /** True for Boolean true or "1"/"true" (any case). */
    public static boolean toBool(Object v) {
        String s = String.valueOf(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** The value of a field never loaded or set. */
    public static Object defaultValue(String kind) {
        switch (kind) {
            case "text":
                return "";
            case "flag":
                return "0";
            case "bool":
                return Boolean.FALSE;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "date":
                return null;
            default:
                return 0L;
        }
    }

    /** The in-memory form of a value set on a field of that kind. */
    public static Object normalize(String kind, Object v) {
        switch (kind) {
            case "text":
            case "flag":
                return v == null ? null : v.toString();
            case "bool":
                return toBool(v);
            case "decimal":
                return v == null ? BigDecimal.ZERO : v;
            default:
                return v;
        }
    }

    /** The column value written for a field value, also for a filter value: empty text is stored as ' '. */
    private static Object toDb(String kind, Object v) {
        boolean text = "text".equals(kind) || "flag".equals(kind);
        return text && (v == null || v.toString().isEmpty()) ? " " : v;
    }

    /** The field value read from a column (SQL NULL stays null, except bool; decimals lose trailing zeros). */
    private static Object fromDb(String kind, Object v) {
        if (v == null || "bool".equals(kind)) {
            return "bool".equals(kind) ? (Object) toBool(v) : null;
        }
        switch (kind) {
            case "text":
            case "flag":
                return " ".equals(v) ? "" : v;
            case "decimal":
                BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
                return d.scale() < 0 ? d.setScale(0) : d;
            case "date":
                return new Date(((Date) v).getTime());
            default:
                return v;
        }
    }

    // ---------------------------------------------------------------- field paths and SQL

    /** A resolved field path: a header column or an entry column ({@code entry}). */
    private static final class Field {
        String kind;
        String column;
        DynamicProperty prop;
        DynamicProperty entry;
    }

    /** "field", "ref_id", "entry.field" or "entry.id". */
    private static Field resolve(DynamicObjectType type, String path) {
        String[] parts = path.trim().split("\\.");
        DynamicProperty entry = parts.length == 2 ? type.getProperty(parts[0]) : null;
        Field f = entry == null ? simple(type, path.trim()) : simple(entry.getItemType(), parts[1]);
        f.entry = entry;
        if (f.prop == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no field '" + path + "'");
        }
        return f;
    }

    private static Field simple(DynamicObjectType type, String name) {
        Field f = new Field();
        f.prop = type.getProperty(name);
        if (f.prop == null && name.toLowerCase().endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            f.prop = ref != null && "ref".equals(ref.getKind()) ? ref : null;
            f.kind = "long";
        }
        if (f.prop != null) {
            String kind = f.prop.getKind();
            f.kind = f.kind != null || "id".equals(kind) || "pk".equals(kind) ? "long" : kind;
            f.column = f.prop.getAlias();
        }
        return f;
    }

    /** SQL of one statement on one entity (alias t); in query mode entry fields are left-joined. */
    private static final class Sql {
        final DynamicObjectType type;
        final boolean queryMode;
        final Map<DynamicProperty, String> joins = new LinkedHashMap<>();
        final List<Object> params = new ArrayList<>();

        Sql(DynamicObjectType type, boolean queryMode) {
            this.type = type;
            this.queryMode = queryMode;
        }

        /** The expression of a field in a select list or order by. */
        String expr(Field f) {
            if (f.entry == null) {
                return "t." + f.column;
            }
            return joins.computeIfAbsent(f.entry, k -> "e" + (joins.size() + 1)) + "." + f.column;
        }

        String where(QFilter[] filters) {
            List<String> parts = new ArrayList<>();
            for (QFilter q : filters) {
                parts.add("(" + compile(q) + ")");
            }
            return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
        }

        private String compile(QFilter q) {
            Field f = resolve(type, q.getProperty());
            String s;
            if (f.entry != null && !(queryMode && joins.containsKey(f.entry))) {
                s = "EXISTS (SELECT 1 FROM " + f.entry.getItemType().getAlias() + " x WHERE x.fid = t.fid AND "
                        + cond("x." + f.column, f.kind, q) + ")";
            } else {
                s = cond(expr(f), f.kind, q);
            }
            for (QFilter a : q.getAnds()) {
                s = "(" + s + ") AND (" + compile(a) + ")";
            }
            return s;
        }

        private String cond(String col, String kind, QFilter q) {
            String op = q.getCP();
            switch (op) {
                case "is null":
                case "is not null":
                    return col + " " + op.toUpperCase();
                case "in":
                case "not in":
                    List<Object> items = q.getValue() instanceof Collection ? new ArrayList<>((Collection<?>) q.getValue())
                            : Arrays.asList((Object[]) q.getValue());
                    if (items.isEmpty()) {
                        return "in".equals(op) ? "1=0" : "1=1";
                    }
                    for (Object item : items) {
                        params.add(toDb(kind, item));
                    }
                    return col + " " + op.toUpperCase() + " (" + marks(items.size()) + ")";
                default:
                    params.add(toDb(kind, q.getValue()));
                    return col + " " + op + " ?";
            }
        }

        /** The order by clause: the given fields (comma-separated), then id (and entry seq). */
        String orderBy(String orderBy) {
            List<String> items = new ArrayList<>();
            for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
                items.add(expr(resolve(type, item)));
            }
            items.add("t.fid");
            for (String alias : joins.values()) {
                items.add(alias + ".fseq, " + alias + ".fentryid");
            }
            return " ORDER BY " + String.join(", ", items);
        }

        String from() {
            StringBuilder sb = new StringBuilder(" FROM ").append(type.getAlias()).append(" t");
            for (Map.Entry<DynamicProperty, String> j : joins.entrySet()) {
                sb.append(" LEFT JOIN ").append(j.getKey().getItemType().getAlias()).append(' ').append(j.getValue())
                        .append(" ON ").append(j.getValue()).append(".fid = t.fid");
            }
            return sb.toString();
        }
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    private interface RowReader {
        void read(ResultSet rs) throws SQLException;
    }

    private static void select(Connection c, String sql, List<?> params, RowReader reader) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            DB.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    reader.read(rs);
                }
            }
        }
    }

    private static int exec(Connection c, String sql, List<?> params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            DB.bind(ps, params);
            return ps.executeUpdate();
        }
    }

    /** Runs "... IN (marks)" work over the ids, at most CHUNK at a time. */
    private interface ChunkWork {
        void run(List<Long> chunk, String marks) throws SQLException;
    }

    private static void chunks(Collection<Long> ids, ChunkWork work) throws SQLException {
        List<Long> all = new ArrayList<>(ids);
        for (int from = 0; from < all.size(); from += CHUNK) {
            List<Long> chunk = all.subList(from, Math.min(all.size(), from + CHUNK));
            work.run(chunk, marks(chunk.size()));
        }
    }

    // ---------------------------------------------------------------- load

    /** Header column properties and, per entry, the entry column properties to load. */
    private static final class Selection {
        final Set<DynamicProperty> header = new LinkedHashSet<>();
        final Map<DynamicProperty, Set<DynamicProperty>> entries = new LinkedHashMap<>();
    }

    private static Set<DynamicProperty> columns(DynamicObjectType type) {
        Set<DynamicProperty> cols = new LinkedHashSet<>();
        for (DynamicProperty p : type.getProperties()) {
            if (p.isColumn()) {
                cols.add(p);
            }
        }
        return cols;
    }

    private static Selection all(DynamicObjectType type, boolean withEntries) {
        Selection s = new Selection();
        s.header.addAll(columns(type));
        for (DynamicProperty p : type.getProperties()) {
            if (withEntries && "entry".equals(p.getKind())) {
                s.entries.put(p, columns(p.getItemType()));
            }
        }
        return s;
    }

    /** "id" always; "field" or "entry.field". */
    private static Selection parseFields(DynamicObjectType type, String fields) {
        Selection s = new Selection();
        for (String name : fields.split(",")) {
            Field f = resolve(type, name);
            Set<DynamicProperty> cols = f.entry == null ? s.header : s.entries.computeIfAbsent(f.entry, k -> new LinkedHashSet<>());
            if (f.prop.isColumn()) {
                cols.add(f.prop);
            }
        }
        return s;
    }

    private static String columnList(String alias, Collection<DynamicProperty> cols) {
        StringBuilder sb = new StringBuilder();
        for (DynamicProperty p : cols) {
            sb.append(", ").append(alias).append('.').append(p.getAlias());
        }
        return sb.toString();
    }

    /** Sets the id (column 1) and the columns from {@code first} on. */
    private static DynamicObject fill(ResultSet rs, DynamicObject o, Collection<DynamicProperty> cols, int first)
            throws SQLException {
        o.setPkValue(rs.getLong(1));
        int i = first;
        for (DynamicProperty p : cols) {
            o.putLoaded(p, fromDb(p.getKind(), rs.getObject(i++)));
        }
        return o;
    }

    /** All header fields and entries of the objects with these ids (missing ids skipped), in the order of the ids. */
    public static DynamicObject[] loadByIds(Object[] ids, DynamicObjectType type) {
        return loadByIds(ids, type, all(type, true));
    }

    private static DynamicObject[] loadByIds(Object[] ids, DynamicObjectType type, Selection sel) {
        Set<Long> wanted = new LinkedHashSet<>();
        for (Object id : ids) {
            wanted.add(toLong(id));
        }
        return DB.run(c -> {
            Map<Long, DynamicObject> found = new HashMap<>();
            chunks(wanted, (chunk, marks) -> select(c, "SELECT t.fid" + columnList("t", sel.header) + " FROM " + type.getAlias()
                    + " t WHERE t.fid IN (" + marks + ")", chunk, rs -> found.put(rs.getLong(1), fill(rs, new DynamicObject(type), sel.header, 2))));
            List<DynamicObject> result = new ArrayList<>();
            for (Long id : wanted) {
                if (found.containsKey(id)) {
                    result.add(found.get(id));
                }
            }
            loadEntries(c, result, sel.entries);
            return result.toArray(new DynamicObject[0]);
        }, "load " + type.getName());
    }

    /** Objects with the asked fields, at most {@code top} of them (top <= 0: all). */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = Schema.get(entity);
        Selection sel = parseFields(type, fields);
        Sql q = new Sql(type, false);
        String where = q.where(filters);
        String sql = "SELECT t.fid" + columnList("t", sel.header) + q.from() + where + q.orderBy(orderBy) + (top > 0 ? " LIMIT " + top : "");
        return DB.run(c -> {
            List<DynamicObject> result = new ArrayList<>();
            select(c, sql, q.params, rs -> result.add(fill(rs, new DynamicObject(type), sel.header, 2)));
            loadEntries(c, result, sel.entries);
            return result.toArray(new DynamicObject[0]);
        }, sql);
    }

    /** The header fields of one object, or null. */
    public static DynamicObject loadRef(String entity, long id) {
        DynamicObjectType type = Schema.get(entity);
        DynamicObject[] found = loadByIds(new Object[]{id}, type, all(type, false));
        return found.length == 0 ? null : found[0];
    }

    /** Reads all rows (all fields) of one entry of a saved object into {@code rows}. */
    public static void loadEntryRows(DynamicObject parent, DynamicProperty entry, DynamicObjectCollection rows) {
        DB.run(c -> {
            readEntryRows(c, Collections.singletonMap(toLong(parent.getPkValue()), rows), entry, columns(entry.getItemType()));
            return null;
        }, "load entry " + entry.getName());
    }

    private static void loadEntries(Connection c, List<DynamicObject> parents, Map<DynamicProperty, Set<DynamicProperty>> entries)
            throws SQLException {
        for (Map.Entry<DynamicProperty, Set<DynamicProperty>> e : entries.entrySet()) {
            Map<Long, DynamicObjectCollection> byParent = new LinkedHashMap<>();
            for (DynamicObject parent : parents) {
                DynamicObjectCollection rows = new DynamicObjectCollection(e.getKey().getItemType());
                parent.putLoaded(e.getKey(), rows);
                byParent.put(toLong(parent.getPkValue()), rows);
            }
            readEntryRows(c, byParent, e.getKey(), e.getValue());
        }
    }

    private static void readEntryRows(Connection c, Map<Long, DynamicObjectCollection> byParent, DynamicProperty entry,
                                      Set<DynamicProperty> cols) throws SQLException {
        chunks(byParent.keySet(), (chunk, marks) -> select(c, "SELECT e.fentryid, e.fid" + columnList("e", cols) + " FROM "
                + entry.getItemType().getAlias() + " e WHERE e.fid IN (" + marks + ") ORDER BY e.fid, e.fseq, e.fentryid", chunk,
                rs -> fill(rs, byParent.get(rs.getLong(2)).addNew(), cols, 3)));
    }

    // ---------------------------------------------------------------- save

    /**
     * New objects (id 0) get ids from the one sequence and are inserted with their entry rows. Others:
     * the loaded or set fields are updated (inserted when the row is missing); each loaded entry is
     * written back: rows updated, new rows inserted, rows no longer present deleted.
     */
    public static void save(DynamicObject[] objects) {
        DB.run(c -> {
            for (DynamicObject o : objects) {
                saveOne(c, o);
            }
            return null;
        }, "save");
    }

    private static void saveOne(Connection c, DynamicObject o) throws SQLException {
        DynamicObjectType type = o.getDynamicObjectType();
        long id = toLong(o.getPkValue());
        boolean insert = id == 0 || write(c, type.getAlias(), "fid", id, -1, o) == 0;
        if (id == 0) {
            id = nextId(c);
            o.setPkValue(id);
        }
        if (insert) {
            insert(c, type.getAlias(), Arrays.asList("fid"), Arrays.asList(id), o);
        }
        for (DynamicProperty p : type.getProperties()) {
            if ("entry".equals(p.getKind()) && o.isLoaded(p)) {
                saveEntry(c, id, p, (DynamicObjectCollection) o.getLoaded(p));
            }
        }
    }

    private static void saveEntry(Connection c, long parentId, DynamicProperty entry, DynamicObjectCollection rows)
            throws SQLException {
        String table = entry.getItemType().getAlias();
        Set<Long> existing = new HashSet<>();
        select(c, "SELECT fentryid FROM " + table + " WHERE fid = ?", Arrays.asList(parentId), rs -> existing.add(rs.getLong(1)));
        Set<Long> kept = new HashSet<>();
        int seq = 0;
        for (DynamicObject row : rows) {
            seq++;
            long rowId = toLong(row.getPkValue());
            if (rowId != 0 && existing.contains(rowId) && !kept.contains(rowId)) {
                write(c, table, "fentryid", rowId, seq, row);
            } else {
                if (rowId == 0 || kept.contains(rowId)) {
                    rowId = nextId(c);
                    row.setPkValue(rowId);
                }
                insert(c, table, Arrays.asList("fentryid", "fid", "fseq"), Arrays.asList(rowId, parentId, seq), row);
            }
            kept.add(rowId);
        }
        existing.removeAll(kept);
        chunks(existing, (chunk, marks) -> exec(c, "DELETE FROM " + table + " WHERE fentryid IN (" + marks + ")", chunk));
    }

    private static long nextId(Connection c) throws SQLException {
        long[] id = new long[1];
        select(c, "SELECT NEXT VALUE FOR " + Schema.ID_SEQUENCE, Collections.emptyList(), rs -> id[0] = rs.getLong(1));
        return id[0];
    }

    /** Updates the loaded or set columns (and fseq when seq >= 0); returns the rows found. */
    private static int write(Connection c, String table, String key, long id, int seq, DynamicObject o) throws SQLException {
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (seq >= 0) {
            sets.add("fseq = ?");
            values.add(seq);
        }
        for (DynamicProperty p : o.getDynamicObjectType().getProperties()) {
            if (p.isColumn() && o.isLoaded(p)) {
                sets.add(p.getAlias() + " = ?");
                values.add(toDb(p.getKind(), o.getLoaded(p)));
            }
        }
        values.add(id);
        if (sets.isEmpty()) {
            int[] n = new int[1];
            select(c, "SELECT 1 FROM " + table + " WHERE " + key + " = ?", values, rs -> n[0]++);
            return n[0];
        }
        return exec(c, "UPDATE " + table + " SET " + String.join(", ", sets) + " WHERE " + key + " = ?", values);
    }

    /** Inserts a row with the key columns and the loaded or set columns; other columns keep their defaults. */
    private static void insert(Connection c, String table, List<String> keys, List<Object> keyValues, DynamicObject o)
            throws SQLException {
        List<String> names = new ArrayList<>(keys);
        List<Object> values = new ArrayList<>(keyValues);
        for (DynamicProperty p : o.getDynamicObjectType().getProperties()) {
            if (p.isColumn() && o.isLoaded(p)) {
                names.add(p.getAlias());
                values.add(toDb(p.getKind(), o.getLoaded(p)));
            }
        }
        exec(c, "INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES (" + marks(names.size()) + ")", values);
    }

    // ---------------------------------------------------------------- delete and query

    /** Deletes the matching objects and their entry rows; returns the number of objects deleted. */
    public static int delete(String entity, QFilter[] filters) {
        DynamicObjectType type = Schema.get(entity);
        Sql q = new Sql(type, false);
        String sql = "SELECT t.fid" + q.from() + q.where(filters);
        return DB.run(c -> {
            List<Long> ids = new ArrayList<>();
            select(c, sql, q.params, rs -> ids.add(rs.getLong(1)));
            int[] deleted = new int[1];
            chunks(ids, (chunk, marks) -> {
                for (DynamicProperty p : type.getProperties()) {
                    if ("entry".equals(p.getKind())) {
                        exec(c, "DELETE FROM " + p.getItemType().getAlias() + " WHERE fid IN (" + marks + ")", chunk);
                    }
                }
                deleted[0] += exec(c, "DELETE FROM " + type.getAlias() + " WHERE fid IN (" + marks + ")", chunk);
            });
            return deleted[0];
        }, sql);
    }

    /** Flat rows: names as asked, one row per entry row when entry fields are asked. */
    private static final class Rows {
        final List<String> names = new ArrayList<>();
        final List<String> kinds = new ArrayList<>();
        final List<Object[]> values = new ArrayList<>();
    }

    private static Rows select(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = Schema.get(entity);
        Sql q = new Sql(type, true);
        Rows rows = new Rows();
        List<String> exprs = new ArrayList<>();
        for (String name : fields.split(",")) {
            Field f = resolve(type, name);
            exprs.add(q.expr(f));
            rows.names.add(name.trim());
            rows.kinds.add("ref".equals(f.kind) ? "long" : f.kind);
        }
        String where = q.where(filters);
        String sql = "SELECT " + String.join(", ", exprs) + q.from() + where + q.orderBy(orderBy) + (top > 0 ? " LIMIT " + top : "");
        DB.run(c -> {
            select(c, sql, q.params, rs -> {
                Object[] v = new Object[exprs.size()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = fromDb(rows.kinds.get(i), rs.getObject(i + 1));
                }
                rows.values.add(v);
            });
            return null;
        }, sql);
        return rows;
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Rows rows = select(entity, fields, filters, orderBy, top);
        DynamicObjectType rowType = DynamicObjectType.forRows(entity, Schema.get(entity).getAlias());
        for (int i = 0; i < rows.names.size(); i++) {
            rowType.addProperty(new DynamicProperty(rows.names.get(i), rows.kinds.get(i), null, null, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Object[] v : rows.values) {
            DynamicObject o = new DynamicObject(rowType);
            for (int i = 0; i < v.length; i++) {
                o.putLoaded(rowType.getProperty(rows.names.get(i)), v[i]);
                if ("id".equalsIgnoreCase(rows.names.get(i))) {
                    o.setPkValue(v[i]);
                }
            }
            result.add(o);
        }
        return result;
    }

    public static DataSet queryDataSet(String entity, String fields, QFilter[] filters, String orderBy) {
        Rows rows = select(entity, fields, filters, orderBy, 0);
        return new DataSet(rows.names.toArray(new String[0]), rows.values);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        Sql q = new Sql(Schema.get(entity), false);
        String sql = "SELECT 1" + q.from() + q.where(filters) + " LIMIT 1";
        return DB.run(c -> {
            boolean[] found = new boolean[1];
            select(c, sql, q.params, rs -> found[0] = true);
            return found[0];
        }, sql);
    }
}
