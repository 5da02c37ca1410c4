/*
 * Locks and updates foreign-exchange bills for auto matching, with separate lock flags for the
 * buy, sell and fee legs. lockOrRelease groups the params by non-blank trace type and builds one
 * UPDATE per group through getUpdateSql. Each UPDATE runs as a batch over distinct bill ids, with
 * the version as its first parameter. A TRY lock marks the leg only on rows whose fversion is
 * blank, whose preflag is 0 and whose match flag is 0 or 2. Any other lock value clears the leg
 * only where fversion equals the given version, so a release undoes only a lock taken with that
 * version. update delegates to two helpers, and cancel does nothing.
 */
package kd.tmc.bei.service.tcc.impl;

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
 * @Description: 外汇买卖实现类, Tcc事务服务
 */
public class ExchangeTccServiceImpl implements IAutoMatchTccService {

    private static final Log LOGGER = LogFactory.getLog(ExchangeTccServiceImpl.class);

    /**
     * Tcc事务 try，confirm，cancel锁处理
     *
     * @param lock                    锁类型
     * @param tAutoMatchInfoParamList
     * @return 是否成功 true/false
     */
    @Override
    public boolean lockOrRelease(TccLockEnum lock, List<AutoMatchInfoParam> tAutoMatchInfoParamList, String version) {

        LOGGER.info("ExchangeTccServiceImpl,tAutoMatchInfoParamList:{},version:{}", tAutoMatchInfoParamList, version);

        // 按交易类型分组，相同交易类型更新的锁字段一样
        Map<String, List<AutoMatchInfoParam>> collect = tAutoMatchInfoParamList.stream().filter(o -> o.getTraceType() != null && o.getTraceType().trim().length() > 0).collect(Collectors.groupingBy(AutoMatchInfoParam::getTraceType));

        boolean isSuccess = true;
        for (Map.Entry<String, List<AutoMatchInfoParam>> collectItem : collect.entrySet()) {

            // All params in a group share one trace type, so the first one decides the SQL; a
            // trace type other than buy, sell or fee yields null here.
            String tUpdateSql = this.getUpdateSql(collectItem.getValue().get(0), lock);

            // The set removes duplicate bill ids, so a bill matched several times on the same leg
            // gets one parameter row.
            Set<Long> billIdSet = collectItem.getValue().stream().map(AutoMatchInfoParam::getRecedBillId).collect(Collectors.toSet());

            // 构造sql参数
            List<Object[]> paramList = billIdSet.stream().map(id -> new Object[]{version, id}).collect(Collectors.toList());
            isSuccess = AutoMatchServiceHelper.executeBatchSql("cas_exchangebill", tUpdateSql, paramList);
            if (!isSuccess) {
                // Stops at the first failed batch; groups already updated are not reverted by this
                // method.
                break;
            }
        }

        return isSuccess;
    }

    /**
     * <p>更新外汇买卖单核销信息</p>
     *
     * @param tRecedBill          外汇买卖单
     * @param tAutoMatchInfoParam tAutoMatchInfo
     * @param receredway          receredway
     */
    @Override
    public void update(DynamicObject tRecedBill, AutoMatchInfoParam tAutoMatchInfoParam, String receredway, CommonParam tComParam) {
        // Amount matching runs first, then the helper writes the leg's bank-check flag and
        // business date onto the same bill.
        MatchAmountDealHelper.matchExchangeBill(tRecedBill, tAutoMatchInfoParam.getTraceType(), tAutoMatchInfoParam.getAmount(), receredway);
        AutoMatchServiceHelper.updataExchangeBill(tRecedBill, tAutoMatchInfoParam.getTraceType(), tAutoMatchInfoParam.getBankCheckFlag(), tAutoMatchInfoParam.getBizDate());
    }

    /**
     * 冲正处理，暂未实现
     *
     * @param tAutoMatchInfoParamList
     */
    @Override
    public void cancel(List<AutoMatchInfoParam> tAutoMatchInfoParamList) {

    }

    private String getUpdateSql(AutoMatchInfoParam autoMatchInfoParam, TccLockEnum lock) {

        String updateSql = null;

        // Only TRY acquires; every other lock value takes the release branch.
        if (TccLockEnum.TRY == lock) {
            if ("buy".equals(autoMatchInfoParam.getTraceType())) {
                updateSql = "UPDATE t_cas_exchangebill set fversion=?,fbuyispreflag='1' where fversion=' ' and fbuymatchflag in ('0','2') and fbuyispreflag='0' and fid=?";
            } else if ("sell".equals(autoMatchInfoParam.getTraceType())) {
                updateSql = "UPDATE t_cas_exchangebill set fversion=?,fsellispreflag='1' where fversion=' ' and fsellmatchflag in ('0','2') and fsellispreflag='0' and fid=?";
            } else if ("fee".equals(autoMatchInfoParam.getTraceType())) {
                updateSql = "UPDATE t_cas_exchangebill set fversion=?,ffeeispreflag='1' where fversion=' ' and ffeematchflag in ('0','2') and ffeeispreflag='0' and fid=?";
            }
        } else {
            if ("buy".equals(autoMatchInfoParam.getTraceType())) {
                updateSql = "UPDATE t_cas_exchangebill set fversion=' ',fbuyispreflag='0' where fversion=? and fbuyispreflag='1' and fid=?";
            } else if ("sell".equals(autoMatchInfoParam.getTraceType())) {
                updateSql = "UPDATE t_cas_exchangebill set fversion=' ',fsellispreflag='0' where fversion=? and fsellispreflag='1' and fid=?";
            } else if ("fee".equals(autoMatchInfoParam.getTraceType())) {
                updateSql = "UPDATE t_cas_exchangebill set fversion=' ',ffeeispreflag='0' where fversion=? and ffeeispreflag='1' and fid=?";
            }
        }

        return updateSql;
    }

}
