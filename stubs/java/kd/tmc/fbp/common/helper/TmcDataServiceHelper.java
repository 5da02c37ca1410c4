// Stand-in for the suite's base library: data loading helper over the host's BusinessDataServiceHelper.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class TmcDataServiceHelper {

    public static DynamicObject loadSingle(Object id, String entity, String fields) {
        return BusinessDataServiceHelper.loadSingle(id, entity, fields);
    }
}
