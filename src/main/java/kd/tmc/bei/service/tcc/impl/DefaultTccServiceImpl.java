/*
 * Records auto-match results on a bill without taking any lock: lockOrRelease only logs and
 * reports success, and cancel does nothing. update acts only when the bill's type has a
 * bankcheckflag or bankcheckflag_tag property. It then rewrites those flag fields through
 * AutoMatchServiceHelper.getbankcheckBill, and adds or refreshes one bankcheckentity row per
 * comma-separated match flag, filling each row from a single bei_transdetail record. It also sets
 * acttradedate to the later of the stored date and the matched business date. PayTccServiceImpl
 * and RecTccServiceImpl call this update after their own amount matching.
 */
package kd.tmc.bei.service.tcc.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.helper.DetailInfoExtFieldsHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.bei.service.tcc.IAutoMatchTccService;
import kd.tmc.bei.service.tcc.TccLockEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.graalvm.collections.Pair;

/**
 * @Description: 默认tcc事务处理
 */
public class DefaultTccServiceImpl implements IAutoMatchTccService {

    private static final Log LOGGER = LogFactory.getLog(DefaultTccServiceImpl.class);

    /**
     * Tcc事务 try，confirm，cancel锁处理
     *
     * @param lock
     * @param tAutoMatchInfoParamList
     * @return 是否成功 true/false
     */
    @Override
    public boolean lockOrRelease(TccLockEnum lock, List<AutoMatchInfoParam> tAutoMatchInfoParamList, String version) {

        // Tcc事务，这里默认处理下不执行锁，这个根据具体业务来，对应的tcc接口必须要，可以实现try,confirm,cancel，逻辑中返回true就行
        LOGGER.info("DefaultTccServiceImpl,tAutoMatchInfoParamList:{},version:{}", tAutoMatchInfoParamList, version);
        // The lock type and list are used only for logging, so callers never see a failed try,
        // confirm or cancel from this class.
        return true;
    }

    /**
     * <p>更新单据核销信息</p>
     *
     * @param tRecedBill          单据
     * @param tAutoMatchInfoParam tAutoMatchInfo
     * @param receredway          receredway
     */
    @Override
    public void update(DynamicObject tRecedBill, AutoMatchInfoParam tAutoMatchInfoParam, String receredway, CommonParam tComParam) {

        // If the type has neither flag property, nothing is written at all, including the
        // bankcheckentity rows and acttradedate.
        boolean haveBankcheckflag = tRecedBill.getDynamicObjectType().getProperties().stream().anyMatch(o -> "bankcheckflag".equals(o.getName()) || "bankcheckflag_tag".equals(o.getName()));
        if (haveBankcheckflag) {
            // The _tag field wins when present: both fields are then rebuilt from the stored tag
            // value and differ only in the last argument, 0 for the tag and 255 for bankcheckflag.
            if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o-> "bankcheckflag_tag".equals(o.getName()))) {
                // The old tag is read once before either set, so both new values come from the
                // original tag, not from each other.
                String bankcheckBill = tRecedBill.getString("bankcheckflag_tag");
                //设置单据至
                tRecedBill.set("bankcheckflag_tag", AutoMatchServiceHelper.getbankcheckBill(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag(),0));
                tRecedBill.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag(),255));
            } else if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o->"bankcheckflag".equals(o.getName()))) {
                // Fallback when only bankcheckflag exists; only that field is rewritten.
                String bankcheckBill = tRecedBill.getString("bankcheckflag");
                tRecedBill.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag(),255));
            }

            //【收/付款单】银行对账标志至
            if (tRecedBill.containsProperty("bankcheckentity")) {
                String matchBankCheckFlag = tAutoMatchInfoParam.getBankCheckFlag();
                DynamicObjectCollection bankCheckEntity = tRecedBill.getDynamicObjectCollection("bankcheckentity");
                // With an empty match flag, no detail query runs and no rows are added or changed.
                if (!EmptyUtil.isEmpty(matchBankCheckFlag)) {
                    // For example "A,B" yields two flags handled in turn; if "A" appears twice,
                    // the second pass finds the row added by the first and only refreshes it.
                    String[] split = matchBankCheckFlag.split(",");
                    // 查询配置的拓展字段，给收付款单的核销银行流水单号明细拓展字段赋值
                    Map<String, Pair<String, DataType>> detailInfoFieldsMap = DetailInfoExtFieldsHelper.getDetailInfoFields(tAutoMatchInfoParam.getRecedBillType());
                    // One query per call by transaction-detail id; with no configured extension
                    // fields it selects id, billno and bizdate, otherwise only the configured
                    // field keys.
                    DynamicObject detail = QueryServiceHelper.queryOne("bei_transdetail", detailInfoFieldsMap.isEmpty() ? "id,billno,bizdate" : String.join(",", detailInfoFieldsMap.keySet()),
                            new QFilter[]{new QFilter("id", "=", tAutoMatchInfoParam.getTransDetailId())});
                    for (String strFlag : split) {
                        // Objects.equals lets rows with a null ebankcheckflag be compared without
                        // failing; a flag with no row gets a new row filled from the detail.
                        if (bankCheckEntity.stream().noneMatch(o -> Objects.equals(o.getString("ebankcheckflag"), strFlag))) {
                            DynamicObject dynamicObject = bankCheckEntity.addNew();
                            dynamicObject.set("ebankcheckflag", strFlag);
                            DetailInfoExtFieldsHelper.setDetailInfoEntry(detail, dynamicObject, detailInfoFieldsMap);
                        } else if (bankCheckEntity.stream().anyMatch(o -> Objects.equals(o.getString("ebankcheckflag"), strFlag))) {
                            List<DynamicObject> eBankCheckEntity = bankCheckEntity.stream().filter(o -> strFlag.equals(o.getString("ebankcheckflag"))).collect(Collectors.toList());
                            if (!eBankCheckEntity.isEmpty()) {
                                for (DynamicObject dynamicObject : eBankCheckEntity) {
                                    DetailInfoExtFieldsHelper.setDetailInfoEntry(detail, dynamicObject, detailInfoFieldsMap);
                                }
                            }
                        }
                    }
                }

            }

            //实际交易日期
            Date traceDate = tAutoMatchInfoParam.getBizDate();
            String fieldName = "acttradedate";
            // The property check keeps set from being called on bill types without an acttradedate
            // field.
            if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> fieldName.equals(o.getName()))) {
                Date storedDate = tRecedBill.getDate(fieldName);
                // A null stored date is overwritten by the matched bizDate; a null bizDate keeps
                // the stored date.
                if (storedDate != null && (traceDate == null || storedDate.compareTo(traceDate) > 0)) {
                    // When both dates exist, the later one is kept, so a stored date after bizDate
                    // is not moved back.
                    traceDate = storedDate;
                }
                tRecedBill.set(fieldName, traceDate);
            }
        }
    }

    /**
     * 冲正处理，暂未实现
     *
     * @param tAutoMatchInfoParamList
     */
    @Override
    public void cancel(List<AutoMatchInfoParam> tAutoMatchInfoParamList) {
    }
}
