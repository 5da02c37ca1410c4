// Stand-in for the host platform's save service: writes objects to the stand-in database.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.Orm;

public class SaveServiceHelper {
    /**
     * Inserts new objects (ids from one sequence); for existing ones updates the loaded or set fields and,
     * for each loaded entry, updates, inserts and deletes rows.
     */
    public static void save(DynamicObject[] objects) {
        Orm.save(objects);
    }

    /** Same as save (for objects already stored). */
    public static void update(DynamicObject[] objects) {
        Orm.save(objects);
    }
}
