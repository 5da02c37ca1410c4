package kd.tmc.bei.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Runs an operation of a bill entity on bills given by id. */
public class OperateServiceHelper {

    public static void execOperate(String operateKey, String entityName, Object[] ids, OperateOption option) {
        OperationServiceHelper.executeOperate(operateKey, entityName, ids, option);
    }
}
