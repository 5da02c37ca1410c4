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
                "select fid, fbanktype, fconnectorcode from t_bei_hufuconfig", new Object[0]);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                String bankType = trim(row.getString("fbanktype"));
                if (trim(row.getString("fconnectorcode")).isEmpty() && !bankType.isEmpty()) {
                    params.add(new Object[]{bankType.toUpperCase(Locale.ROOT), row.getLong("fid")});
                }
            }
        } finally {
            ds.close();
        }
        int count = 0;
        if (!params.isEmpty()) {
            for (int c : DB.executeBatch(DBRouteConst.TMC, "update t_bei_hufuconfig set fconnectorcode = ? where fid = ?", params)) {
                count += c;
            }
        }
        logger.info("HufuMcUpdateService.update set {} connector codes", count);
        return count;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
