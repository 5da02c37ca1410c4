// Stand-in for the host platform's delete service.
package kd.bos.servicehelper.operation;

import kd.bos.orm.impl.Orm;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Deletes the matching objects and their entry rows; returns how many objects were deleted. */
    public static int delete(String entity, QFilter[] filters) {
        return Orm.delete(entity, filters);
    }
}
