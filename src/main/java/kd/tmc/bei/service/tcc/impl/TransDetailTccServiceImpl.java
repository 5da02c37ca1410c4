/*
 * Keeps bank transaction-detail records (bei_transdetail_cas) in step with a TCC-style match.
 * lockOrRelease moves a detail's freceredtype and fversion columns between states in SQL, and each
 * statement only changes rows in the expected state and version. update then writes claim status,
 * confirmed and unconfirmed amounts and linked-bill entries onto every matched detail. cancel
 * undoes those fields, also resets other details tied to the same hand-merge claim bills, and
 * re-runs rule matching. Params are grouped by transaction-detail id, so a detail matched to
 * several bills is loaded, changed and saved once.
 */
package kd.tmc.bei.service.tcc.impl;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.sdk.tmc.bei.util.MatchResultBean;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.bei.service.tcc.IAutoMatchTccService;
import kd.tmc.bei.service.tcc.TccLockEnum;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description: TransDetailTccServiceImpl
 * 对账单的TCC乐观锁实现
 */
public class TransDetailTccServiceImpl implements IAutoMatchTccService {

    /**
     * Pay-bill variants that getRecedBillType maps to the cas_paybill entity before querying.
     */
    private static final Set<String> RECED_BILL_TYPES = Sets.newHashSet("cas_paybill_synonym", "cas_paybill_cash", "cas_paybill_spanmainpart", "cas_paybill_dcep");
    /**
     * Bill types (after normalisation) whose audit status getAutoRecPayMap checks; linked bills of
     * any other type are skipped and so never mark a detail as auto rec/pay.
     */
    private static final Set<String> REC_PAY_BILL_TYPES = Sets.newHashSet("cas_paybill", "cas_recbill", "cas_agentpaybill",
            "fca_transdownbill", "fca_transupbill", "cas_exchangebill", "ifm_transhandlebill"
            );

    private static final Log LOGGER = LogFactory.getLog(TransDetailTccServiceImpl.class);

    /**
     * Every statement binds version first and fid second, matching the order in paramList. Try
     * moves freceredtype from 0 to 1 and stamps the version only on an unversioned row; cancel
     * puts it back to 0 and clears the version; confirm clears only the version and leaves it at
     * 1. The reverse trio does the same from state 3 and back to state 3. Because each statement
     * requires the expected state and version, a row locked under another version is not changed.
     */
    @Override
    public boolean lockOrRelease(TccLockEnum lock, List<AutoMatchInfoParam> tAutoMatchInfoParamList, String version) {
        LOGGER.info("TransDetailTccServiceImpl,tAutoMatchInfoParamList:{},version:{}", tAutoMatchInfoParamList, version);
        String tUpdateSql = "";
        // 锁定更新语句
        if (TccLockEnum.TRY == lock) {
            tUpdateSql = "update t_bei_transdetail set freceredtype='1',fversion=? where freceredtype='0' and fversion=' ' and fid=?";
        } else if (TccLockEnum.CANCEL == lock) {
            tUpdateSql = "update t_bei_transdetail set freceredtype='0',fversion=' ' where freceredtype ='1' and fversion=? and fid=?";
        } else if (TccLockEnum.CONFIRM == lock) {
            tUpdateSql = "update t_bei_transdetail set fversion=' ' where  fversion=? and fid=?";
        } else if (TccLockEnum.REVERSE_TRY == lock) {
            tUpdateSql = "update t_bei_transdetail set freceredtype='1',fversion=? where freceredtype='3' and fversion=' ' and fid=?";
        } else if (TccLockEnum.REVERSE_CONFIRM == lock) {
            tUpdateSql = "update t_bei_transdetail set fversion=' ' where  fversion=? and fid=?";
        } else if (TccLockEnum.REVERSE_CANCEL == lock) {
            tUpdateSql = "update t_bei_transdetail set freceredtype='3',fversion=' ' where freceredtype ='1' and fversion=? and fid=?";
        }
        // A Set, so a detail referenced by several params gets one statement per batch.
        Set<Long> billIdSet = tAutoMatchInfoParamList.stream().map(AutoMatchInfoParam::getTransDetailId).collect(Collectors.toSet());
        List<Object[]> paramList = billIdSet.stream().map(id -> new Object[]{version, id}).collect(Collectors.toList());
        return AutoMatchServiceHelper.executeBatchSql("bei_transdetail_cas", tUpdateSql, paramList);
    }

