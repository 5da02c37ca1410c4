/*
 * Runs UpdateReceiptAndTransDetailService.updateHistory, the receipt and transaction detail
 * history upgrade, synchronously as a pre-SQL upgrade step. It reports the outcome in an
 * UpgradeResult with warning level.
 */
package kd.tmc.bei.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.bei.common.init.UpdateReceiptAndTransDetailService;

/**
 * 回单及交易明细历史数据升级
 */
public class UpdateHistoryService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(UpdateHistoryService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");

        try{
            result.setLog(UpdateHistoryService.class.getName());
            // The start and end messages reuse the InitService_00 and InitService_01 resource
            // keys, so the texts match InitService's. The end message appears only when
            // updateHistory returns normally.
            result.setLog(ResManager.loadKDString("开始执行交易明细历史数据升级",
                    "InitService_00", "tmc-bei-mservice"));
            UpdateReceiptAndTransDetailService.updateHistory();
            result.setLog(ResManager.loadKDString("交易明细历史数据升级完毕",
                    "InitService_01", "tmc-bei-mservice"));

        }catch(Exception e){
            // Failures are caught and not rethrown: the message goes into the result, which is
            // marked failed, and it is logged at info level.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.info(e.getMessage());
            logger.info(result.getErrorInfo());
        }
        return result;
    }

}
