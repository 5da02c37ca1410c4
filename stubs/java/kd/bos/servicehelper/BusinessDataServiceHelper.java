// Stand-in for the host platform's data loading service: objects read from the stand-in database.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.Orm;
import kd.bos.orm.impl.Schema;
import kd.bos.orm.query.QFilter;

/** {@code fields} is comma-separated; "id" is always loaded; "entry.field" loads that entry's rows with those fields. */
public class BusinessDataServiceHelper {
    /** All fields and entries of the objects with these ids; ids not found are skipped. */
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return Orm.loadByIds(ids, type);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Orm.load(entity, fields, filters, null, 0);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return Orm.load(entity, fields, filters, orderBy, 0);
    }

    /** At most {@code top} objects (top <= 0: all). */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Orm.load(entity, fields, filters, orderBy, top);
    }

    /** The object with the asked fields, or null. */
    public static DynamicObject loadSingle(Object id, String entity, String fields) {
        DynamicObject[] found = Orm.load(entity, fields, new QFilter("id", "=", Orm.toLong(id)).toArray(), null, 1);
        return found.length == 0 ? null : found[0];
    }

    /** The object with all fields and entries, or null. */
    public static DynamicObject loadSingle(Object id, String entity) {
        DynamicObject[] found = Orm.loadByIds(new Object[]{id}, Schema.get(entity));
        return found.length == 0 ? null : found[0];
    }

    /** A new unsaved object (id 0, fields at their defaults). */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Schema.get(entity));
    }
}
