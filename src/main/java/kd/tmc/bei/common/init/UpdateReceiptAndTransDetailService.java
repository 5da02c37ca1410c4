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
                "select fid, freceiptno, fismatchereceipt, fbillno, fdetailid from t_bei_transdetail");
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("fid");
                // Only an exact "0" qualifies. Null or any other value is left alone.
                if (!row.getString("freceiptno").trim().isEmpty() && "0".equals(row.getString("fismatchereceipt"))) {
                    // The update checks "0" again, so a flag changed since the read is not
                    // overwritten.
                    receiptParams.add(new Object[]{"1", id, "0"});
                }
                String detailId = row.getString("fdetailid").trim();
                // Detail ids made only of spaces count as blank. The billno gets the trimmed id.
                if (row.getString("fbillno").trim().isEmpty() && !detailId.isEmpty()) {
                    billnoParams.add(new Object[]{detailId, id});
                }
            }
        } finally {
            // The data set is closed before either batch runs.
            ds.close();
        }
        // The two steps run as separate batches. A detail fixed by both is counted twice in the
        // total.
        int receipts = InitSql.update("update t_bei_transdetail set fismatchereceipt = ? where fid = ? and fismatchereceipt = ?", receiptParams);
        int billnos = InitSql.update("update t_bei_transdetail set fbillno = ? where fid = ?", billnoParams);
        logger.info("UpdateReceiptAndTransDetailService.updateHistory: {} receipt flags, {} bill numbers", receipts, billnos);
        return receipts + billnos;
    }
}
