package kd.tmc.bei.business.service.factory.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.api.DtxCoordinator;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.bei.service.AutoMatchBankJournalTCCService;
import kd.tmc.bei.service.AutoMatchBillTCCService;
import kd.tmc.bei.service.AutoMatchDetailTCCService;

/**
 * Runs a match (doexecute true) or the cancel of one (false) as one TCC transaction over the
 * bill, bank journal and detail participants, in that order: on a cancel the bill side reads
 * the details' stored way and entries, so the detail side must confirm last.
 */
public class AutoMatchServiceImpl {

    /**
     * CommonParam keys: autoMatchInfoList (JSON of the lines), DoExecute ("true"/"false"),
     * receredway, version (a new UUID: the lock stamp of this transaction), rulename (detail id
     * -> rule name, or null) and autoRecPayBizBillId (bill ids to receive/pay automatically, or null).
     */
    public void execute(List<AutoMatchInfoParam> autoMatchInfoList, String receredway, Map<Object, String> ruleNames,
                        boolean doexecute, Set<Object> autoRecPayIds) throws Exception {
        CommonParam param = new CommonParam();
        // The lines go in as JSON text so that each participant can rebuild them from the param.
        param.put(AutoMatchServiceHelper.KEY_AUTO_MATCH_INFO, SerializationUtils.toJsonString(autoMatchInfoList));
        param.put("DoExecute", String.valueOf(doexecute));
        param.put("receredway", receredway);
        // A fresh stamp on every call, so each transaction gets its own lock version.
        param.put("version", UUID.randomUUID().toString());
        param.put("rulename", ruleNames);
        param.put("autoRecPayBizBillId", autoRecPayIds);
        // Keep this order. The class comment explains why the detail participant must come last.
        DtxCoordinator.execute(param, AutoMatchBillTCCService.class, AutoMatchBankJournalTCCService.class,
                AutoMatchDetailTCCService.class);
    }
}
