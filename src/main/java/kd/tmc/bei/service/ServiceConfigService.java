/*
 * Runs ServiceConfigUpdateService.update as a pre-SQL upgrade step, writing start and end markers
 * to an UpgradeResult whose level is warning.
 */
package kd.tmc.bei.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.bei.common.init.ServiceConfigUpdateService;

/**
 * 服务配置数据升级
 */
public class ServiceConfigService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(ServiceConfigService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");

        try{
            result.setLog("kd.tmc.bei.service.ServiceConfigService-- start");
            ServiceConfigUpdateService.update();

            // The end marker is written only when the update returns normally.
            result.setLog("kd.tmc.bei.service.ServiceConfigService-- end");

        }catch(Exception e){
            // A failure is not rethrown: its message goes into the result, which is marked failed,
            // and it is logged at error level.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error(e.getMessage());
            logger.error(result.getErrorInfo());
        }
        return result;
    }

}
