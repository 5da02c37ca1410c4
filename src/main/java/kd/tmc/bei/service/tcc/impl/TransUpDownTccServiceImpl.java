/*
 * Claims, applies and releases auto-match work on transfer-up or transfer-down bills, with the key
 * choosing the table family. lockOrRelease runs one batch UPDATE per call: it stamps a version and
 * a pre-match flag on the target rows to claim them, or clears both to release them. update then
 * writes the matched amount, the bank check flag and either the trade date or the entry match
 * result onto the loaded bill. This happens at bill level when the entry id is 0 and on a single
 * entry otherwise. cancel does nothing, and getUpdateSql builds the statement that lockOrRelease
 * runs.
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

public class TransUpDownTccServiceImpl implements IAutoMatchTccService {
    private final static Log LOGGER = LogFactory.getLog(TransUpDownTccServiceImpl.class);
    /**
     * The key is compared with "fca_transupbill" to pick the table, and it is also passed to
     * executeBatchSql.
     */
    private final String key;

    public TransUpDownTccServiceImpl(String key) {
        this.key = key;
    }

    /**
     * 加锁/解锁
     *
     * @param lock                    TCC事务操作类
     * @param tAutoMatchInfoParamList 待锁定/解锁的参数对象集合
     * @param version                 版本号
     * @return boolean
     */
    @Override
    public boolean lockOrRelease(TccLockEnum lock, List<AutoMatchInfoParam> tAutoMatchInfoParamList, String version) {
        LOGGER.info("TransUpDownTccServiceImpl,key:{},tAutoMatchInfoParamList:{},version:{}", key, tAutoMatchInfoParamList, version);

        // Entry-level params are handled first, and when any exist the method returns here, so
        // head-level params in the same list are not processed in that call.
        List<AutoMatchInfoParam> collectInEntry = tAutoMatchInfoParamList.stream().filter(o -> EmptyUtil.isNoEmpty(o.getRecedBillEntryId())).collect(Collectors.toList());
        if (!collectInEntry.isEmpty()) {
            // The statement is built from the first element only, which is enough because every
            // element here has an entry id and so gets the same entry-table SQL.
            String tUpdateSql = getUpdateSql(collectInEntry.get(0), lock);
            // Collecting to a Set drops repeated entry ids, so each row gets one parameter pair.
            Set<Long> billIdSet = collectInEntry.stream().map(AutoMatchInfoParam::getRecedBillEntryId).collect(Collectors.toSet());

            // The pair order is version, then id, matching the two placeholders in every statement
            // from getUpdateSql.
            List<Object[]> paramList = billIdSet.stream().map(id -> new Object[]{version, id}).collect(Collectors.toList());
            return AutoMatchServiceHelper.executeBatchSql(key, tUpdateSql, paramList);
        }

        List<AutoMatchInfoParam> collectInHead = tAutoMatchInfoParamList.stream().filter(o -> EmptyUtil.isEmpty(o.getRecedBillEntryId())).collect(Collectors.toList());
        if (!collectInHead.isEmpty()) {
            String tUpdateSql = getUpdateSql(collectInHead.get(0), lock);
            // Head-level rows are keyed by the bill id instead of the entry id.
            Set<Long> billIdSet = collectInHead.stream().map(AutoMatchInfoParam::getRecedBillId).collect(Collectors.toSet());
            List<Object[]> paramList = billIdSet.stream().map(id -> new Object[]{version, id}).collect(Collectors.toList());
            return AutoMatchServiceHelper.executeBatchSql(key, tUpdateSql, paramList);
        }
        // When there is nothing to update, for example an empty list, the result is true.
        return true;
    }

    /**
     * 执行核销业务
     *
     * @param tRecedBill          ：被核销单据
     * @param tAutoMatchInfoParam ：自动核销AutoMatchInfoParam参数类
     * @param receredway          ：核销方式
     */
    @Override
    public void update(DynamicObject tRecedBill, AutoMatchInfoParam tAutoMatchInfoParam, String receredway, CommonParam tComParam) {
        // An entry id of 0 selects bill-level matching, and the helper receives 0 as its entry
        // argument.
        if (tAutoMatchInfoParam.getRecedBillEntryId() == 0) {
            //如果是单据级核销 使用一单多核方式核销
            MatchAmountDealHelper.matchManyToOne(tRecedBill, tAutoMatchInfoParam.getRecedBillType(), tAutoMatchInfoParam.getAmount(), 0, receredway);

            //银行勾兑标志
            if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> "bankcheckflag_tag".equals(o.getName()))) {
                // When the tag field exists, the same stored tag value feeds two calls: one with 0
                // writes the tag and one with 255 writes the flag. Without the tag field, only the
                // flag is rewritten from its own value.
                String bankcheckBill = tRecedBill.getString("bankcheckflag_tag");
                tRecedBill.set("bankcheckflag_tag", AutoMatchServiceHelper.getbankcheckBill(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag(), 0));
                tRecedBill.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag(), 255));
            } else if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> "bankcheckflag".equals(o.getName()))) {
                String bankcheckBill = tRecedBill.getString("bankcheckflag");
                tRecedBill.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag(), 255));
            }

            //交易日期
            Date traceDate = tAutoMatchInfoParam.getBizDate();
            String fieldName = "acttradedate";
            if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> fieldName.equals(o.getName()))) {
                Date storedDate = tRecedBill.getDate(fieldName);
                // The later of the stored and param dates is kept. A stored date replaces a null
                // param date, and if both dates are null the field is set to null.
                if (storedDate != null && (traceDate == null || storedDate.compareTo(traceDate) > 0)) {
                    traceDate = storedDate;
                }
                tRecedBill.set(fieldName, traceDate);
            }
        } else {
            //如果是分录级核销 使用一单多核方式核销
            DynamicObject tRecedBillEntry = tRecedBill.getDynamicObjectCollection("entrys").stream().
                    filter(item -> item.getLong("id") == tAutoMatchInfoParam.getRecedBillEntryId()).findFirst().orElse(null);
            // A missing entry id is logged and the call returns without changing the bill or
            // throwing an exception.
            if (tRecedBillEntry == null) {
                LOGGER.error("单据编号：" + tRecedBill.getString("billno") + "，不存在ID为“" + tAutoMatchInfoParam.getRecedBillEntryId() + "”的分录，该数据将会被舍弃！");
                return;
            }
            // Passing the real entry id makes the amount helper work on that entry rather than on
            // the whole bill.
            MatchAmountDealHelper.matchManyToOne(tRecedBill, tAutoMatchInfoParam.getRecedBillType(), tAutoMatchInfoParam.getAmount(), tAutoMatchInfoParam.getRecedBillEntryId(), receredway);

            //银行勾兑标志
            String bankcheckflag = "bankcheckflag";
            // The entry flag is rebuilt from its current value with 50 as the third argument,
            // unlike the 0 and 255 used at bill level.
            tRecedBillEntry.set(bankcheckflag, AutoMatchServiceHelper.getbankcheckBill(tRecedBillEntry.getString(bankcheckflag), tAutoMatchInfoParam.getBankCheckFlag(), 50));

            //匹配结果
            tRecedBillEntry.set("matchresult", "1");
        }
    }

    /**
     * 取消核销
     *
     * @param tAutoMatchInfoParamList ： Bei侧核销取消参数对象集合
     */
    @Override
    public void cancel(List<AutoMatchInfoParam> tAutoMatchInfoParamList) {
        //无需处理
    }


    /**
     * 获取更新SQL语句
     *
     * @param autoMatchInfoParam 自动匹配对象
     * @param lock               锁标识
     * @return 更新语句
     */
    private String getUpdateSql(AutoMatchInfoParam autoMatchInfoParam, TccLockEnum lock) {
        String tableName;
        // Any key other than "fca_transupbill" falls through to the transfer-down table.
        if ("fca_transupbill".equals(key)) {
            tableName = "t_fca_transupbill";
        } else {
            tableName = "t_fca_transdownbill";
        }
        String updateSql;
        // Any lock value other than TRY produces release SQL.
        if (TccLockEnum.TRY == lock) {
            if (EmptyUtil.isNoEmpty(autoMatchInfoParam.getRecedBillEntryId())) {
                // Claiming succeeds only on a free row, meaning a blank version, a match flag of
                // '0' or '2' and a pre-flag of '0'. A row already claimed by another version
                // matches zero rows.
                updateSql = "UPDATE " + tableName + "_entry set fversion=?,fentryispreflag='1' where fversion=' ' and fentrymatchflag in ('0','2') and fentryispreflag='0' and fentryid=?";
            } else {
                updateSql = "UPDATE " + tableName + " set fversion=?,fispreflag='1' where fversion=' ' and fmatchflag in ('0','2') and fispreflag='0' and fid=?";
            }
        } else {
            if (EmptyUtil.isNoEmpty(autoMatchInfoParam.getRecedBillEntryId())) {
                // Release requires the stored version to equal the given one, so a call cannot
                // clear rows claimed under a different version.
                updateSql = "UPDATE " + tableName + "_entry set fversion=' ',fentryispreflag='0' where fversion=? and fentryispreflag='1' and fentryid=?";
            } else {
                updateSql = "UPDATE " + tableName + " set fversion=' ',fispreflag='0' where fversion=? and fispreflag='1' and fid=?";
            }
        }
        return updateSql;
    }

}
