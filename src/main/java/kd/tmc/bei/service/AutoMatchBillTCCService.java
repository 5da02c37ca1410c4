/*
 * Implements the try/confirm/cancel steps of a distributed transaction that matches bank
 * transaction details to business bills, or undoes such a match. The caller's settings arrive in a
 * CommonParam under the keys "DoExecute", "version", "receredway", "isDeleteWork" and
 * "autoRecPayBizBillId". Try locks the batch's bills through a per-type TCC service. Confirm
 * either writes the match or reverses it, and cancel releases the locks that Try took. Bills are
 * loaded once per type into maps keyed by bill id, changed in memory by every row that points at
 * them, then saved together. Receive/pay operations are registered as commit listeners, so they
 * run only after the outer transaction commits, each in its own new transaction.
 */
package kd.tmc.bei.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.helper.CasBotpHelper;
import kd.tmc.bei.business.helper.MatchAmountDealHelper;
import kd.tmc.bei.business.opservice.helper.DealTheSameNameTransHelper;
import kd.tmc.bei.business.service.factory.IBankCheckFlagFromBei;
import kd.tmc.bei.business.service.factory.impl.AgentBankCheckFlagImpl;
import kd.tmc.bei.business.service.factory.impl.PayBankCheckFlagImpl;
import kd.tmc.bei.business.service.factory.impl.TransDownBankCheckFlagImpl;
import kd.tmc.bei.business.service.factory.impl.TransHandleBankCheckFlagImpl;
import kd.tmc.bei.business.service.factory.impl.TransUpBankCheckFlagImpl;
import kd.tmc.bei.common.constants.DBRouteConst;
import kd.tmc.bei.common.enums.AutoMatchBillEnum;
import kd.tmc.bei.common.enums.AutoMatchFlagEnum;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;
import kd.tmc.bei.common.helper.OperateServiceHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.bei.service.tcc.IAutoMatchTccService;
import kd.tmc.bei.service.tcc.TccLockEnum;
import kd.tmc.bei.service.tcc.TccServiceFactory;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description TCC流程对应实现
 */
public class AutoMatchBillTCCService extends TCCAdapterService {

    /**
     * Logs the confirm input, the post-commit receive/pay results and any failures from same-name
     * transfer handling.
     */
    private static final Log LOGGER = LogFactory.getLog(AutoMatchService.class);

    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("autoMatchRegion");

    /**
     * Transaction-detail receredway values that, together with a true ishandlink flag, send a
     * detail down the link-reversal path in cancelRecedBills.
     */
    private final static List<String> MATCH_RECEIVED_WAY_LIST = Arrays.asList(ReceredWayEnum.AUTOMATCH.getValue(),
            ReceredWayEnum.HANDMATCH.getValue(), ReceredWayEnum.BEIPAY.getValue(), ReceredWayEnum.DIFFERMATCH.getValue(),
            ReceredWayEnum.REVERSEMATCH.getValue(),  ReceredWayEnum.SINGLEMATCH.getValue());

    /**
     * Receredway values of details generated by rule, by hand or by hand merge. When isDeleteWork
     * is set, these details get their still-saved bills deleted and same-name transfer handling.
     */
    private static final List<String> RECEIVED_WAY_LIST = Arrays.asList(ReceredWayEnum.RULE.getValue(), ReceredWayEnum.HAND.getValue(),
            ReceredWayEnum.HANDMERGE.getValue());

    /**
     * 进行处理之前
     */
    @Override
    public void Try(Object param) throws Exception {
        // The lock is taken only when DoExecute parses as true. Boolean.parseBoolean reads null or
        // any other text as false, so such a call does nothing here.
        CommonParam commonParam = AutoMatchServiceHelper.getCommonParam(param);
        boolean doExecute = Boolean.parseBoolean(commonParam.getString("DoExecute"));
        if (doExecute) {
            List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(commonParam);
            // A false result means at least one bill-type group could not be locked. The thrown
            // KDBizException fails Try, so the transaction coordinator does not go on to a normal
            // confirm.
            if (!lockOrRelease(TccLockEnum.TRY, autoMatchInfoList, commonParam.getString("version"))) {
                throw new KDBizException(ResManager.loadKDString("该批次匹配的业务单据已经在匹配中，请稍后重试。", "AutoMatchService_1", "tmc-bei-mservice"));
            }
        }
    }
    /**
     * 成功时
     */
    @Override
    public DtxResponse confirm(Object param, Object lastReturn) throws Exception {
        CommonParam commonParam = AutoMatchServiceHelper.getCommonParam(param);
        List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(commonParam);
        boolean doExecute = Boolean.parseBoolean(commonParam.getString("DoExecute"));
        LOGGER.info("AutoMatchBillTCCService.confirm doExecute:{}, autoMatchInfoList:{}", doExecute, autoMatchInfoList);
        // When DoExecute is true the batch is a match: the bills are updated, then the lock taken
        // in Try is released under the same version string. When it is false the batch undoes an
        // earlier match, and no lock is released on that path.
        if (doExecute) {
            // The autoRecPayBizBillId value is cast without a check and must already hold a Set,
            // or a ClassCastException is thrown.
            updateRecedBills(autoMatchInfoList, commonParam.getString("receredway"), (Set<Object>)commonParam.get("autoRecPayBizBillId") );
            // 释放本批次的锁定
            lockOrRelease(TccLockEnum.CONFIRM, autoMatchInfoList, commonParam.getString("version"));
        } else {
            boolean isDeleteWork = Boolean.parseBoolean(commonParam.getString("isDeleteWork"));
            cancelRecedBills(autoMatchInfoList, commonParam.getString("receredway"), isDeleteWork);
        }
        // No response object is handed back to the coordinator.
        return null;
    }

