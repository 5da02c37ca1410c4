/*
 * Starts the transaction detail history upgrade, SynTransDetailDataHelper.synBillnoData, on a pool
 * thread from the pre-SQL upgrade hook. It returns an UpgradeResult with warning level.
 */
package kd.tmc.bei.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;
import kd.tmc.bei.common.init.SynTransDetailDataHelper;

/**
 * 交易明细历史数据升级
 */
public class InitService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(InitService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        // Only a failure to schedule the task reaches this catch. An exception inside the task is
        // raised on the worker thread and does not mark the result failed.
        try{
            // 异步线程
            ThreadPools.executeOnceIncludeRequestContext(
                    "InitService",
                    () -> {
                        result.setLog(ResManager.loadKDString("开始执行交易明细历史数据升级",
                                "InitService_00", "tmc-bei-mservice"));
                            SynTransDetailDataHelper.synBillnoData();
                        result.setLog(ResManager.loadKDString("交易明细历史数据升级完毕",
                                "InitService_01", "tmc-bei-mservice"));
                    }
            );
        }catch(Exception e){
            // A scheduling failure is logged at info level and marks the result failed.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.info(e.getMessage());
            logger.info(result.getErrorInfo());
        }
        return result;
    }

}
