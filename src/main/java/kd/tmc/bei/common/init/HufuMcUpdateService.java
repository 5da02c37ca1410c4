package kd.tmc.bei.common.init;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.DBRouteConst;

/**
 * Bank connector ("hufu") config upgrade (bei_hufuconfig): a row with a blank connector code gets its bank type,
 * trimmed and upper-cased, as the code (rows whose bank type is blank too are left alone).
 */
public class HufuMcUpdateService {

    private static final Log logger = LogFactory.getLog(HufuMcUpdateService.class);

    /**
     * @return the number of connector rows updated
     */
    public static int update() {
        List<Object[]> params = new ArrayList<>();
        DataSet ds = DB.queryDataSet("HufuMcUpdateService.update", DBRouteConst.TMC,
                "select fid, fbanktype, fconnectorcode from t_bei_hufuconfig");
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                String bankType = row.getString("fbanktype").trim();
                if (row.getString("fconnectorcode").trim().isEmpty() && !bankType.isEmpty()) {
                    // Locale.ROOT keeps the upper-casing independent of the default locale. For
                    // example, " abc " becomes "ABC".
                    params.add(new Object[]{bankType.toUpperCase(Locale.ROOT), row.getLong("fid")});
                }
            }
        } finally {
            // The data set is closed before the batch update runs.
            ds.close();
        }
        // Rows that already have a code were never collected, so running the upgrade again changes
        // nothing.
        int count = InitSql.update("update t_bei_hufuconfig set fconnectorcode = ? where fid = ?", params);
        logger.info("HufuMcUpdateService.update set {} connector codes", count);
        return count;
    }
}
