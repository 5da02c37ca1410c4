/*
 * Fills in the end date of bank balance records after the upgrade SQL has run. The hook logs its
 * start, hands the work to a pool thread and returns at once. That thread finds each bank account
 * with balances that have a business date but no end date, and passes it to dealOneAccount. There,
 * every balance of the account is loaded and grouped by account and currency, and each record's
 * end date is set to the business date of the next newer record in its group.
 */
package kd.tmc.bei.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 余额结束日期历史数据升级，在建账脚本执行后异步计算各账户余额的结束日期。
 */
public class UpdateBalanceEndDateService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(UpdateBalanceEndDateService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog(UpdateBalanceEndDateService.class.getName());
        result.setLog(ResManager.loadKDString("开始执行余额结束日期历史数据升级", "UpdateBalanceEndDateService_0", "tmc-bei-mservice"));
        try {
            ThreadPools.executeOnceIncludeRequestContext(
                    "UpdateBalanceEndDateService",
                    () -> {
                        logger.info("UpdateBalanceEndDateService异步线程开始执行：starttime"+ System.currentTimeMillis());
                        // Only accounts with at least one balance lacking an end date are picked,
                        // and grouping by accountbank yields each such account once.
                        QFilter accountFilter = new QFilter("accountbank", ">", 0L);
                        accountFilter.and("currency", ">", 0L);
                        accountFilter.and("bizdate", "is not null", null);
                        accountFilter.and("enddate", "is null", null);
                        DataSet accountDs = QueryServiceHelper.queryDataSet("UpdateBalanceEndDateService.getAccontBank", "bei_bankbalance", "accountbank", accountFilter.toArray(), null)
                                .groupBy(new String[] { "accountbank" }).finish();
                        int i = 0;
                        try {
                            // Accounts are handled one by one on the worker thread, and the
                            // counter i reports how many were processed.
                            for (Row account : accountDs) {
                                Long accountId = account.getLong("accountbank");
                                this.dealOneAccount(accountId);
                                i++;
                            }
                        } finally {
                            accountDs.close();
                        }
                        logger.info("UpdateBalanceEndDateService.updateAccountSize:  "+i);
                        logger.info("UpdateBalanceEndDateService异步线程开始执行：endtime"+ System.currentTimeMillis());
                    }
            );
            // This end message is set once the task has been handed off, not when the worker
            // finishes; only a failure to schedule reaches the catch below.
            result.setLog(ResManager.loadKDString("结束执行余额结束日期历史数据升级", "UpdateBalanceEndDateService_1", "tmc-bei-mservice"));
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.info(e.getMessage());
            logger.info(result.getErrorInfo());
        }
        return result;
    }

    private void dealOneAccount(Long accountId) {
        long startTime = System.currentTimeMillis();
        logger.info("UpdateBalanceEndDateService.dealOneAccount begin accountId:"+accountId);
        List<DynamicObject> updateResult = new ArrayList<>(10);
        // Unlike the account query, this filter has no end date condition, so balances that
        // already have an end date are loaded and recomputed too.
        QFilter oneAccountFilter = new QFilter("accountbank", "=", accountId);
        oneAccountFilter.and("currency", ">", 0L);
        oneAccountFilter.and("bizdate", "is not null", null);
        DynamicObject[] oneAccountBalance = BusinessDataServiceHelper.load("bei_bankbalance", "id,accountbank,currency,bizdate,enddate", oneAccountFilter.toArray(), null);
        // 按照账户和币种分组，组内按业务日期排序
        Map<String, List<DynamicObject>> groupedAndSorted = Arrays.stream(oneAccountBalance)
                .collect(Collectors.groupingBy(balance -> (balance.getLong("accountbank_id") + "#" + balance.getLong("currency_id")),
                        Collectors.collectingAndThen(Collectors.toList(), list -> list.stream()
                                .sorted(Comparator.comparing(t -> t.getDate("bizdate")))
                                .collect(Collectors.toList()))));
        for(Map.Entry<String, List<DynamicObject>> accountCurrencySet : groupedAndSorted.entrySet()) {
            List<DynamicObject> accountCurrencyList = accountCurrencySet.getValue();
            // 已排序，逆序遍历
            Collections.reverse(accountCurrencyList);
            Date nextDate = null;
            for(int i = 0; i < accountCurrencyList.size(); i++) {
                DynamicObject balance = accountCurrencyList.get(i);
                // After the reversal, the newest record comes first and gets the far-future end
                // date. Each older record gets the business date of the record just before it in
                // the list, which is the next newer one. For example, business dates day 1, day 5
                // and day 9 become: day 9 open ended, day 5 ending on day 9, and day 1 ending on
                // day 5.
                if (i == 0) {
                    balance.set("enddate", DateUtils.stringToDate("9999-12-31", "yyyy-MM-dd"));
                } else {
                    balance.set("enddate", nextDate);
                }
                // nextDate is read after the set, so it carries this record's business date to the
                // next, older record.
                nextDate = balance.getDate("bizdate");
                updateResult.add(balance);
            }
        }
        // 保存
        SaveServiceHelper.save(updateResult.toArray(new DynamicObject[0]));
        // All groups of the account are saved together in one call; the log reports the rows saved
        // and the elapsed milliseconds.
        logger.info("UpdateBalanceEndDateService.dealOneAccount end accountId:  "+accountId+"updateRowSize:  "+updateResult.size()+"cost time:  "+ (System.currentTimeMillis() - startTime));
    }

}
