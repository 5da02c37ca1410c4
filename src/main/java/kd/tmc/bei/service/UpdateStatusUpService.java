/*
 * Runs the bank document status compensation during upgrade by delegating to
 * PayUpdateStatusUpService.update(). The call is wrapped with start and finish log entries on the
 * returned UpgradeResult.
 */
package kd.tmc.bei.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.bei.common.init.PayUpdateStatusUpService;

/**
 * @Description 补偿数据修改银行单据状态
 *
 */
public class UpdateStatusUpService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(UpdateStatusUpService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try{
            result.setLog("kd.tmc.bei.service.UpdateStatusUpService");
            result.setLog(ResManager.loadKDString("开始执行银行单据变更数据升级", "InitService_04", "tmc-bei-mservice"));
            // 修改银行单据状态
            PayUpdateStatusUpService.update();

            result.setLog(ResManager.loadKDString("银行单据变更数据升级完毕", "HufuService_02", "tmc-bei-mservice"));

        }catch(Exception e){
            // Exceptions from the delegate are not rethrown. The result is marked unsuccessful
            // with the message, and the finish log line is never added.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.info(e.getMessage());
            logger.info(result.getErrorInfo());
        }
        return result;
    }
}
