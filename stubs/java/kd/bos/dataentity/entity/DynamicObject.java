// Stand-in for the host platform's data object: one row of an entity (or entry) with the fields loaded or set.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.impl.Orm;

/**
 * Property names match ignoring case; {@code <ref>_id} reads a reference's id. Only the fields
 * loaded or set are held (and written back by a save); reading another field gives its default.
 * An entry collection not loaded is read from the database on first access (empty for a new object).
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private long id;
    private final Map<DynamicProperty, Object> values = new LinkedHashMap<>();
    private final Map<DynamicProperty, DynamicObject> refCache = new HashMap<>();

    /** A new object: id 0 (a save assigns one), every field at its default, entries empty. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return id;
    }

    public void setPkValue(Object pk) {
        id = Orm.toLong(pk);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            return refId(name);
        }
        switch (p.getKind()) {
            case "id":
            case "pk":
                return id;
            case "entry":
                return getDynamicObjectCollection(name);
            case "ref":
                return getDynamicObject(name);
            default:
                return values.containsKey(p) ? values.get(p) : Orm.defaultValue(p.getKind());
        }
    }

    /** Sets a field; a reference is set by its id. */
    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw unknown(name);
        }
        values.put(p, "ref".equals(p.getKind()) ? (Object) Orm.toLong(value) : Orm.normalize(p.getKind(), value));
    }

    /** The value as text; "" for an empty text field, null only when the value is null. */
    public String getString(String name) {
        DynamicProperty p = type.getProperty(name);
        Object v = p != null && "ref".equals(p.getKind()) ? values.get(p) : get(name);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null && "ref".equals(p.getKind())) {
            return Orm.toLong(values.get(p));
        }
        return Orm.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** The value as a BigDecimal; zero when null. */
    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : (BigDecimal) v;
    }

    /** True for Boolean true, "1" or "true". */
    public boolean getBoolean(String name) {
        return Orm.toBool(get(name));
    }

    /** The referenced object (its header fields), loaded on first access; null when the id is 0 or the row is missing. */
    public DynamicObject getDynamicObject(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null || !"ref".equals(p.getKind())) {
            throw new IllegalArgumentException(name + " of " + type.getName() + " is not a reference");
        }
        long refId = Orm.toLong(values.get(p));
        if (refId == 0) {
            return null;
        }
        DynamicObject cached = refCache.get(p);
        if (cached != null && Orm.toLong(cached.getPkValue()) == refId) {
            return cached;
        }
        DynamicObject loaded = Orm.loadRef(p.getRefEntity(), refId);
        if (loaded != null) {
            refCache.put(p, loaded);
        }
        return loaded;
    }

    /** The entry rows; when not loaded yet, read from the database (empty for an unsaved object). */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null || !"entry".equals(p.getKind())) {
            throw new IllegalArgumentException(name + " of " + type.getName() + " is not an entry");
        }
        if (!values.containsKey(p)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType());
            values.put(p, rows);
            if (id != 0) {
                Orm.loadEntryRows(this, p, rows);
            }
        }
        return (DynamicObjectCollection) values.get(p);
    }

    // ---- stand-in plumbing for the ORM ----

    /** True when the property was loaded or set (so a save writes it). */
    public boolean isLoaded(DynamicProperty p) {
        return values.containsKey(p);
    }

    /** The held value of a property, without conversion or loading (ref: its id). */
    public Object getLoaded(DynamicProperty p) {
        return values.get(p);
    }

    /** Puts an already converted value (as read from the database). */
    public void putLoaded(DynamicProperty p, Object value) {
        values.put(p, value);
    }

    /** The id of the reference {@code <ref>_id}. */
    private Object refId(String name) {
        DynamicProperty ref = name.toLowerCase().endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        if (ref == null || !"ref".equals(ref.getKind())) {
            throw unknown(name);
        }
        return Orm.toLong(values.get(ref));
    }

    private IllegalArgumentException unknown(String name) {
        return new IllegalArgumentException("entity " + type.getName() + " has no property '" + name + "'");
    }

    @Override
    public String toString() {
        DynamicProperty idProperty = type.getProperty("id");
        boolean ownId = idProperty != null && "id".equals(idProperty.getKind());
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        if (ownId) {
            sb.append("id=").append(id);
        }
        for (Map.Entry<DynamicProperty, Object> e : values.entrySet()) {
            sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(e.getKey().getName()).append('=').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
