/*
 * Hands a batch of bill match entries to the automatic matching service from
 * AutoMatchServiceFactory, passing a JSON copy of the list and the other arguments unchanged.
 */
package kd.tmc.bei.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.tmc.bei.business.service.factory.AutoMatchServiceFactory;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

public class AutoMatchService {

    /**
     * 复制业务单据信息后交由自动匹配服务执行
     *
     * @param tAutoMatchInfoList 业务单据信息列表
     * @param receredway         到账方式
     * @param doexecute          是否执行
     */
    public void excute(List<AutoMatchInfoParam> tAutoMatchInfoList, String receredway, Map<Object,String> tRuleNameMap, boolean doexecute,Set<Object> autoRecPayBizBillIdSet) throws Exception{
        //序列化
        String autoMatchInfoString = SerializationUtils.toJsonString(tAutoMatchInfoList);
        // The list is rebuilt from its JSON text, so the delegate works on new objects, and
        // changes it makes to them do not reach tAutoMatchInfoList.
        AutoMatchServiceFactory.getAutoMatchService().execute(SerializationUtils.fromJsonStringToList(autoMatchInfoString, AutoMatchInfoParam.class),receredway,tRuleNameMap,doexecute,autoRecPayBizBillIdSet);
    }
}
