// Stand-in for the host platform's query service: flat rows read from the stand-in database.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.Orm;
import kd.bos.orm.query.QFilter;

/**
 * Rows are flat objects whose property names are the asked names as written ("x as y" renames);
 * "entry.field" gives one row per entry row; a reference gives its id (Long).
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Orm.query(entity, fields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return Orm.query(entity, fields, filters, orderBy, 0);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Orm.query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return Orm.exists(entity, filters);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return Orm.queryDataSet(entity, fields, filters, orderBy);
    }
}
