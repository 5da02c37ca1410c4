// Stand-in for the host platform's operation service: save and delete work; other apps' operations are only logged.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.Orm;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {
    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);

    /** "save" saves, "delete"/"deletework" delete by id; any other key is logged and changes nothing. */
    public static void executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        if ("save".equals(opKey)) {
            Orm.save(objs);
            return;
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : objs) {
            ids.add(o.getPkValue());
        }
        executeOperate(opKey, entity, ids.toArray(), option);
    }

    /** "delete"/"deletework" delete by id; "save" and any other key are logged and change nothing. */
    public static void executeOperate(String opKey, String entity, Object[] ids, OperateOption option) {
        List<Object> idList = Arrays.asList(ids);
        if ("delete".equals(opKey) || "deletework".equals(opKey)) {
            int n = Orm.delete(entity, new QFilter("id", "in", idList).toArray());
            LOG.info("operation {} on {} {}: {} deleted", opKey, entity, idList, n);
            return;
        }
        LOG.info("operation {} on {} {}", opKey, entity, idList);
    }
}
