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
 * Receipt and transaction detail history upgrade on bei_transdetail:
 * 1. a detail with a receipt number (receiptno not blank) but ismatchereceipt '0' gets ismatchereceipt '1';
 * 2. a detail with a blank billno gets its bank detail id (detailid) as billno (details whose detailid is
 *    blank too are left alone).
 */
public class UpdateReceiptAndTransDetailService {

    private static final Log logger = LogFactory.getLog(UpdateReceiptAndTransDetailService.class);

    /**
     * @return the number of rows updated by both steps
     */
    public static int updateHistory() {
        List<Object[]> receiptParams = new ArrayList<>();
        List<Object[]> billnoParams = new ArrayList<>();
        DataSet ds = DB.queryDataSet("UpdateReceiptAndTransDetailService.updateHistory", DBRouteConst.TMC,
                "select fid, freceiptno, fismatchereceipt, fbillno, fdetailid from t_bei_transdetail", new Object[0]);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("fid");
                if (!isBlank(row.getString("freceiptno")) && "0".equals(trim(row.getString("fismatchereceipt")))) {
                    receiptParams.add(new Object[]{"1", id, "0"});
                }
                String detailId = trim(row.getString("fdetailid"));
                if (isBlank(row.getString("fbillno")) && !detailId.isEmpty()) {
                    billnoParams.add(new Object[]{detailId, id});
                }
            }
        } finally {
            ds.close();
        }
        int receipts = execute("update t_bei_transdetail set fismatchereceipt = ? where fid = ? and fismatchereceipt = ?", receiptParams);
        int billnos = execute("update t_bei_transdetail set fbillno = ? where fid = ?", billnoParams);
        logger.info("UpdateReceiptAndTransDetailService.updateHistory: {} receipt flags, {} bill numbers", receipts, billnos);
        return receipts + billnos;
    }

    private static int execute(String sql, List<Object[]> params) {
        int count = 0;
        if (!params.isEmpty()) {
            for (int c : DB.executeBatch(DBRouteConst.TMC, sql, params)) {
                count += c;
            }
        }
        return count;
    }

    private static boolean isBlank(String s) {
        return trim(s).isEmpty();
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
