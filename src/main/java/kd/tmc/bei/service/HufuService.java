/*
 * Runs the Hufu data update as a pre-SQL upgrade step and reports the outcome in an UpgradeResult
 * whose level is set to warning.
 */
package kd.tmc.bei.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.bei.common.init.HufuMcUpdateService;

/**
 * 虎符数据升级接口
 */
public class HufuService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(HufuService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");

        try{
            // setLog is called with the class name and then with start and end messages; the end
            // message is written only if HufuMcUpdateService.update returns without throwing.
            result.setLog("kd.tmc.bei.service.HufuService");
            result.setLog(ResManager.loadKDString("开始执行虎符数据升级", "HufuService_00", "tmc-bei-mservice"));
            HufuMcUpdateService.update();
            result.setLog(ResManager.loadKDString("虎符数据升级完毕", "HufuService_01", "tmc-bei-mservice"));
        }catch(Exception e){
            // On any exception, the result carries the message and is marked failed; the exception
            // is logged at info level and not rethrown.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.info(e.getMessage());
            logger.info(result.getErrorInfo());
        }
        return result;
    }
}
