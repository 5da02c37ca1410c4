/*
 * Fills in the receive/pay direction on bill link entries of historical transaction details whose
 * direction is still a single blank. For details with freceredtype '3', it first handles
 * debit-only rows, which have a debit amount and no credit amount, and then credit-only rows. For
 * each kind it counts the candidates, reads their ids in batches of at most 50000, and updates the
 * t_bei_recedbillentry rows with those ids. Each direction runs in its own new transaction.
 */
package kd.tmc.bei.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbp.common.constant.DBRouteConst;

/**
 * 历史单据升级 单据关联分录收付方向
 */
public class TransdetailRecedbillEntryUpService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(TransdetailRecedbillEntryUpService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");

        // The debit pass runs first; if it throws, the credit pass is skipped and the result is
        // marked failed. No end marker is logged on success.
        try{
            result.setLog(TransdetailRecedbillEntryUpService.class.getName()+" - start");
            update("debit");
            update("credit");
        }catch(Exception e){
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.info(e.getMessage());
            logger.info(result.getErrorInfo());
        }
        return result;
    }

    private void update(String debitFlag){
        // Errors are logged and rethrown, so the caller's result reports the failure.
        try(TXHandle h = TX.requiresNew("TransdetailRecedbillEntryUpService")){
            String countSql = "select count(1) count from t_bei_transdetail t left join t_bei_recedbillentry e on t.fid = e.fid where t.freceredtype ='3' and t.fdebitamount != 0 and t.fcreditamount = 0 and e.fdirection = ' '";
            //默认是借方
            if(debitFlag.equals("credit"))
                countSql = "select count(1) count from t_bei_transdetail t left join t_bei_recedbillentry e on t.fid = e.fid where t.freceredtype ='3' and t.fdebitamount = 0 and t.fcreditamount != 0 and e.fdirection = ' '";
            DataSet upCount = DB.queryDataSet("upDebitCount", DBRouteConst.TMC, countSql);
            // count(1) yields exactly one row, so the first row holds the total.
            Integer count = upCount.iterator().next().getInteger("count");
            upCount.close();
            int page = 0;
            // The page count is count / 50000, and the loop runs one more pass than that. For
            // example, 120000 rows give 2 and three passes, 50000 rows give 0 and one pass, and
            // 100000 rows give 2 and three passes, the last of which reads nothing.
            if(count > 50000)
                page = count / 50000;
            for (int j = 0; j < page + 1; j++) {
                // The query is re-run for each page; rows updated in earlier pages no longer match
                // fdirection = ' ', so each page reads the first rows that are left.
                DataSet dataSet = queryDataSet(0, 50000,debitFlag);
                List<Object[]> batchParam = new ArrayList<>(10);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // The detail's fid is used as the update key because the entry table joins on
                    // the same fid, so every entry row sharing it is updated.
                    Long id = row.getLong("fid");
                    batchParam.add(new Object[]{id});
                }
                dataSet.close();
                executeBatch(batchParam,debitFlag);
            }
            // The logged total is the count taken before any update.
            logger.info("共"+count+"条数据。");
        }catch (Exception e){
            logger.error("TransdetailRecedbillEntryUpService==============="+e);
            throw e;
        }
    }

    /**
     * 分页查询待更新收付方向的数据
     * @param startsize 开始条
     * @param endsize 截止条
     * @param debitFlag 借贷标识 debit:借方，credit:贷方
     * @return DataSet
     */
    private static DataSet queryDataSet(int startsize, int endsize,String debitFlag) {
        // It is always called with 0 and 50000, so each call reads the first 50000 rows that still
        // match the filter.
        String sql="select t.fid, e.fdirection from t_bei_transdetail t left join t_bei_recedbillentry e on t.fid = e.fid where t.freceredtype ='3' and t.fdebitamount != 0 and t.fcreditamount = 0 and e.fdirection = ' '";
        if(debitFlag.equals("credit"))
            sql="select t.fid, e.fdirection from t_bei_transdetail t left join t_bei_recedbillentry e on t.fid = e.fid where t.freceredtype ='3' and t.fdebitamount = 0 and t.fcreditamount != 0 and e.fdirection = ' '";
        return  DB.queryDataSet("queryDirection"+debitFlag, DBRouteConst.TMC,sql).limit(startsize, endsize);
    }

    /**
     * 批量更新单据关联分录收付方向
     * @param batchParam 待更新的分录id
     * @param debitFlag 借贷标识 debit:借方，credit:贷方
     */
    private static void executeBatch(List<Object[]> batchParam,String debitFlag) {
        String sql;
        // Debit rows always get pay. For any other flag, the direction is pay when the entry's
        // bill type is one of the listed pay bill types and rec otherwise; for example, a credit
        // row linked to cas_paybill gets pay.
        if("debit".equals(debitFlag))
            sql ="UPDATE t_bei_recedbillentry SET fdirection = 'pay' where  Fid = ? ";
        else
            sql ="UPDATE t_bei_recedbillentry SET fdirection = CASE WHEN ferecedbilltype in ('cas_paybill','cas_paybill_synonym','cas_paybill_cash','cas_paybill_spanmainpart','cas_paybill_dcep')  THEN 'pay' ELSE 'rec' END where  Fid = ? ";
        // All ids of a page go to the database in one batch call; an empty page passes an empty
        // list.
        DB.executeBatch(DBRouteConst.TMC, sql,batchParam);
    }

}