    /**
     * Works from all params held in tComParam rather than only the single param passed in: it
     * loads every named detail, applies claim fields, then amounts, then one linked-bill entry per
     * param, and saves everything in one call.
     */
    @Override
    public void update(DynamicObject tRecedBill, AutoMatchInfoParam tAutoMatchInfoParam, String receredway, CommonParam tComParam) {
        List<AutoMatchInfoParam> tAutoMatchInfoParamList = AutoMatchServiceHelper.getAutoMatchInfoList(tComParam);
        Set<Object> autoRecPayBizBillIdSet = (Set<Object>) tComParam.get("autoRecPayBizBillId");
        // 按单据类型收集已审核的自动收付单据id
        Map<String, List<Long>> tAutoRecPayMap = getAutoRecPayMap(autoRecPayBizBillIdSet, tAutoMatchInfoParamList);

        // Rule names keyed by detail id; an id with no entry yields null, and updateTransDetail
        // stores that null as the rule name.
        Map<Object, String> tRuleNameMap = getRuleNameMap(tComParam);

        Map<Long, List<AutoMatchInfoParam>> tAutoMatchInfoParamMap = tAutoMatchInfoParamList.stream().collect(Collectors.groupingBy(AutoMatchInfoParam::getTransDetailId));
        DynamicObject[] transDetails = BusinessDataServiceHelper.load(tAutoMatchInfoParamMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));

