/*
 * Locks and updates payment bills for auto matching, and reuses DefaultTccServiceImpl.update for
 * the bank-check and date fields. lockOrRelease walks the keys of a map merged from two
 * AutoMatchServiceHelper.getFieldMap calls and collects the params whose source entity equals each
 * key. For each non-empty group it runs one batch UPDATE on the payment-bill entry table over
 * distinct bill ids, and returns false at the first failed batch. TRY locks a bill only when
 * fversion is blank, fispreflag is 0 and fmatchflag is 0 or 2. Any other lock value releases only
 * rows whose fversion equals the given version.
 */
package kd.tmc.bei.service.tcc.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.helper.MatchAmountDealHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.bei.service.tcc.IAutoMatchTccService;
import kd.tmc.bei.service.tcc.TccLockEnum;

/**
 * @Description: 付款单实现类, Tcc事务服务,核销，反写
 */
public class PayTccServiceImpl extends DefaultTccServiceImpl implements IAutoMatchTccService {

    private static final Log LOGGER = LogFactory.getLog(PayTccServiceImpl.class);


    /**
     * Tcc事务 try，confirm，cancel锁处理
     *
     * @param lock
     * @param tAutoMatchInfoParamList
     * @param version
     * @return 是否成功 true/false
     */
    @Override
    public boolean lockOrRelease(TccLockEnum lock, List<AutoMatchInfoParam> tAutoMatchInfoParamList, String version) {

        LOGGER.info("PayTccServiceImpl,tAutoMatchInfoParamList:{},version:{}", tAutoMatchInfoParamList, version);

        Map<String, Map<String, String>> billFieldMap = this.getBillFieldMap();

        for (Map.Entry<String, Map<String, String>> tFieldMap : billFieldMap.entrySet()) {

            // Params whose source entity matches no key are never locked; an empty list skips
            // every batch and returns true.
            List<AutoMatchInfoParam> tAutoMatchInfoParamCollect = tAutoMatchInfoParamList.stream()
                    .filter(o -> tFieldMap.getKey().equals(o.getSourceEntity())).collect(Collectors.toList());

            if (!tAutoMatchInfoParamCollect.isEmpty()) {

                String tUpdateSql = this.getUpdateSql(lock);

                // Duplicate bill ids collapse to one parameter row, so a bill is locked or
                // released once per group.
                Set<Long> billIdSet = tAutoMatchInfoParamCollect.stream().map(AutoMatchInfoParam::getRecedBillId).collect(Collectors.toSet());

                // 构造sql参数
                List<Object[]> paramList = billIdSet.stream().map(id -> new Object[]{version, id}).collect(Collectors.toList());

                // Earlier groups' batches stay applied when a later one fails.
                if (!AutoMatchServiceHelper.executeBatchSql("cas_paybill", tUpdateSql, paramList)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * <p>更新付款单核销信息</p>
     *
     * @param tRecedBill          付款单
     * @param tAutoMatchInfoParam tAutoMatchInfo
     * @param receredway          receredway
     */
    @Override
    public void update(DynamicObject tRecedBill, AutoMatchInfoParam tAutoMatchInfoParam, String receredway, CommonParam tComParam) {
        // Amount matching must precede super.update, which then writes the bank-check entries and
        // acttradedate on the same bill.
        MatchAmountDealHelper.matchManyToOne(tRecedBill, AutoMatchServiceHelper.getBunessType(tAutoMatchInfoParam.getSourceEntity(), receredway), tAutoMatchInfoParam.getAmount(), tAutoMatchInfoParam.getRecedBillType(), receredway);
        super.update(tRecedBill, tAutoMatchInfoParam, receredway, tComParam);
    }

    /**
     * 冲正处理，暂未实现
     *
     * @param tAutoMatchInfoParamList
     */
    @Override
    public void cancel(List<AutoMatchInfoParam> tAutoMatchInfoParamList) {

    }

    private String getUpdateSql(TccLockEnum lock) {

        String updateSql;

        // Only TRY acquires; every other lock value takes the release branch.
        if (TccLockEnum.TRY == lock) {
            updateSql = "UPDATE T_CAS_PaymentBill_e set fversion=?,fispreflag='1' where fversion=' ' and fmatchflag in ('0','2') and fispreflag='0' and fid=?";
        } else {
            updateSql = "UPDATE T_CAS_PaymentBill_e set fversion=' ',fispreflag='0' where fversion=? and fispreflag='1' and fid=?";
        }

        return updateSql;
    }

    private Map<String, Map<String, String>> getBillFieldMap() {

        // putAll overwrites on equal keys, so if both calls return the same key, the bei_intelrec
        // entry wins.
        Map<String, Map<String, String>> result = new HashMap<>(3);

        result.putAll(AutoMatchServiceHelper.getFieldMap("bei_intelpay", "preamountpay", "ispreflagpay", "matchflag"));
        result.putAll(AutoMatchServiceHelper.getFieldMap("bei_intelrec", "preamountrec", "ispreflagrec", "matchflag"));

        return result;
    }

}
