/*
 * Locks and updates customer transaction receipt bills (ifm_transhandlebill) during matching.
 * lockOrRelease sets or clears a version and pre-match flag on bill headers in SQL. update writes
 * matched amounts, the bank-check flag and the later trade date onto a loaded bill, and cancel
 * makes no changes.
 */
package kd.tmc.bei.service.tcc.impl;

import java.util.Date;
import java.util.List;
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
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * description: TransHandleTccServiceImpl
 * 客户交易回单的TCC乐观锁实现
 */
public class TransHandleTccServiceImpl implements IAutoMatchTccService {

    private static final Log LOGGER = LogFactory.getLog(TransHandleTccServiceImpl.class);

    /**
     * 修改【客户交易回单】表头的版本号
     */
    @Override
    public boolean lockOrRelease(TccLockEnum lock, List<AutoMatchInfoParam> tAutoMatchInfoParamList, String version) {
        LOGGER.info("TransHandleTccServiceImpl,tAutoMatchInfoParamList:{},version:{}", tAutoMatchInfoParamList, version);
        //分录id为空的，都是表头加锁
        List<AutoMatchInfoParam> collectInHead = tAutoMatchInfoParamList.stream().filter(o -> EmptyUtil.isEmpty(o.getRecedBillEntryId())).collect(Collectors.toList());
        // Params that carry an entry id are skipped here; when every param has one, no SQL runs
        // and true is returned.
        if (!collectInHead.isEmpty()) {
            String tUpdateSql = getUpdateSql(lock);

            // Header ids come from recedBillId and are deduplicated; each row binds version first
            // and fid second.
            Set<Long> billIdSet = collectInHead.stream().map(AutoMatchInfoParam::getRecedBillId).collect(Collectors.toSet());
            List<Object[]> paramList = billIdSet.stream().map(id -> new Object[]{version, id}).collect(Collectors.toList());
            return AutoMatchServiceHelper.executeBatchSql("ifm_transhandlebill", tUpdateSql, paramList);
        }
        return true;
    }

    @Override
    public void update(DynamicObject tRecedBill, AutoMatchInfoParam tAutoMatchInfoParam, String receredway, CommonParam tComParam) {
        // 更新核销金额
        MatchAmountDealHelper.matchManyToOne(tRecedBill, AutoMatchServiceHelper.getBunessType(tAutoMatchInfoParam.getSourceEntity(), receredway)
                , tAutoMatchInfoParam.getAmount(), tAutoMatchInfoParam.getRecedBillType(), receredway);
        // 银行对账标志
        String bankcheckBill = tRecedBill.getString("beibankcheckflag");
        tRecedBill.set("beibankcheckflag", AutoMatchServiceHelper.getbankcheckBill(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag(), 1024));

        Date traceDate = tAutoMatchInfoParam.getBizDate();
        String fieldName = "acttradedate";
        // Only bills whose entity defines acttradedate are touched, and the later of the stored
        // date and the param's date is kept: a stored date after the param's stays, an earlier one
        // is replaced.
        if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> fieldName.equals(o.getName()))) {
            Date storedDate = tRecedBill.getDate(fieldName);
            // If the param's biz date is null the stored date stays (null when there is none).
            if (storedDate != null && (traceDate == null || storedDate.compareTo(traceDate) > 0)) {
                traceDate = storedDate;
            }
            tRecedBill.set(fieldName, traceDate);
        }
    }

    @Override
    public void cancel(List<AutoMatchInfoParam> tAutoMatchInfoParamList) {
    }

    /**
     * Only TRY gets the locking statement, which claims a header only when it is unversioned, not
     * pre-flagged and has fmatchflag 0 or 2. Every other lock value, including cancel and confirm,
     * releases headers that carry the given version.
     */
    private static String getUpdateSql(TccLockEnum lock) {
        String updateSql;
        if (TccLockEnum.TRY == lock) {
            updateSql = "UPDATE t_ifm_transhandle_e set fversion=?,fispreflag='1' where fversion= ' ' and fmatchflag in ('0','2') and fispreflag='0' and fid=?";
        } else {
            updateSql = "UPDATE t_ifm_transhandle_e set fversion=' ',fispreflag='0' where fversion=? and fispreflag='1' and fid=?";
        }
        return updateSql;
    }


}
