// Stand-in for the host platform's entity type: an entity (or entry) with its table and properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final String table;
    private final DynamicObjectType parent;
    private final List<DynamicProperty> properties;
    private final Map<String, DynamicProperty> byName;

    /** A type with an "id" property; {@code parent} is the owning entity for an entry type, else null. */
    public DynamicObjectType(String name, String table, DynamicObjectType parent) {
        this(name, table, parent, new ArrayList<>(), new HashMap<>());
        addProperty(new DynamicProperty("id", "id", parent == null ? "fid" : "fentryid", null, null));
    }

    private DynamicObjectType(String name, String table, DynamicObjectType parent, List<DynamicProperty> properties,
                              Map<String, DynamicProperty> byName) {
        this.name = name;
        this.table = table;
        this.parent = parent;
        this.properties = properties;
        this.byName = byName;
    }

    /** A type for flat query rows: only the properties added, no automatic id. */
    public static DynamicObjectType forRows(String name, String table) {
        return new DynamicObjectType(name, table, null, new ArrayList<>(), new HashMap<>());
    }

    /** The same table and properties under another entity name. */
    public DynamicObjectType copyAs(String otherName) {
        return new DynamicObjectType(otherName, table, parent, properties, byName);
    }

    /** Adds a property; returns false (and adds nothing) when the name is taken. */
    public boolean addProperty(DynamicProperty p) {
        if (byName.containsKey(p.getName().toLowerCase())) {
            return false;
        }
        properties.add(p);
        byName.put(p.getName().toLowerCase(), p);
        return true;
    }

    public String getName() {
        return name;
    }

    /** The table name. */
    public String getAlias() {
        return table;
    }

    /** For an entry type: the entity owning it; else null. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public List<DynamicProperty> getProperties() {
        return properties;
    }

    /** The property of that name (ignoring case), or null. */
    public DynamicProperty getProperty(String propertyName) {
        return propertyName == null ? null : byName.get(propertyName.toLowerCase());
    }
}
