// Stand-in for the host platform's entry collection: a list of rows, with addNew().
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType itemType;
    private final transient DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    /** A collection of rows of {@code itemType} owned by {@code parent} (both may be null). */
    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    /** Appends a new row (id 0 until saved) and returns it. */
    public DynamicObject addNew() {
        if (itemType == null) {
            throw new UnsupportedOperationException("addNew on a collection without a row type");
        }
        DynamicObject row = new DynamicObject(itemType);
        row.setParent(parent);
        add(row);
        return row;
    }
}