        // Order matters: updateTransDetail first sets receredtype to accounted, and
        // updateConfirmAmount may then override it to pending when the confirmed amount is zero.
        for (DynamicObject detail : transDetails) {
            updateTransDetail(true, detail, receredway, tRuleNameMap.get(detail.getLong("id")));

            updateConfirmAmount(detail, receredway, tAutoMatchInfoParamMap.get(detail.getLong("id")));

            //把关联单据信息放进来
            tAutoMatchInfoParamMap.get(detail.getLong("id")).forEach(item -> {
                // The bill id must be among the audited ids found for its type; the map is keyed
                // by the unnormalised type, so item.getRecedBillType() looks it up directly.
                if (tAutoRecPayMap.containsKey(item.getRecedBillType()) &&
                        tAutoRecPayMap.get(item.getRecedBillType()).contains(item.getRecedBillId())) {
                    detail.set("autorecorpay", "1");
                }
                // When several params point at one detail, the last param's bank-check flag is
                // kept.
                if (ReceredWayEnum.BEIPAY.getValue().equals(receredway)) {
                    detail.set("bankcheckflag", item.getBankCheckFlag());
                }
                // Difference and single matching record zero on the linked entry; for these ways
                // updateConfirmAmount sets the confirmed amount to the full detail amount instead.
                BigDecimal amount = Arrays.asList(ReceredWayEnum.DIFFERMATCH.getValue(), ReceredWayEnum.SINGLEMATCH.getValue()).contains(receredway) ? BigDecimal.ZERO : item.getAmount();
                AutoMatchHelper.setRecedBillEntry(detail, item.getRecedBillType(), item.getRecedBillNumber()
                        , item.getRecedBillId(), item.getRecedBillEntryId(), item.getTraceType(), amount, item.getThisOpnumber(), item.getDirection());
            });

        }
        // One save for all details, after every in-memory change.
        SaveServiceHelper.save(transDetails);
    }


    /**
     * Resets every detail named in the params, plus other details linked to the same hand-merge
     * bill numbers. It then assigns rule names from a fresh rule match and saves all of them
     * together.
     */
    @Override
    public void cancel(List<AutoMatchInfoParam> tAutoMatchInfoParamList) {
        LOGGER.info("TransDetailTccServiceImpl cancel");

        Map<Long, List<AutoMatchInfoParam>> tAutoMatchInfoParamMap = tAutoMatchInfoParamList.stream().collect(Collectors.groupingBy(AutoMatchInfoParam::getTransDetailId));
        DynamicObject[] transDetails = BusinessDataServiceHelper.load(tAutoMatchInfoParamMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        // 取手工汇总认领流水的关联单据编号
        List<String> recedbillnumberSet = AutoMatchHelper.getRecedBillNumber(Arrays.stream(transDetails).filter(dataEntity -> ReceredWayEnum.HANDMERGE.getValue().equals(dataEntity.getString("receredway"))).toArray(DynamicObject[]::new));

        //原手工汇总认领单过来的，需要把其他流水也清空业务关联信息，以及进行规则匹配
        for (DynamicObject detail : transDetails) {
            // The hand-merge bill numbers were collected before this reset, because the reset
            // clears receredway and deletes the linked-bill entries they are read from. The stored
            // receredway is read as the argument before it is cleared, so the per-way smartmatch
            // reset still applies.
            updateTransDetail(false, detail, detail.getString("receredway"), null);
        }
        List<DynamicObject> detailList = new ArrayList<>(Arrays.asList(transDetails));
        //查询关联同一手工汇总认领单的其他流水
        if(!EmptyUtil.isEmpty(recedbillnumberSet) && recedbillnumberSet.size()>0){
            // This query only finds candidate ids by linked bill number; the full objects are
            // reloaded below so they can be changed and saved.
            DynamicObject[] details = BusinessDataServiceHelper.load("bei_transdetail_cas"
                    ,"id,recedbilltype,recedbillnumber,receredtype,isreced,receredway,ishandlink,autorecorpay,rulename,smartmatch,iskdretflag," + AutoMatchHelper.getMatchFieldStringKeys()
                    ,new QFilter[]{new QFilter("recedbillentry.e_recedbillnumber","in",recedbillnumberSet)});
            if (!EmptyUtil.isEmpty(details)) {
                // Details already reset above are excluded, so none appears twice in detailList.
                Set<Long> removeIds = tAutoMatchInfoParamMap.keySet();
                details = BusinessDataServiceHelper.load(Arrays.stream(details).filter(o -> !removeIds.contains(o.getLong("id"))).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
                if (details.length > 0) {
                    for (DynamicObject detail : details) {
                        updateTransDetail(false, detail, detail.getString("receredway"), null);
                    }
                    detailList.addAll(Arrays.asList(details));
                }
            }
        }
        //匹配规则信息
        List<MatchResultBean> matchResultBeanList = RecPayRuleMatchUtil.match(detailList.stream().map(DataEntityBase::getPkValue).toArray());
        // If one id gets several results, the later result wins; a detail with no result gets a
        // null rule name in the loop below.
        Map<Object, String> matchResultMap = matchResultBeanList.stream().collect(Collectors.toMap(MatchResultBean::getId, MatchResultBean::getNewRuleName, (k, v) -> v));//重复id覆盖

        for(DynamicObject detail : detailList){
            detail.set("rulename",matchResultMap.get(detail.getPkValue()));
        }
        SaveServiceHelper.save(detailList.toArray(new DynamicObject[]{}));
    }

    /**
     * Whether creditamount is non-empty decides the direction. Receipts count rec params as the
     * same direction and pay params as the opposite; payments count them the other way round.
     * Confirmed = old confirmed − opposite + same. Example: credit 1000, confirmed 200, params rec
     * 300 and pay 50 → confirmed 450, unconfirmed 550. receredtype keeps the accounted value set
     * earlier, because neither amount is zero.
     */
    private void updateConfirmAmount(DynamicObject detail, String receredway, List<AutoMatchInfoParam> params) {
        BigDecimal confirmAmount = detail.getBigDecimal("confirmamount");
        BigDecimal amount;
        //收到的流水
        if (EmptyUtil.isNoEmpty(detail.getBigDecimal("creditamount"))) {
            amount = detail.getBigDecimal("creditamount");
            BigDecimal noSameTotalAmt = params.stream().filter(o -> "pay".equals(o.getDirection())).map(AutoMatchInfoParam::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal sameTotalAmt = params.stream().filter(o -> "rec".equals(o.getDirection())).map(AutoMatchInfoParam::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
            // If EmptyUtil reports both direction sums empty, every param amount is added
            // regardless of direction.
            if (EmptyUtil.isEmpty(noSameTotalAmt) && EmptyUtil.isEmpty(sameTotalAmt)) {
                BigDecimal allTotalAmt = params.stream().map(AutoMatchInfoParam::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                confirmAmount = confirmAmount.add(allTotalAmt);
            } else {
                confirmAmount = confirmAmount.subtract(noSameTotalAmt).add(sameTotalAmt);
            }
        } else {
            //付出的流水
            amount = detail.getBigDecimal("debitamount");
            BigDecimal noSameTotalAmt = params.stream().filter(o -> "rec".equals(o.getDirection())).map(AutoMatchInfoParam::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal sameTotalAmt = params.stream().filter(o -> "pay".equals(o.getDirection())).map(AutoMatchInfoParam::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (EmptyUtil.isEmpty(noSameTotalAmt) && EmptyUtil.isEmpty(sameTotalAmt)) {
                BigDecimal allTotalAmt = params.stream().map(AutoMatchInfoParam::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
                confirmAmount = confirmAmount.add(allTotalAmt);
            } else {
                confirmAmount = confirmAmount.subtract(noSameTotalAmt).add(sameTotalAmt);
            }
        }

        // Difference and single matching confirm the full amount, so unconfirmed becomes zero and
        // the detail is marked accounted below.
        if (Arrays.asList(ReceredWayEnum.DIFFERMATCH.getValue(), ReceredWayEnum.SINGLEMATCH.getValue()).contains(receredway)) {
            confirmAmount = amount;
        }
        BigDecimal unConfirmAmount = amount.subtract(confirmAmount);

        detail.set("confirmamount", confirmAmount);
        detail.set("unconfirmamount", unConfirmAmount);

        // When the amount and the confirmed amount are both zero, both checks pass and accounted
        // wins because it is set second.
        if (BigDecimal.ZERO.compareTo(confirmAmount) == 0) {
            detail.set("receredtype", ReceredtypeEnum.Pending.getValue());
        }
        if (BigDecimal.ZERO.compareTo(unConfirmAmount) == 0) {
            detail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
        }
    }


    /**
     * When isDoExecute is true this applies a claim; when false it reverses one, resetting
     * amounts, status and links and deleting linked-bill entries. On both paths receredway decides
     * the extra per-way flag handled at the end.
     */
    private static void updateTransDetail(boolean isDoExecute, DynamicObject detail, String receredway, String rulename) {
        if (isDoExecute) {
            detail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
            detail.set("receredway", receredway);
            detail.set("rulename", rulename);
        } else {
            // Read before ishandlink is cleared below, so hand-linked details keep their isreced
            // value.
            if (!detail.getBoolean("ishandlink")) {
                detail.set("isreced", false);
            }
            BigDecimal confirmAmount = detail.getBigDecimal("confirmamount");
            detail.set("confirmamount", BigDecimal.ZERO);
            // The previously confirmed amount moves back to unconfirmed, so the whole amount is
            // unconfirmed again.
            detail.set("unconfirmamount", confirmAmount.add(detail.getBigDecimal("unconfirmamount")));
            detail.set("receredtype", ReceredtypeEnum.Pending.getValue());
            detail.set("ishandlink", false);
            detail.set("receredway", null);
            detail.set("recedbillnumber", null);
            detail.set("rulename", null);
            //重置自动生成收付单据标记
            detail.set("autorecorpay", "0");
            AutoMatchHelper.deleteRecedBillEntry(detail);
        }
        // On reset these ways need nothing more, because ishandlink has already been set to false.
        if (Arrays.asList(ReceredWayEnum.HANDMATCH.getValue(), ReceredWayEnum.DIFFERMATCH.getValue(), ReceredWayEnum.REVERSEMATCH.getValue(), ReceredWayEnum.SINGLEMATCH.getValue()).contains(receredway)) {
            if (isDoExecute) {
                detail.set("ishandlink", true);
            }
        } else if (ReceredWayEnum.AUTOMATCH.getValue().equals(receredway)) {
            //自动认领，smartmatch设置为已智能匹配
            if (isDoExecute) {
                detail.set("smartmatch", MatchStatusEnum.SMARTMATCH.getValue());
            } else {
                detail.set("smartmatch", MatchStatusEnum.UNSMARTMATCH.getValue());
            }
        } else if (ReceredWayEnum.BEIPAY.getValue().equals(receredway) && isDoExecute) {
            detail.set("iskdretflag", "1");
        }
    }

    /**
     * For each original bill type, returns the ids of linked bills that are in autoRecPayBizBillId
     * and are audited. A null set yields an empty map, so no detail gets the auto rec/pay mark.
     */
    private static Map<String, List<Long>> getAutoRecPayMap(Set<Object> autoRecPayBizBillIdSet,
                                                            List<AutoMatchInfoParam> tAutoMatchInfoParamList) {

        Map<String, List<Long>> tAutoRecPayMap = new HashMap<>(2);
        if (autoRecPayBizBillIdSet != null) {
            Map<String, List<Long>> tRecedBillsIdMap = tAutoMatchInfoParamList.stream().
                    filter(o1 -> autoRecPayBizBillIdSet.contains(o1.getRecedBillId())).
                    collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType
                            , Collectors.mapping(AutoMatchInfoParam::getRecedBillId, Collectors.toList())));

            for (Map.Entry<String, List<Long>> tRecedBillsIdEntry : tRecedBillsIdMap.entrySet()) {
                // The normalised type is used only as the query entity; results are stored under
                // the original key.
                String key = getRecedBillType(tRecedBillsIdEntry.getKey());
                // 仅查询收付类单据
                if (!REC_PAY_BILL_TYPES.contains(key)) {
                    continue;
                }
                // One query per bill type, keeping only ids whose billstatus is audit.
                DynamicObjectCollection tRecedBills = QueryServiceHelper.query(key, "id",
                        new QFilter("id", "in", tRecedBillsIdEntry.getValue()).
                                and("billstatus", "=", BillStatusEnum.AUDIT.getValue()).toArray());
                tAutoRecPayMap.put(tRecedBillsIdEntry.getKey(), tRecedBills.stream().map(o1 -> o1.getLong("id")).collect(Collectors.toList()));
            }
        }
        return tAutoRecPayMap;
    }

    private static String getRecedBillType(String key) {
        if (RECED_BILL_TYPES.contains(key)) {
            return "cas_paybill";
        }
        return key;
    }

    /**
     * Reads the rule-name map from the common param and treats both null and the literal string
     * "null" as absent. Any failure, such as a value that is not a map, is logged and an empty map
     * is returned, so update continues without rule names.
     */
    private static Map<Object, String> getRuleNameMap(CommonParam tComParam) {
        Map<Object, String> tRuleNameMap = new HashMap<>(0);
        try {
            Object rulename = tComParam.get("rulename");
            if (!"null".equals(rulename) && rulename != null) {
                tRuleNameMap.putAll((Map<Object, String>) rulename);
            }
        } catch (Exception e) {
            LOGGER.error("获取getRuleNameMap：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return tRuleNameMap;
    }
}
