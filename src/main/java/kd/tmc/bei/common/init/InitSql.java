package kd.tmc.bei.common.init;

import java.util.List;

import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;

/** Runs an upgrade's update statements on the tmc database. */
final class InitSql {

    /** Runs the statement once per parameter row; returns the number of rows updated. */
    static int update(String sql, List<Object[]> params) {
        int count = 0;
        // Sums the per-row counts. For example, {1, 0, 1} gives 2.
        for (int c : DB.executeBatch(DBRouteConst.TMC, sql, params)) {
            count += c;
        }
        return count;
    }
}
