/*
 * Coordinates locking for automatic matching and match reversal of transaction details as the
 * three phases of a TCC distributed transaction. Try, confirm and cancel each rebuild a
 * CommonParam and an AutoMatchInfoParam list from the raw parameter, then read the DoExecute flag
 * to choose the matching branch or the reversal branch. Try takes a lock through the
 * IAutoMatchTccService with the TRY or REVERSE_TRY kind and the request's version. Confirm applies
 * the update or the undo and then releases with a CONFIRM kind, while cancel only releases with a
 * CANCEL kind.
 */
package kd.tmc.bei.service;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.bei.service.tcc.IAutoMatchTccService;
import kd.tmc.bei.service.tcc.TccLockEnum;
import kd.tmc.bei.service.tcc.TccServiceFactory;

/**
 * kd.tmc.bei.service.AutoMatchDetailTCCService
 * 自动匹配TCC服务
 */
public class AutoMatchDetailTCCService extends TCCAdapterService {
    private static final Log LOGGER = LogFactory.getLog(AutoMatchDetailTCCService.class);
    /**
     * Shared distributed cache region "autoMatchRegion"; none of the methods read or write it.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("autoMatchRegion");

    /**
     * TccService 实例
     */
    private IAutoMatchTccService autoMatchTccService;

    /**
     * Every instance binds to the IAutoMatchTccService that the factory returns for the key
     * bei_transdetail_cas, and all three phases go through this one object.
     */
    public AutoMatchDetailTCCService() {
        this.autoMatchTccService = TccServiceFactory.getMatchAutoBiz("bei_transdetail_cas");
    }

    /**
     * Try
     * @param param 参数
     * @throws Exception
     */
    @Override
    public void Try(Object param) throws Exception {

        CommonParam commonParam = AutoMatchServiceHelper.getCommonParam(param);
        List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(commonParam);
        String receivedWay = commonParam.getString("receredway");
        // Collects the distinct bill types of the batch so Try can tell whether any entry targets
        // bei_transdetail.
        Set<String> recedBillType = autoMatchInfoList.stream()
                .map(AutoMatchInfoParam::getRecedBillType)
                .collect(Collectors.toSet());
        // In single-match mode, a batch with no bei_transdetail entry returns without taking a
        // lock, so Try succeeds with nothing held.
        if (ReceredWayEnum.SINGLEMATCH.getValue().equals(receivedWay)
            && !recedBillType.contains("bei_transdetail")) {
            return;
        }
        // Boolean.parseBoolean gives true only for the text true, in any letter case; a missing or
        // any other value selects the reversal branch.
        boolean doExecute = Boolean.parseBoolean(commonParam.getString("DoExecute"));
        // true-自动匹配 false-匹配撤销
        if(doExecute) {
            // 锁定
            if (!autoMatchTccService.lockOrRelease(TccLockEnum.TRY, autoMatchInfoList, commonParam.getString("version"))) {
                // A false result from the lock call ends Try with a localized business exception
                // that asks the user to retry later.
                throw new KDBizException(ResManager.loadKDString(
                        "该批次交易明细已经在匹配业务单据中，请稍后重试。",
                        "AutoMatchService_0", "tmc-bei-mservice"));
            }
        } else {
            // 锁定
            if (!autoMatchTccService.lockOrRelease(TccLockEnum.REVERSE_TRY, autoMatchInfoList, commonParam.getString("version"))) {
                throw new KDBizException( ResManager.loadKDString(
                        "该批次交易明细已经在取消匹配业务单据中，请稍后重试。",
                        "AutoMatchService_2", "tmc-bei-mservice"));
            }
        }
    }

    /**
     * Confirm
     *
     * @param param      参数
     * @param lastReturn Try返回值
     * @return DtxResponse
     */
    @Override
    public DtxResponse confirm(Object param, Object lastReturn) throws Exception {

        // Unlike Try, confirm applies no single-match skip: it rebuilds the same inputs and runs
        // its branch for any batch.
        CommonParam commonParam = AutoMatchServiceHelper.getCommonParam(param);
        boolean doExecute = Boolean.parseBoolean(commonParam.getString("DoExecute"));
        List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(commonParam);
        // true-自动匹配 false-匹配撤销
        if(doExecute){
            String receredway = commonParam.getString("receredway");
            // The first two arguments are passed as null, so the receiving way and the whole
            // CommonParam carry the input for the update. The release below runs only after update
            // returns normally.
            autoMatchTccService.update(null,  null,  receredway, commonParam);
            // 释放锁
            autoMatchTccService.lockOrRelease(TccLockEnum.CONFIRM, autoMatchInfoList, commonParam.getString("version"));
        } else {
            // Reversal undoes the matches for the batch and then releases with REVERSE_CONFIRM.
            autoMatchTccService.cancel(autoMatchInfoList);
            // 释放锁
            autoMatchTccService.lockOrRelease(TccLockEnum.REVERSE_CONFIRM, autoMatchInfoList, commonParam.getString("version"));
        }
        // Every confirm returns null.
        return null;
    }

    /**
     * Cancel
     * @param param 参数
     * @throws Exception
     */
    @Override
    public void cancel(Object param) throws Exception {

        // Cancel does no business work: it only calls lockOrRelease with CANCEL or REVERSE_CANCEL,
        // chosen by the same DoExecute flag, and it ignores the boolean that call returns.
        CommonParam commonParam = AutoMatchServiceHelper.getCommonParam(param);
        boolean doExecute = Boolean.parseBoolean(commonParam.getString("DoExecute"));
        List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(commonParam);
        // true-自动匹配 false-匹配撤销
        if(doExecute){
            autoMatchTccService.lockOrRelease(TccLockEnum.CANCEL, autoMatchInfoList, commonParam.getString("version"));
        } else {
            autoMatchTccService.lockOrRelease(TccLockEnum.REVERSE_CANCEL, autoMatchInfoList, commonParam.getString("version"));
        }
    }
}
