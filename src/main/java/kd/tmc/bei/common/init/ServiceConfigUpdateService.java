/*
 * Reads every service config row, collects a (number, id) pair for each row whose name is blank
 * after trimming and whose number is not, then applies all pairs in one batch through InitSql and
 * logs and returns the total rows changed.
 */
package kd.tmc.bei.common.init;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.DBRouteConst;

/**
 * Service config upgrade (bei_serviceconfig): a config row with a blank name gets its number as the name.
 */
public class ServiceConfigUpdateService {

    private static final Log logger = LogFactory.getLog(ServiceConfigUpdateService.class);

    /**
     * @return the number of config rows updated
     */
    public static int update() {
        List<Object[]> params = new ArrayList<>();
        DataSet ds = DB.queryDataSet("ServiceConfigUpdateService.update", DBRouteConst.TMC,
                "select fid, fnumber, fname from t_bei_serviceconfig");
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                String number = row.getString("fnumber").trim();
                // A row whose number is blank as well is skipped, so its name stays blank instead
                // of being set to nothing.
                if (row.getString("fname").trim().isEmpty() && !number.isEmpty()) {
                    params.add(new Object[]{number, row.getLong("fid")});
                }
            }
        } finally {
            // Closed in finally so the data set is released even when reading fails, and before
            // the update runs.
            ds.close();
        }
        int count = InitSql.update("update t_bei_serviceconfig set fname = ? where fid = ?", params);
        logger.info("ServiceConfigUpdateService.update named {} service configs", count);
        return count;
    }
}
