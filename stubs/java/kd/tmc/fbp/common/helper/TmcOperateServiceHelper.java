// Stand-in for the suite's base library: runs an operation through the host's OperationServiceHelper.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class TmcOperateServiceHelper {

    public static void execOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationServiceHelper.executeOperate(opKey, entity, objs, option);
    }
}