    /**
     * 失败时
     */
    @Override
    public void cancel(Object param) throws Exception {
        CommonParam commonParam = AutoMatchServiceHelper.getCommonParam(param);
        boolean doExecute = Boolean.parseBoolean(commonParam.getString("DoExecute"));
        // Release happens only for batches whose Try actually took locks, which are the ones with
        // DoExecute true.
        if (doExecute) {
            List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(commonParam);
            // 过滤掉tmc库中的单据
            autoMatchInfoList = autoMatchInfoList.stream().filter(o -> !AutoMatchServiceHelper.mTmcDb.contains(o.getRecedBillType())).collect(Collectors.toList());

            // The boolean result is ignored, so cancel finishes even if some group fails to
            // release.
            lockOrRelease(TccLockEnum.CANCEL, autoMatchInfoList, commonParam.getString("version"));
        }
    }

    /**
     * Rows are grouped by bill type and every group is locked or released. Groups whose type has no
     * TCC service are ignored; the result is true when no group failed.
     */
    private boolean lockOrRelease(TccLockEnum lock, List<AutoMatchInfoParam> tAutoMatchInfoParamList, String version) {
        // Groups by the raw bill type. getRecedBillType turns each key into the entity name that
        // TccServiceFactory uses to look up the service.
        Map<String, List<AutoMatchInfoParam>> tAutoMatchInfoParamMap = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType));
        boolean success = true;
        for (Map.Entry<String, List<AutoMatchInfoParam>> tAutoMatchInfoParamEntry : tAutoMatchInfoParamMap.entrySet()) {
            IAutoMatchTccService autoMatchServiceTcc = TccServiceFactory.getMatchAutoBiz(AutoMatchServiceHelper.getRecedBillType(tAutoMatchInfoParamEntry.getKey()));
            if (autoMatchServiceTcc != null) {
                // The call comes before && success, so every group is still processed after an
                // earlier group fails. The reverse order would short-circuit and skip the later
                // groups.
                success = autoMatchServiceTcc.lockOrRelease(lock, tAutoMatchInfoParamEntry.getValue(), version) && success;
            }
        }
        return success;
    }

    /**
     * Applies a confirmed match to the business bills. Every bill is loaded once, updated through
     * its type's TCC service for each row that names it, and saved once per type. The method then
     * stores BOTP source/target links and schedules automatic receive/pay on eligible bills, to
     * run after commit.
     */
    public void updateRecedBills(List<AutoMatchInfoParam> tAutoMatchInfoParamList, String receredway,
                                 Set<Object> autoRecPayBizBillIdSet) {
        // Grouping by transaction detail only sets the order of the update loop. Every row is
        // still visited exactly once.
        Map<Long, List<AutoMatchInfoParam>> tAutoMatchInfoParamMap = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getTransDetailId));
        // Collects the bill ids per raw bill type so that each type can be loaded with a single
        // call.
        Map<String, List<Long>> tRecedBillsIdMap = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType
                        , Collectors.mapping(AutoMatchInfoParam::getRecedBillId, Collectors.toList())));
        Map<String, Map<Long, DynamicObject>> tRecedBillsMap = new HashMap<>(tRecedBillsIdMap.size());
        for (Map.Entry<String, List<Long>> tRecedBillsEntry : tRecedBillsIdMap.entrySet()) {
            String key = AutoMatchServiceHelper.getRecedBillType(tRecedBillsEntry.getKey());
            // The metadata lookup uses the entity name from getRecedBillType, but the result map
            // stays keyed by the raw type. That is why the later lookups with getRecedBillType()
            // of a row still hit.
            DynamicObject[] tRecedBills = BusinessDataServiceHelper.load(tRecedBillsEntry.getValue().toArray(),
                    EntityMetadataCache.getDataEntityType(key));
            tRecedBillsMap.put(tRecedBillsEntry.getKey(),
                    Arrays.stream(tRecedBills).collect(Collectors.toMap(k -> k.getLong("id"), v -> v)));
        }
        // 单笔匹配到流水时不更新业务单据
        if (ReceredWayEnum.SINGLEMATCH.getValue().equals(receredway) && tRecedBillsIdMap.containsKey("bei_transdetail")) {
            // The bills are already loaded but nothing is updated or saved, and no BOTP link or
            // auto receive/pay is produced.
            return;
        }
        for (Map.Entry<Long, List<AutoMatchInfoParam>> tAutoMatchInfoParamEntry : tAutoMatchInfoParamMap.entrySet()) {
            Map<String, List<AutoMatchInfoParam>> tRecedBillTypeMap = tAutoMatchInfoParamEntry.getValue().stream()
                    .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType));
            for (Map.Entry<String, List<AutoMatchInfoParam>> tRecedBillTypeEntry : tRecedBillTypeMap.entrySet()) {
                Map<Long, DynamicObject> tRecedBillsFromDBMap = tRecedBillsMap.get(tRecedBillTypeEntry.getKey());
                for (AutoMatchInfoParam tAutoMatchInfoParam : tRecedBillTypeEntry.getValue()) {
                    DynamicObject tRecedBill = tRecedBillsFromDBMap.get(tAutoMatchInfoParam.getRecedBillId());
                    // The service is looked up by mapped entity name. Types with no service are
                    // skipped, but their loaded bills are still saved below.
                    IAutoMatchTccService autoMatchTccService = TccServiceFactory.getMatchAutoBiz(AutoMatchServiceHelper
                            .getRecedBillType(tRecedBillTypeEntry.getKey()));
                    if (autoMatchTccService != null) {
                        // Each row changes the shared loaded object, so several rows on one bill
                        // add up on the same instance before the save.
                        autoMatchTccService.update(tRecedBill, tAutoMatchInfoParam, receredway, null);
                    }
                }
            }
        }
        for (Map.Entry<String, Map<Long, DynamicObject>> tRecedBillsEntry : tRecedBillsMap.entrySet()) {
            // One save per type, after all rows, holds every row's change to a bill in a single
            // write.
            SaveServiceHelper.save(tRecedBillsEntry.getValue().values().toArray(new DynamicObject[0]));
        }
        // 保存BOTP关联关系
        if (!ReceredWayEnum.SINGLEMATCH.getValue().equals(receredway)) {
            saveBotpRelation(tAutoMatchInfoParamList, receredway);
        }
        // 事务提交后对需自动收付款的业务单据执行操作
        Map<String, List<Long>> tAutoRecPayMap = AutoMatchServiceHelper.getAutoRecPayMap(autoRecPayBizBillIdSet,
                tRecedBillsMap, true);
        tAutoRecPayMap.entrySet().forEach(tAutoRecPayEntry -> {
            // 筛选需自动收付款的业务单据
            DynamicObject[] dynamicObjects = tRecedBillsMap.get(tAutoRecPayEntry.getKey()).entrySet().stream()
                    .filter(o1 -> tAutoRecPayEntry.getValue().contains(o1.getKey()))
                    .map(Map.Entry::getValue).toArray(DynamicObject[]::new);
            // The listener fires only after the surrounding transaction commits. A rolled-back
            // match therefore never triggers receive/pay.
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onCommitted() {
                    // 事务提交之后开启一个新事务执行操作
                    try (TXHandle tx = TX.requiresNew()) {
                        try {
                            LOGGER.info("匹配,已审核的业务单据auditAutoPayDOList:" + tAutoRecPayEntry.getValue());
                            OperateOption operateOption = OperateOption.create();
                            // The operation receives an isLock variable of "true".
                            operateOption.setVariableValue("isLock", "true");
                            String entityKey = AutoMatchServiceHelper.getRecedBillType(tAutoRecPayEntry.getKey());
                            AutoMatchBillEnum autoMatchBillEnum = AutoMatchBillEnum.getByName(entityKey);
                            // The operation key comes from the enum entry of the mapped entity
                            // name, and the entity name is taken from that same entry.
                            TmcOperateServiceHelper.execOperate(autoMatchBillEnum.getAutoRecPayOperateKey(), autoMatchBillEnum.getName(), dynamicObjects, operateOption);
                            LOGGER.info("===========匹配,已审核的业务单据,执行自动收付款操作成功");
                        } catch (Exception ex) {
                            LOGGER.error("执行自动收付款操作异常：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                            tx.markRollback();
                        }
                    }
                }
            });
        });
    }

    /**
     * Writes BOTP links with the transaction detail id as source and the bill id as target. Each
     * link goes to the TMC route when the type is in mTmcDb, otherwise to the cas route.
     */
    private static void saveBotpRelation(List<AutoMatchInfoParam> tAutoMatchInfoParamList, String receredway){
        if (ReceredWayEnum.DIFFERMATCH.getValue().equals(receredway)) {
            // 每条都存
            for (AutoMatchInfoParam autoMatchInfoParam : tAutoMatchInfoParamList) {
                // For DIFFERMATCH each row is saved on its own, with the row's
                // differMatchSourceEntity as source entity and the raw bill type as target.
                Pair<Long, Long> srcTarId = Pair.of(autoMatchInfoParam.getTransDetailId(), autoMatchInfoParam.getRecedBillId());
                CasBotpHelper.batchSaveRelation(
                        AutoMatchServiceHelper.mTmcDb.contains(autoMatchInfoParam.getRecedBillType()) ? DBRouteConst.TMC : DBRouteConst.cas,
                        autoMatchInfoParam.getDifferMatchSourceEntity(),
                        autoMatchInfoParam.getRecedBillType(),
                        Collections.singletonList(srcTarId));
            }
        } else {
            // 找出tmc匹配的和cas的
            Map<String, Map<String, List<Pair<Long, Long>>>> collect = tAutoMatchInfoParamList.stream()
                    .collect(Collectors.groupingBy(o -> o.getSourceEntity() ,
                            Collectors.groupingBy(
                                    vk -> AutoMatchServiceHelper.getRecedBillType(vk.getRecedBillType()),
                                    Collectors.mapping(vv -> Pair.of(vv.getTransDetailId(), vv.getRecedBillId()), Collectors.toList())
                            )
                    ));
            // Rows are grouped by source entity and then by mapped bill type, giving one batch
            // call per pair. For example, rows (detail 1 to bill 10) and (detail 2 to bill 11),
            // both from the same source entity to the same mapped type, go out as one call with
            // pairs [(1,10),(2,11)]. Here the route check uses the mapped type key.
            collect.forEach((key, value) -> value.forEach((key1, value1) -> CasBotpHelper.batchSaveRelation(
                    AutoMatchServiceHelper.mTmcDb.contains(key1) ? DBRouteConst.TMC : DBRouteConst.cas,
                    key, key1, value1)));
        }
    }


    /**
     *  取消操作所关联业务数据，需要对业务数据进行操作
     * @param tAutoMatchInfoParamList 数据
     * @param receredWay 匹配类型
     * @param isDeleteWork 是否删除已暂存的业务单据
     */
    public void cancelRecedBills(List<AutoMatchInfoParam> tAutoMatchInfoParamList, String receredWay,
                                 boolean isDeleteWork) {
        // One map entry per transaction detail, holding all rows that link that detail to bills.
        Map<Long, List<AutoMatchInfoParam>> tAutoMatchInfoParamMap = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getTransDetailId));
        // Every detail id in the batch is later handed to doHandLinkDetail so that match amounts
        // are reset against all of them.
        List<Long> transDetailIds = new ArrayList<>(tAutoMatchInfoParamMap.keySet());

        // 加载所有的待处理数据
        DynamicObject[] transDetails = BusinessDataServiceHelper.load(tAutoMatchInfoParamMap.keySet().toArray(),
                EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        Map<Long, DynamicObject> transDetailsMap =
                Arrays.stream(transDetails).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // 加载所有业务数据,并将其按照id的key封装成Map
        Map<String, List<Long>> tRecedBillsIdMap = tAutoMatchInfoParamList.stream().filter(o1 -> o1.getRecedBillId() != 0)
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType
                        , Collectors.mapping(AutoMatchInfoParam::getRecedBillId, Collectors.toList())));
        Map<String, Map<Long, DynamicObject>> tRecedBillsMap = new HashMap<>(tRecedBillsIdMap.size());
        // 关联的是流水时不处理业务单据
        if (tRecedBillsIdMap.containsKey("bei_transdetail")) {
            return;
        }
        for (Map.Entry<String, List<Long>> tRecedBillsEntry : tRecedBillsIdMap.entrySet()) {
            String key = AutoMatchServiceHelper.getRecedBillType(tRecedBillsEntry.getKey());
            DynamicObject[] tRecedBills = BusinessDataServiceHelper.load(tRecedBillsEntry.getValue().toArray(),
                    EntityMetadataCache.getDataEntityType(key));
            tRecedBillsMap.put(tRecedBillsEntry.getKey(),
                    Arrays.stream(tRecedBills).collect(Collectors.toMap(k -> k.getLong("id"), v -> v)));
        }
        // 手工关联或匹配的流水与规则、手工合并生成的流水分开处理；isDeleteWork为false时统一按关联处理
        List<Long> tHandLinkDetailList = Arrays.stream(transDetails)
                .filter(o1 -> o1.getBoolean("ishandlink") || MATCH_RECEIVED_WAY_LIST.contains(o1.getString("receredway")))
                .map(o1 -> o1.getLong("id"))
                .collect(Collectors.toList());
        // The two filters send a detail to at most one list. For example, ishandlink=true with
        // RULE goes to the link list; ishandlink=false with RULE goes to the merge list;
        // ishandlink=false with a value in neither list goes to neither, and that detail is not
        // reversed.
        List<Long> tHandMergeDetailList = Arrays.stream(transDetails)
                .filter(o1 -> !o1.getBoolean("ishandlink") && RECEIVED_WAY_LIST.contains(o1.getString("receredway")))
                .map(o1 -> o1.getLong("id"))
                .collect(Collectors.toList());

        if (!isDeleteWork) {
            tHandLinkDetailList.addAll(tHandMergeDetailList);
            // Clearing the merge list means doDeleteBills is skipped when bills are not to be
            // deleted.
            tHandMergeDetailList.clear();
        }
        Set<Object> autoRecPayBizBillIdSet = new HashSet<>();
        // Same-name transfer handling looks only at the rule, hand and hand-merge details, whether
        // or not they are marked ishandlink.
        if (isDeleteWork) {
            List<DynamicObject> receredWayCollect = Arrays.asList(transDetails).stream()
                    .filter(o1 -> RECEIVED_WAY_LIST.contains(o1.getString("receredway"))).collect(Collectors.toList());
            dealCancleRuleSameNameTrans(tAutoMatchInfoParamList, receredWayCollect);
        }
        for (Long tHandLinkDetailid : tHandLinkDetailList) {
            DynamicObject transDetail = transDetailsMap.get(tHandLinkDetailid);
            List<AutoMatchInfoParam> autoMatchInfoParams = tAutoMatchInfoParamMap.get(tHandLinkDetailid);

            // Bills linked through a detail flagged autorecorpay are collected so that their
            // automatic payment can be cancelled after commit.
            if (transDetail.getBoolean("autorecorpay")) {
                autoRecPayBizBillIdSet.addAll(autoMatchInfoParams.stream().map(AutoMatchInfoParam::getRecedBillId).collect(Collectors.toSet()));
            }

            // Each linked detail is reversed with its own rows but with the shared bill map, so a
            // bill linked by several details is changed again and saved by each call.
            doHandLinkDetail(autoMatchInfoParams, tRecedBillsMap, transDetail, transDetailIds, receredWay);
        }

        if (!tHandMergeDetailList.isEmpty()) {
            // The merge list is non-empty only when isDeleteWork is true, since otherwise it was
            // cleared above.
            doDeleteBills(tHandMergeDetailList);
        }

        // 事务提交后对已自动收付款的业务单据执行取消收付款
        Map<String, List<Long>> tAutoRecPayMap = AutoMatchServiceHelper.getAutoRecPayMap(autoRecPayBizBillIdSet,
                tRecedBillsMap, false);
        // Same pattern as the match path: after commit, a new transaction runs the enum's
        // cancel-pay operation on the selected bills, and a failure is logged and rolled back
        // without touching the committed unmatch.
        tAutoRecPayMap.forEach((key, value) -> {
            // Looks up by the raw type key that getAutoRecPayMap returns, which must match the
            // keys of tRecedBillsMap.
            DynamicObject[] dynamicObjects = tRecedBillsMap.get(key).entrySet().stream().filter(o1 -> value.contains(o1.getKey())).map(Map.Entry::getValue).toArray(DynamicObject[]::new);
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onCommitted() {
                    // 事务提交之后开启一个新事务执行操作
                    try (TXHandle tx = TX.requiresNew()) {
                        try {
                            LOGGER.info("匹配,已收付款的业务单据auditAutoPayDOList:" + value);
                            OperateOption operateOption = OperateOption.create();
                            operateOption.setVariableValue("isLock", "true");
                            String entityKey = AutoMatchServiceHelper.getRecedBillType(key);
                            AutoMatchBillEnum autoMatchBillEnum = AutoMatchBillEnum.getByName(entityKey);
                            TmcOperateServiceHelper.execOperate(autoMatchBillEnum.getCancelPayOpKey(), autoMatchBillEnum.getName(), dynamicObjects, operateOption);
                            LOGGER.info("===========匹配,已收付款的业务单据,执行自动取消收付款操作成功");
                        } catch (Exception ex) {
                            LOGGER.error("执行自动取消收付款操作异常：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                            tx.markRollback();
                        }
                    }
                }
            });
        });
    }

    /**
     * Deletes the saved bills that merge-generated details produced. Each detail's recedbillentry
     * rows are read, and deletework runs only on bills still in SAVE status. Bills in any other
     * status are left as they are.
     */
    private void doDeleteBills(List<Long> ids){
        if (EmptyUtil.isEmpty(ids)) {
            return;
        }
        // Only the id and the two entry fields are loaded, which is all the loop reads.
        DynamicObject[] details = BusinessDataServiceHelper.load("bei_transdetail_cas",
                "id,recedbillentry.e_recedbillid,recedbillentry.e_recedbilltype",
                new QFilter[]{new QFilter("id", "in", ids)});
        Set<Long> billIds = new HashSet<>(8);
        for (DynamicObject detail : details) {
            for (DynamicObject oneEntryRow : detail.getDynamicObjectCollection("recedbillentry")) {
                long recedBillId = oneEntryRow.getLong("e_recedbillid");
                // billIds spans all details, so a bill named by several details is checked and
                // deleted only once. For example, two details both naming bill 10 give one query
                // and at most one deletework.
                if (billIds.contains(recedBillId)) {
                    continue;
                }
                billIds.add(recedBillId);
                // Payment-bill variant types are mapped to cas_paybill so that the existence query
                // and the delete run against the base entity.
                String recedEntity = getEntityNameByString(oneEntryRow.getString("e_recedbilltype"));
                QFilter filter = new QFilter("id", "=", recedBillId).and("billstatus", "=", BillStatusEnum.SAVE.getValue());
                // The existence test filters on both id and SAVE status, so a missing bill and a
                // bill in a later status are both skipped.
                boolean isExists = QueryServiceHelper.exists(recedEntity, filter.toArray());
                if (isExists) {
                    OperateServiceHelper.execOperate("deletework", recedEntity,
                            new Object[]{recedBillId}, OperateOption.create());
                }
            }
        }
    }

    /**
     * Maps the four payment-bill variant keys to "cas_paybill" and returns any other name
     * unchanged. For example, "cas_paybill_dcep" becomes "cas_paybill", while "cas_recbill" stays
     * "cas_recbill".
     */
    String getEntityNameByString(String name) {
        if (Arrays.asList("cas_paybill_synonym", "cas_paybill_spanmainpart", "cas_paybill_cash",
                "cas_paybill_dcep").contains(name)) {
            return "cas_paybill";
        }
        return name;
    }


    /**
     * Undoes one detail's match on every bill in its rows, grouped by raw bill type. For each row
     * it resets match flags, bank check flags, amounts, dates and the receipt marker on the
     * preloaded bill. It saves each bill once per type and finally deletes the BOTP links of the
     * detail.
     */
    private void doHandLinkDetail(List<AutoMatchInfoParam> tAutoMatchInfoParamList, Map<String, Map<Long, DynamicObject>> tRecedBillsMap,
                                  DynamicObject transDetail, List<Long> transDetailIds, String receredWay) {
        //按单据类型对业务单据进行分类
        Map<String, List<AutoMatchInfoParam>> tRecedBillTypeMap = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType));
        //循环分类后的业务单据
        for (Map.Entry<String, List<AutoMatchInfoParam>> tRecedBillTypeEntry : tRecedBillTypeMap.entrySet()) {
            // Uses the bills preloaded in cancelRecedBills, so these changes land on the same
            // instances that the later cancel-pay listener captures.
            Map<Long, DynamicObject> tRecedBillsFromDBMap = tRecedBillsMap.get(tRecedBillTypeEntry.getKey());
            // 同一条单据的多次关联只保存一次
            Set<DynamicObject> billSet = new HashSet<>(10);
            // billIdSet adds each bill to billSet only on its first row, so the save below writes
            // each bill once even when several rows name it.
            Set<Long> billIdSet = new HashSet<>(16);
            // Exchange bills take their own reversal through MatchAmountDealHelper and
            // cancelExchangeBill, instead of the generic flag and amount handling.
            boolean isExchangeBill = "cas_exchangebill".equals(tRecedBillTypeEntry.getKey());
            // Bank check flags are handled only when the entity declares bankcheckflag or
            // bankcheckflag_tag. Types in mTmcDb are always treated as having them.
            boolean haveBankcheckflag = EntityMetadataCache.getDataEntityType(AutoMatchServiceHelper.getRecedBillType(tRecedBillTypeEntry.getKey()))
                    .getProperties().stream().anyMatch(o -> "bankcheckflag".equals(o.getName()) || "bankcheckflag_tag".equals(o.getName()));
            if (AutoMatchServiceHelper.mTmcDb.contains(tRecedBillTypeEntry.getKey())) {
                haveBankcheckflag = true;
            }
            //分录及对账标识字段
            Map<String, String> tBillField = getBillField(tRecedBillTypeEntry.getKey());
            for (AutoMatchInfoParam tAutoMatchInfoParam : tRecedBillTypeEntry.getValue()) {
                bankCheckFlagIsFrom(tAutoMatchInfoParam.getRecedBillType(), tAutoMatchInfoParam.getRecedBillId());
                //单个明细对应的业务数据
                DynamicObject tRecedBill = tRecedBillsFromDBMap.get(tAutoMatchInfoParam.getRecedBillId());
                if (!billIdSet.contains(tAutoMatchInfoParam.getRecedBillId())) {
                    billSet.add(tRecedBill);
                    billIdSet.add(tAutoMatchInfoParam.getRecedBillId());
                }
                // The exchange path still falls through to the acttradedate,
                // initMatchAmountInCancelMatch and isgetreceipt steps below.
                if (isExchangeBill) {
                    MatchAmountDealHelper.matchExchangeBill(tRecedBill, transDetail);
                    AutoMatchServiceHelper.cancelExchangeBill(tRecedBill, tAutoMatchInfoParam.getTraceType(),
                            tAutoMatchInfoParam.getBankCheckFlag(), tAutoMatchInfoParam.getBizDate());
                } else {
                    // Read from the detail's receredway, compared without case. It gates only the
                    // entry-level flag and the bankcheckentity cleanup, not the header flag
                    // update.
                    boolean notBeiPay = !ReceredWayEnum.BEIPAY.getValue().equalsIgnoreCase(transDetail.getString("receredway"));
                    //有分录的单据
                    if (tBillField.containsKey(tRecedBillTypeEntry.getKey()) && tAutoMatchInfoParam.getRecedBillEntryId() != 0) {
                        DynamicObject tRecedBillEntry = tRecedBill.getDynamicObjectCollection(tBillField.get(tRecedBillTypeEntry.getKey())).stream()
                                .filter(item -> item.getLong("id") == tAutoMatchInfoParam.getRecedBillEntryId())
                                .findFirst().orElse(null);
                        // A missing entry is only logged. The header update below still runs for
                        // this row.
                        if (tRecedBillEntry == null) {
                            LOGGER.error("单据编号：" + tRecedBill.getString("billno") + "，不存在ID为“" + tAutoMatchInfoParam.getRecedBillEntryId() + "”的分录，该数据将会被舍弃！");
                        } else {
                            // With notCancel false, the matchresult fields of this entry are reset
                            // to "0" for the types that updateRecedBillWithReceredWay covers.
                            updateRecedBillWithReceredWay(tRecedBillTypeEntry.getKey(), tRecedBill, tRecedBillEntry, transDetail.getString("receredway"), false);
                            if (haveBankcheckflag) {
                                // Two-step lookup in the getBillField map. The bill type gives the
                                // entry collection key, and that key gives the flag field. For
                                // example, cas_agentpaybill gives "entry", which gives
                                // "e_bankcheckflag".
                                String bankcheckflag = tBillField.get(tBillField.get(tRecedBillTypeEntry.getKey()));
                                if (Arrays.asList("cas_agentpaybill", "fca_transupbill", "fca_transdownbill").contains(tRecedBillTypeEntry.getKey()) && notBeiPay) {
                                    // dealBankcheckflag combines the entry's current flag with the
                                    // row's flag, and getbankcheckBill turns that into the value
                                    // written back to the entry.
                                    tRecedBillEntry.set(bankcheckflag,
                                            AutoMatchServiceHelper.getbankcheckBill(
                                                    AutoMatchServiceHelper.dealBankcheckflag(tRecedBillEntry.getString(bankcheckflag), tAutoMatchInfoParam.getBankCheckFlag()),
                                                    "", 50));
                                }
                            }
                        }
                    }
                    //更新业务单据内容 root
                    updateRecedBillWithReceredWay(tRecedBillTypeEntry.getKey(), tRecedBill, null,
                            transDetail.getString("receredway"), false);
                    //更新主单内容
                    if (haveBankcheckflag) {
                        // Exactly one branch picks the header flag field. ifm_transhandlebill uses
                        // beibankcheckflag; otherwise an entity with bankcheckflag_tag updates
                        // both fields; otherwise plain bankcheckflag is updated.
                        String bankcheckBill = "";
                        if ("ifm_transhandlebill".equals(tRecedBillTypeEntry.getKey())) {
                            bankcheckBill = tRecedBill.getString("beibankcheckflag");
                            tRecedBill.set("beibankcheckflag", AutoMatchServiceHelper.getbankcheckBill(
                                    AutoMatchServiceHelper.dealBankcheckflag(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag()),
                                    "", 1024));
                        } else if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> "bankcheckflag_tag".equals(o.getName()))) {
                             // Both the tag and bankcheckflag are rebuilt from the tag's old
                             // value, so bankcheckflag ends up following the tag.
                             bankcheckBill = tRecedBill.getString("bankcheckflag_tag");
                            tRecedBill.set("bankcheckflag_tag", AutoMatchServiceHelper.getbankcheckBill(AutoMatchServiceHelper.dealBankcheckflag(
                                    bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag()),
                                    "", 0));
                            tRecedBill.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(AutoMatchServiceHelper.dealBankcheckflag(
                                    bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag()),
                                    "", 255));
                        } else if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> "bankcheckflag".equals(o.getName()))) {
                             bankcheckBill = tRecedBill.getString("bankcheckflag");
                            tRecedBill.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(AutoMatchServiceHelper.dealBankcheckflag(
                                    bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag()),
                                    "", 255));
                        }
                        // The type check uses the mapped entity name, so payment-bill variants
                        // count as payment bills here.
                        if (Arrays.asList(SourceBillTypeEnum.AGENTPAYBILL.getValue(), SourceBillTypeEnum.RECBILL.getValue(),
                                SourceBillTypeEnum.PAYBILL.getValue()).contains(AutoMatchServiceHelper.getRecedBillType(tRecedBillTypeEntry.getKey()))
                                && notBeiPay) {
                            String matchBankCheckFlag = tAutoMatchInfoParam.getBankCheckFlag();
                            DynamicObjectCollection dynamicObjectCollection = tRecedBill.getDynamicObjectCollection("bankcheckentity");
                            if (!EmptyUtil.isEmpty(matchBankCheckFlag)) {
                                // Removes every bankcheckentity row whose ebankcheckflag equals,
                                // ignoring case, any comma-separated part of the row's flag. For
                                // example, a flag of "A1,B2" removes rows holding "a1" or "B2". An
                                // empty flag removes nothing.
                                String[] split = matchBankCheckFlag.split(",");
                                for (String strFlag : split) {
                                    List<DynamicObject> eBankCheckFlag = dynamicObjectCollection.stream().filter(o -> strFlag.equalsIgnoreCase(o.getString("ebankcheckflag"))).collect(Collectors.toList());
                                    dynamicObjectCollection.removeAll(eBankCheckFlag);
                                }
                            }
                        }
                    }
                    //处理取消匹配的金额信息
                    String oldReceredWay = transDetail.getString("receredway");
                    // For a DIFFERMATCH detail the business type comes from
                    // differMatchSourceEntity, otherwise from sourceEntity. The row's amount and
                    // entry id are then backed out of the bill.
                    MatchAmountDealHelper.dealCancelMatchInfo(AutoMatchServiceHelper.getBunessType(ReceredWayEnum.DIFFERMATCH.getValue().equals(oldReceredWay) ? tAutoMatchInfoParam.getDifferMatchSourceEntity() : tAutoMatchInfoParam.getSourceEntity(), oldReceredWay),
                            tAutoMatchInfoParam.getAmount(), tAutoMatchInfoParam.getRecedBillEntryId(), tRecedBill, oldReceredWay);
                }
                // Set on every path, exchange bills included, but only for entities that declare
                // acttradedate.
                String fieldName = "acttradedate";
                if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> fieldName.equals(o.getName()))) {
                    tRecedBill.set(fieldName, tAutoMatchInfoParam.getBizDate());
                }
                if ("cas_agentpaybill".equals(tRecedBillTypeEntry.getKey())) {
                    // 分录匹配标识不为NONE时还原付款时间
                    DynamicObjectCollection entry = tRecedBill.getDynamicObjectCollection("entry");
                    // Covers every entry of the bill whose match flag is not NONE, not just the
                    // entry that this row names.
                    for (DynamicObject bill : entry) {
                        if (!AutoMatchFlagEnum.NONE.getValue().equals(bill.getString("entrymatchflag")))
                            bill.set("e_paytime", tAutoMatchInfoParam.getBizDate());
                    }
                }

                // Gets the ids of every detail in the batch, not only the current one.
                AutoMatchHelper.initMatchAmountInCancelMatch(transDetailIds, tRecedBill);
                // 流水已匹配回单时清除业务单据的回单获取标记
                boolean isMatcheReceipt = transDetail.getBoolean("ismatchereceipt");
                // containsProperty keeps the write off entities that have no isgetreceipt field.
                if (isMatcheReceipt && tRecedBill.containsProperty("isgetreceipt")) {
                    tRecedBill.set("isgetreceipt", false);
                }
            }
            // Saves per bill type after all of that type's rows, so a bill's changes from several
            // rows are written together.
            if (!billSet.isEmpty()) {
                SaveServiceHelper.save(billSet.toArray(new DynamicObject[0]));
            }
        }

        // inTmcDb holds the raw type keys listed in mTmcDb. inCasDb holds the mapped type keys
        // that are not listed, and it covers every type in the batch, not only this detail's.
        String[] inTmcDb = tRecedBillsMap.keySet().stream().filter(AutoMatchServiceHelper.mTmcDb::contains).toArray(String[]::new);
        String[] inCasDb = tRecedBillsMap.keySet().stream().map(t -> AutoMatchServiceHelper.getRecedBillType(t))
                .filter(o -> !AutoMatchServiceHelper.mTmcDb.contains(o)).toArray(String[]::new);
        // 单独把botp数据删掉
        tAutoMatchInfoParamList.stream().forEach(item -> {
            // The TMC delete runs when fewer cas keys were found than loaded types. For example,
            // with one cas type and one TMC type loaded, the counts are 1 and 2, so the TMC delete
            // runs.
            if (tRecedBillsMap.size() != inCasDb.length) {
                CasBotpHelper.deleteRation(DBRouteConst.TMC, item.getTransDetailId(), false, inTmcDb);
            }
            if (inCasDb.length > 0) {
                // The deletes run per row by transaction detail id, so a detail with several rows
                // issues the same delete more than once.
                CasBotpHelper.deleteRation(DBRouteConst.cas, item.getTransDetailId(), false, inCasDb);
            }
        });
    }

    /**
     * Maps the type to its entity name and asks the matching singleton implementation, one for
     * each of five bill types, whether the bill's bank check flag for this id came from bei. Any
     * other type returns FALSE.
     */
    private Boolean bankCheckFlagIsFrom(String entityName, Long id) {
        Boolean isFromBei = Boolean.FALSE;
        entityName = AutoMatchServiceHelper.getRecedBillType(entityName);
        if (SourceBillTypeEnum.AGENTPAYBILL.getValue().equalsIgnoreCase(entityName)) {
            IBankCheckFlagFromBei instance = AgentBankCheckFlagImpl.getInstance();
            isFromBei = instance.bankCheckFlagFromBei(id);
        } else if (SourceBillTypeEnum.PAYBILL.getValue().equalsIgnoreCase(entityName)) {
            IBankCheckFlagFromBei instance = PayBankCheckFlagImpl.getInstance();
            isFromBei = instance.bankCheckFlagFromBei(id);
        } else if (SourceBillTypeEnum.TRANSDOWNBILL.getValue().equalsIgnoreCase(entityName)) {
            IBankCheckFlagFromBei instance = TransDownBankCheckFlagImpl.getInstance();
            isFromBei = instance.bankCheckFlagFromBei(id);
        } else if (SourceBillTypeEnum.TRANSUPBILL.getValue().equalsIgnoreCase(entityName)) {
            IBankCheckFlagFromBei instance = TransUpBankCheckFlagImpl.getInstance();
            isFromBei = instance.bankCheckFlagFromBei(id);
        } else if (SourceBillTypeEnum.TRANSHANDLEBILL.getValue().equalsIgnoreCase(entityName)) {
            IBankCheckFlagFromBei instance = TransHandleBankCheckFlagImpl.getInstance();
            isFromBei = instance.bankCheckFlagFromBei(id);
        }
        return isFromBei;
    }

    /**
     * Groups detail ids by source entity and keeps only the rule, hand and hand-merge details of
     * each group. Groups from bei_intelpay are handled against cas_paybill and groups from
     * bei_intelrec against cas_recbill; other sources are ignored. Exceptions are logged and
     * swallowed, so the unmatch goes on.
     */
    private void dealCancleRuleSameNameTrans(List<AutoMatchInfoParam> tAutoMatchInfoParamList,
                                                    List<DynamicObject> receredWayCollect) {
        Map<String, Set<Long>> tSourceEntityMap = tAutoMatchInfoParamList.stream().collect(Collectors.groupingBy(AutoMatchInfoParam::getSourceEntity, Collectors.mapping(AutoMatchInfoParam::getTransDetailId, Collectors.toSet())));
        for (Map.Entry<String, Set<Long>> tSourceEntityEntry : tSourceEntityMap.entrySet()) {
            List<DynamicObject> collect = receredWayCollect.stream().filter(o -> tSourceEntityEntry.getValue().contains(o.getLong("id"))).collect(Collectors.toList());
            // A group with no eligible detail makes no helper call.
            if (collect.isEmpty()) {
                continue;
            }
            if ("bei_intelpay".equals(tSourceEntityEntry.getKey())) {
                try {
                    LOGGER.info("beginOperationTransaction dealCancleRuleSameNameTrans start");
                    DealTheSameNameTransHelper.dealCancleRuleSameNameTrans(collect,"cas_paybill");
                    LOGGER.info("beginOperationTransaction dealCancleRuleSameNameTrans end");
                } catch (Exception ex) {
                    LOGGER.error("同名转账异常" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                }
            } else if ("bei_intelrec".equals(tSourceEntityEntry.getKey())) {
                try {
                    LOGGER.info("beginOperationTransaction dealCancleRuleSameNameTrans start");
                    DealTheSameNameTransHelper.dealCancleRuleSameNameTrans(collect,"cas_recbill");
                    LOGGER.info("beginOperationTransaction dealCancleRuleSameNameTrans end");
                } catch (Exception ex) {
                    LOGGER.error("同名转账异常" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                }
            }
        }
    }


    /**
     * 根据不同业务单据返回其对应的关联字段
     *
     * @param billtype 业务单据类型
     * @return 关联字段
     */
    private Map<String, String> getBillField(String billtype) {
        // Builds a two-level map: bill type to entry collection key, and entry key to entry flag
        // field. For example, fca_transupbill gives {fca_transupbill: entrys, entrys:
        // bankcheckflag}. For any other type the map is empty, and callers read that as a bill
        // without entries.
        Map<String, String> tBillField = new HashMap<>(1);
        if ("fca_transupbill".equals(billtype) || "fca_transdownbill".equals(billtype)) {
            tBillField.put(billtype, "entrys");
            tBillField.put("entrys", "bankcheckflag");
        } else if ("cas_agentpaybill".equals(billtype)) {
            tBillField.put(billtype, "entry");
            tBillField.put("entry", "e_bankcheckflag");
        }
        return tBillField;
    }

    /**
     * 根据不同的匹配类型更新业务的关联状态字段
     *
     * @param tRecedBillType  业务单据类型
     * @param tRecedBill      业务单据
     * @param tRecedBillEntry 业务分录（如果是有分录需要更新分录字段）
     */
    private void updateRecedBillWithReceredWay(String tRecedBillType, DynamicObject tRecedBill, DynamicObject tRecedBillEntry, String receredway, boolean notCancel) {
        // Writes "1" when notCancel is true and "0" when it is false. Agent-pay bills are changed
        // only for AUTOMATCH, on the header and on the entry when one is given. Transfer up and
        // down bills get only the entry's matchresult changed, whatever the receredway. For
        // example, cas_agentpaybill with AUTOMATCH, an entry and false sets both matchresult and
        // e_matchresult to "0".
        if (ReceredWayEnum.AUTOMATCH.getValue().equals(receredway) && "cas_agentpaybill".equals(tRecedBillType)) {
            // 根据是否取消设置匹配结果
            if (notCancel) {
                tRecedBill.set("matchresult", "1");
            } else {
                tRecedBill.set("matchresult", "0");
            }
            if (tRecedBillEntry != null) {
                if (notCancel) {
                    tRecedBillEntry.set("e_matchresult", "1");
                } else {
                    tRecedBillEntry.set("e_matchresult", "0");
                }
            }
        }
        if (("fca_transupbill".equals(tRecedBillType) || "fca_transdownbill".equals(tRecedBillType)) && tRecedBillEntry != null) {
            if (notCancel) {
                tRecedBillEntry.set("matchresult", "1");
            } else {
                tRecedBillEntry.set("matchresult", "0");
            }
        }
    }
}
