// Stand-in for the host platform's entry collection: a list of rows, with addNew().
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType itemType;

    /** A collection of rows of {@code itemType}. */
    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** Appends a new row (id 0 until saved) and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
