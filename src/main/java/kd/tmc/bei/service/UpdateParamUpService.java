/*
 * Rewrites stored system parameters during upgrade. Each parameter row whose JSON data contains
 * bei_parameter is parsed, its bei006 flag is mapped onto bei014, and the row is re-serialized and
 * saved on its own. The TMC/BEI parameter caches are cleared after each save. Exceptions are not
 * thrown; they are reported through the returned UpgradeResult.
 */
package kd.tmc.bei.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterCache;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;

/**
 * @Description 升级系统参数，将bei006的值转换到bei014
 * 
 */
public class UpdateParamUpService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(UpdateParamUpService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try{
            result.setLog("kd.tmc.bei.service.UpdateParamUpService - start");
            // The like filter matches any row whose serialized data contains this text anywhere,
            // so each such row is loaded and re-saved below.
            QFilter qFilter = new QFilter("fdata", "like", "%bei_parameter%");
            //取出包含bei_parameter的系统参数
            DynamicObject[] beiSysParams = BusinessDataServiceHelper.load("bos_svc_sysparameter", "fid,fparamid,fdata"
                    , qFilter.toArray());
            result.setLog("system param data number is" + beiSysParams.length);
            //循环修改系统参数，将bei006转入账标识参数的值转换到bei014转账可认领参数
            for(DynamicObject sysParam : beiSysParams) {
                String param = sysParam.getString("fdata");
                // fastjson returns null for blank data, which skips the row. Malformed JSON throws
                // instead, and the catch below then ends the whole loop.
                JSONObject jsonObj = JSON.parseObject(param);
                if(jsonObj != null) {
                    //原来的转入账标识值
                    Boolean bei006 = jsonObj.getBoolean("bei006");
                    // When bei006 is absent, bei014 keeps its value, but the row is still
                    // re-serialized and saved.
                    if(bei006 != null){
                        //默认的转账认领值
                        if(bei006 == true) {
                            // A true bei006 becomes the code list ,TF,. A false one clears bei014.
                            jsonObj.put("bei014", ",TF,");
                        }else {
                            jsonObj.put("bei014", null);
                        }
                    }
                    // WriteMapNullValue keeps bei014:null in the output, so a false bei006 leaves
                    // an explicit null key instead of dropping it.
                    String newParamJsonStr = JSON.toJSONString(jsonObj, SerializerFeature.WriteMapNullValue);
                    //修改字段
                    sysParam.set("fdata", newParamJsonStr);
                    //保存数据
                    SaveServiceHelper.update(new DynamicObject[] { sysParam });
                    //清除缓存
                    ParameterCache.removeParameter(TmcAppEnum.TMC.getId(), TmcAppEnum.BEI.getId());
                    // Both caches are cleared after every saved row, not once after the loop.
                    ParameterCache.removeBatchParameter(TmcAppEnum.TMC.getId(), TmcAppEnum.BEI.getId());
                    result.setLog("kd.tmc.bei.service.UpdateParamUpService - end");
                }
            }
        }catch(Exception e){
            // Any exception stops the remaining rows. Rows saved earlier are not reverted here,
            // and the failure is reported only through the result and info-level logs.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.info(e.getMessage());
            logger.info(result.getErrorInfo());
        }
        return result;
    }
}
