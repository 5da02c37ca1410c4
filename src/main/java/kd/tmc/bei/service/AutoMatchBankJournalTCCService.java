/*
 * Marks bank journals as bank-matched or unmatched against the source bills named by auto-match
 * entries, as the confirm step of a TCC transaction. confirm keeps only entries with a source bill
 * id, then uses the DoExecute flag to run either updateBankJournals or cancelBankJournals. Both
 * paths load the journals whose sourcebillid is one of those bills and group them per bill.
 * Exchange-bill journals are matched per trace type by updateExchangeBillBankJournal; the others
 * get the entries' merged flags written into their own flag fields. Both paths then pass through
 * dealVouchersBankJournal to reach journals sourced from the vouchers that ai_daptracker links to
 * the same bills, and setBankCheckFlagEntity keeps each journal's bankcheckentity rows in step
 * with the flags.
 */
package kd.tmc.bei.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 日记账异步更新核销状态
 */
public class AutoMatchBankJournalTCCService extends TCCAdapterService {
    private static final Log LOGGER = LogFactory.getLog(AutoMatchBankJournalTCCService.class);
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("autoMatchRegion");

    //兑换单交易类型 -> 兑换单核销标识字段
    private static final Map<String, String> TRACETYPEMAP = new HashMap<String, String>(4) {
        private static final long serialVersionUID = 1L;

        {
            // The keys are the only trace types updateExchangeBillBankJournal acts on. Each value
            // names the exchange-bill field whose flag is copied onto a matching journal; for
            // example, trace type fee reads feebankcheckflag.
            put("buy", "buybankcheckflag");
            put("sell", "sellingbankcheckflag");
            put("fee", "feebankcheckflag");
        }
    };

    /**
     * The try phase reserves nothing; journals change only when confirm runs.
     */
    public void Try(Object param) throws Exception {
    }

    @Override
    public DtxResponse confirm(Object param, Object lastReturn) throws Exception {
        // Unpacks the transaction parameter into match entries. Each entry carries the source bill
        // type and id, a trace type, a bank check flag and a biz date, and the methods below read
        // all of these.
        CommonParam commonParam = AutoMatchServiceHelper.getCommonParam(param);
        List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(commonParam);
        //只处理有挂账单据的记录
        autoMatchInfoList = autoMatchInfoList.stream().filter(o -> o.getRecedBillId() != 0L).collect(Collectors.toList());
        // DoExecute is parsed as text. Only "true", in any letter case, selects the update path;
        // null or any other text parses to false and runs the cancel path.
        boolean doExecute = Boolean.parseBoolean(commonParam.getString("DoExecute"));
        if (doExecute) {
            updateBankJournals(autoMatchInfoList);
        } else {
            cancelBankJournals(autoMatchInfoList);
        }
        return null;
    }

    @Override
    public void cancel(Object param) throws Exception {
    }

    /**
     * Marks journals as matched. Source bills are loaded once per entity, and the journals
     * pointing at them are grouped per bill. Exchange-bill journals are matched by trace type, and
     * the rest take the merged flags. Voucher journals are handled next, and then every bill
     * journal loaded here is saved in one call.
     */
    public void updateBankJournals(List<AutoMatchInfoParam> tAutoMatchInfoParamList) {

        Map<String, List<Long>> tRecedBillsIdMap = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType,
                        Collectors.mapping(AutoMatchInfoParam::getRecedBillId, Collectors.toList())));

        //分组加载挂账单据,<单据类型,<单据id,单据>>
        Map<String, Map<Long, DynamicObject>> tRecedBillsMap = new HashMap<>(tRecedBillsIdMap.size());
        Map<String, Set<Long>> billIdsByType = new HashMap<>(16);
        for (Entry<String, List<Long>> tRecedBillsEntry : tRecedBillsIdMap.entrySet()) {
            // Types that the helper maps to the same entity share one id set. Each entity is
            // therefore loaded once, and a bill named by several entries is loaded only once.
            String key = AutoMatchServiceHelper.getRecedBillType(tRecedBillsEntry.getKey());
            Set<Long> billIds = billIdsByType.computeIfAbsent(key, k -> new HashSet<>(16));
            billIds.addAll(tRecedBillsEntry.getValue());
        }
        for (Entry<String, Set<Long>> billIdsEntry : billIdsByType.entrySet()) {
            // The result is keyed by entity name. Only the cas_exchangebill entry is read below,
            // where journals are compared with the bill's accounts, currencies and amounts.
            DynamicObject[] tRecedBills = BusinessDataServiceHelper.
                    load(billIdsEntry.getValue().toArray(), EntityMetadataCache.getDataEntityType(billIdsEntry.getKey()));
            tRecedBillsMap.put(billIdsEntry.getKey(),
                    Arrays.stream(tRecedBills).collect(Collectors.toMap(k -> k.getLong("id"), v -> v)));
        }
        //<单据id,单据>
        Map<Long, DynamicObject> tExchangeBillFromDbMap = tRecedBillsMap.get("cas_exchangebill");

        // Entries are grouped by source bill id. The key set selects the journals, so every
        // journal group finds its own entries here by its sourcebillid.
        Map<Long, List<AutoMatchInfoParam>> collect = tAutoMatchInfoParamList.stream().
                collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillId));

        QFilter billnoQfilter = new QFilter("sourcebillid", "in", collect.keySet());
        DynamicObject[] bankjournals = BusinessDataServiceHelper.load("cas_bankjournal",
                "id,bankcheckentity.ebankcheckflag,bankcheckflag,bankcheckflag_tag,batchno,accountbank," +
                        "currency,debitamount,creditamount,sourcebillid,tracedate",
                billnoQfilter.toArray());
        // Journals are grouped by source bill, so all journals of one bill receive the same merged
        // flags and date.
        Map<Long, List<DynamicObject>> tSourceBillIdsMap = Arrays.stream(bankjournals).
                collect(Collectors.groupingBy(k -> k.getLong("sourcebillid")));
        for (Entry<Long, List<DynamicObject>> tSourceBillIdsEntry : tSourceBillIdsMap.entrySet()) {
            List<AutoMatchInfoParam> sourcebillids = collect.get(tSourceBillIdsEntry.getKey());
            //兑换单按交易类型分组
            Map<String, List<AutoMatchInfoParam>> tExchangeBillsMap = sourcebillids.stream()
                    .filter(o -> "cas_exchangebill".equals(o.getRecedBillType()))
                    .collect(Collectors.groupingBy(AutoMatchInfoParam::getTraceType));
            // Each trace type is handled on its own. Its entries' distinct non-empty flags are
            // joined with commas; for example, flags A, B, A and an empty one give "A,B".
            for (Map.Entry<String, List<AutoMatchInfoParam>> tExchangeBillsEntry : tExchangeBillsMap.entrySet()) {
                String tBankCheckFlag = tExchangeBillsEntry.getValue().stream().
                        map(AutoMatchInfoParam::getBankCheckFlag).filter(EmptyUtil::isNoEmpty).distinct()
                        .reduce((a, b) -> String.join(",", a, b)).orElse("");
                // The reduce keeps the later of each pair, which makes the result the latest date:
                // dates d1 < d2 give d2, and with no biz date at all the result is null.
                Date traceDate = tExchangeBillsEntry.getValue().stream()
                        .map(AutoMatchInfoParam::getBizDate).filter(EmptyUtil::isNoEmpty)
                        .reduce((a, b) -> a.compareTo(b) > 0 ? a : b).orElse(null);
                DynamicObject exchangeBill = tExchangeBillFromDbMap.get(tSourceBillIdsEntry.getKey());
                // The bill is updated before its journals, so that updateExchangeBillBankJournal
                // copies the flag field as this helper left it.
                AutoMatchServiceHelper.updataExchangeBill(exchangeBill, tExchangeBillsEntry.getKey(), tBankCheckFlag, traceDate);
                updateExchangeBillBankJournal(tSourceBillIdsEntry.getValue(), exchangeBill, tExchangeBillsEntry.getKey(), true, tBankCheckFlag);
            }
            //批量核销标识
            if (tExchangeBillsMap.size() < 1) {
                String tBankCheckFlag = sourcebillids.stream()
                        .filter(o -> !"cas_exchangebill".equals(o.getRecedBillType()))
                        .map(AutoMatchInfoParam::getBankCheckFlag).filter(EmptyUtil::isNoEmpty).
                        distinct().reduce((a, b) -> String.join(",", a, b)).orElse("");
                Date traceDate = sourcebillids.stream()
                        .filter(o -> !"cas_exchangebill".equals(o.getRecedBillType()))
                        .map(AutoMatchInfoParam::getBizDate)
                        .filter(EmptyUtil::isNoEmpty)
                        .reduce((a, b) -> a.compareTo(b) > 0 ? a : b).orElse(null);
                tSourceBillIdsEntry.getValue().forEach(tSourceBillIdEntry -> {
                    // The tag is written first. The bankcheckflag and batchNo calls read the tag
                    // back, so both are built from the merged value rather than the stored one.
                    // The three calls differ only in their third argument.
                    tSourceBillIdEntry.set("bankcheckflag_tag", AutoMatchServiceHelper.getbankcheckBill(tSourceBillIdEntry.getString("bankcheckflag_tag"),
                            tBankCheckFlag, 0));

                    tSourceBillIdEntry.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(tSourceBillIdEntry.getString("bankcheckflag_tag"),
                            tBankCheckFlag, 255));
                    tSourceBillIdEntry.set("batchNo", AutoMatchServiceHelper.getbankcheckBill(tSourceBillIdEntry.getString("bankcheckflag_tag"),
                            tBankCheckFlag, 1024));
                    setBankCheckFlagEntity(tSourceBillIdEntry, tBankCheckFlag, true);
                    Date storedDate = tSourceBillIdEntry.getDate("tracedate");
                    // The later of the stored trace date and the new one is kept; with no new date
                    // the stored one stays.
                    tSourceBillIdEntry.set("tracedate", storedDate != null && (traceDate == null || storedDate.compareTo(traceDate) > 0) ? storedDate : traceDate);
                });
            }
        }
        // Voucher journals are changed and saved inside this call, before the bill journals loaded
        // above are saved.
        dealVouchersBankJournal(tAutoMatchInfoParamList, collect, true);
        // Every loaded journal is saved, including ones no branch changed, such as exchange
        // journals whose account, currency or amount did not match.
        SaveServiceHelper.save(tSourceBillIdsMap.values().stream().flatMap(Collection::stream)
                .toArray(DynamicObject[]::new));

    }

    /**
     * 取消日记账核销标识
     *
     * @param tAutoMatchInfoParamList
     */
    public void cancelBankJournals(List<AutoMatchInfoParam> tAutoMatchInfoParamList) {

        //加载兑换单
        Object[] tExchangeBillIds = tAutoMatchInfoParamList.stream()
                .filter(o -> "cas_exchangebill".equals(o.getRecedBillType()))
                .map(AutoMatchInfoParam::getRecedBillId).distinct().toArray();
        // Exchange bills are loaded by id directly as cas_exchangebill, without the helper's type
        // mapping used on the update path. With no exchange entry, no load runs and the map stays
        // empty.
        Map<Long, DynamicObject> tExchangeBillFromDbMap = new HashMap<>(tExchangeBillIds.length);
        if (tExchangeBillIds.length > 0) {
            DynamicObject[] tExchangeBills = BusinessDataServiceHelper.load(tExchangeBillIds,
                    EntityMetadataCache.getDataEntityType("cas_exchangebill"));
            tExchangeBillFromDbMap.putAll(Arrays.stream(tExchangeBills)
                    .collect(Collectors.toMap(k -> k.getLong("id"), v -> v)));
        }
        // Entries with a null or zero source bill id are dropped here, so the grouping never holds
        // a null key.
        Map<Long, List<AutoMatchInfoParam>> collect = tAutoMatchInfoParamList.stream().
                filter(a->null!=a.getRecedBillId()&&a.getRecedBillId().longValue()!=0L)
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillId));

        // With no source bill at all, nothing is loaded or saved, not even voucher journals.
        if(collect.isEmpty()){
            return;
        }else {
            QFilter billnoQfilter = new QFilter("sourcebillid", "in", collect.keySet());
            DynamicObject[] bankjournals = BusinessDataServiceHelper.load("cas_bankjournal",
                    "id,sourcebilltype,bankcheckentity.ebankcheckflag,bankcheckflag,bankcheckflag_tag,batchno,accountbank,currency," +
                            "debitamount,creditamount,sourcebillid,tracedate",
                    billnoQfilter.toArray());
            Map<Long, List<DynamicObject>> tSourceBillIdsMap = Arrays.stream(bankjournals).
                    collect(Collectors.groupingBy(k -> k.getLong("sourcebillid")));
            for (Entry<Long, List<DynamicObject>> tSourceBillIdsEntry : tSourceBillIdsMap.entrySet()) {
                List<AutoMatchInfoParam> sourcebillids = collect.get(tSourceBillIdsEntry.getKey());
                List<DynamicObject> billBankJournal = tSourceBillIdsEntry.getValue();
                //兑换单按交易类型分组
                Map<String, List<AutoMatchInfoParam>> tExchangeBillsMap = sourcebillids.stream()
                        .filter(o -> "cas_exchangebill".equals(o.getRecedBillType()))
                        .collect(Collectors.groupingBy(AutoMatchInfoParam::getTraceType));
                // As on the update path, each bill takes either the exchange branch or the plain
                // branch, never both.
                if (tExchangeBillsMap.size() > 0) {
                    //处理兑换单日记账
                    for (Map.Entry<String, List<AutoMatchInfoParam>> tExchangeBillsEntry : tExchangeBillsMap.entrySet()) {
                        String tBankCheckFlag = tExchangeBillsEntry.getValue().stream().
                                map(AutoMatchInfoParam::getBankCheckFlag).filter(EmptyUtil::isNoEmpty)
                                .distinct().reduce((a, b) -> String.join(",", a, b)).orElse("");
                        Date traceDate = tExchangeBillsEntry.getValue().stream()
                                .map(AutoMatchInfoParam::getBizDate).filter(EmptyUtil::isNoEmpty)
                                .reduce((a, b) -> a.compareTo(b) > 0 ? a : b).orElse(null);
                        // The bill is looked up by the journals' source bill id. If it was not
                        // loaded, the helper receives null and updateExchangeBillBankJournal
                        // returns at once.
                        DynamicObject exchangeBill = tExchangeBillFromDbMap.get(tSourceBillIdsEntry.getKey());
                        //更新兑换单
                        AutoMatchServiceHelper.cancelExchangeBill(exchangeBill, tExchangeBillsEntry.getKey(), tBankCheckFlag, traceDate);
                        LOGGER.info("updateBankJournals cas_exchangebill:{}", tBankCheckFlag);
                        //更新兑换单日记账
                        updateExchangeBillBankJournal(billBankJournal, exchangeBill, tExchangeBillsEntry.getKey(), false, tBankCheckFlag);
                    }
                } else {
                    //处理非兑换单核销
                    String tBankCheckFlag = sourcebillids.stream()
                            .filter(o -> !"cas_exchangebill".equals(o.getRecedBillType()))
                            .map(AutoMatchInfoParam::getBankCheckFlag).filter(EmptyUtil::isNoEmpty)
                            .distinct().reduce((a, b) -> String.join(",", a, b)).orElse("");
                    // distinct does not change the result, because the reduce keeps the latest
                    // date in any case.
                    Date traceDate = sourcebillids.stream()
                            .filter(o -> !"cas_exchangebill".equals(o.getRecedBillType()))
                            .map(AutoMatchInfoParam::getBizDate)
                            .filter(EmptyUtil::isNoEmpty)
                            .distinct()
                            .reduce((a, b) -> a.compareTo(b) > 0 ? a : b).orElse(null);
                    billBankJournal.forEach(tSourceBillIdEntry -> {
                        // dealBankcheckflag receives the stored tag and the flags being cancelled,
                        // and getbankcheckBill, given an empty second argument, rebuilds the tag
                        // from that result. The bankcheckflag call reads the tag just written, so
                        // dealBankcheckflag runs a second time, on the reduced tag.
                        tSourceBillIdEntry.set("bankcheckflag_tag", AutoMatchServiceHelper.getbankcheckBill(AutoMatchServiceHelper.dealBankcheckflag(tSourceBillIdEntry.getString("bankcheckflag_tag"),
                                tBankCheckFlag), "", 0));
                        tSourceBillIdEntry.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(AutoMatchServiceHelper.dealBankcheckflag(tSourceBillIdEntry.getString("bankcheckflag_tag"),
                                tBankCheckFlag), "", 255));
                        setBankCheckFlagEntity(tSourceBillIdEntry, tBankCheckFlag, false);
                        // Unlike the update path, the stored trace date is replaced outright. It
                        // becomes null when no entry has a biz date.
                        tSourceBillIdEntry.set("tracedate", traceDate);
                    });
                }
            }
            // Voucher journals are reset and saved inside this call; the bill journals are saved
            // after it returns.
            dealVouchersBankJournal(tAutoMatchInfoParamList, collect, false);
            SaveServiceHelper.save(tSourceBillIdsMap.values().stream().flatMap(Collection::stream)
                    .toArray(DynamicObject[]::new));
        }

    }

    /**
     * 处理凭证日记账
     *
     * @param tAutoMatchInfoParamList
     * @param collect
     * @param option                  true 更新核销标识，false 取消核销标识
     */
    private void dealVouchersBankJournal(List<AutoMatchInfoParam> tAutoMatchInfoParamList,
                                         Map<Long, List<AutoMatchInfoParam>> collect, boolean option) {
        // Grouping by type and then flattening again yields every entry's source bill id,
        // duplicates included.
        Map<String, List<Long>> tRecedBillsIdMap = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType,
                        Collectors.mapping(AutoMatchInfoParam::getRecedBillId, Collectors.toList())));
        List<Long> idList = new ArrayList<>(2);
        for (Entry<String, List<Long>> tRecedBills : tRecedBillsIdMap.entrySet()) {
            idList.addAll(tRecedBills.getValue());
        }
        LOGGER.info("dealVouchersBankJournal idList:{}", idList);
        // ai_daptracker rows link a source bill id to voucher ids. A bill with no such row leads
        // to no voucher journal changes.
        if (!idList.isEmpty()) {
            //查询单据凭证
            DynamicObjectCollection vouchersDap = QueryServiceHelper.
                    query("ai_daptracker", "sourcebillid,voucherid,billtype",
                            new QFilter("sourcebillid", "in", idList).toArray());
            if (!vouchersDap.isEmpty()) {
                //<单据id,凭证id>
                Map<Long, Set<Long>> voucheridMap = vouchersDap.stream().collect(
                        Collectors.groupingBy(k -> k.getLong("sourcebillid"),
                                Collectors.mapping(v -> v.getLong("voucherid"), Collectors.toSet())));
                List<Long> voucheridList = voucheridMap.values().stream().
                        flatMap(Collection::stream).collect(Collectors.toList());

                // Only journals whose source is one of these gl_voucher records are loaded.
                QFilter qFilter = new QFilter("sourcebilltype", "=", "gl_voucher");
                qFilter.and(new QFilter("sourcebillid", "in", voucheridList));
                DynamicObject[] journals = BusinessDataServiceHelper.load("cas_bankjournal",
                        "source,sourcebillid,bankcheckentity.ebankcheckflag,sourcebilltype,bankcheckflag,bankcheckflag_tag,batchNo",
                        qFilter.toArray());

                if (journals != null && journals.length > 0) {
                    //<单据id,核销标识>
                    Map<Long, String> tBankCheckFlagMap = collect.entrySet().stream()
                            .filter(o -> idList.contains(o.getKey()))
                            .collect(Collectors.toMap(Entry::getKey, v -> v.getValue().stream()
                                    .map(AutoMatchInfoParam::getBankCheckFlag).filter(StringUtils::isNotEmpty)
                                    .distinct().reduce((a, b) -> String.join(",", a, b)).orElse("")));
                    // A journal whose voucher is linked to several bills is processed once per
                    // bill. It picks up each bill's flags in turn before the single save below.
                    voucheridMap.forEach((key, value) -> {
                        String bankcheckflagTag = tBankCheckFlagMap.get(key);
                        Arrays.stream(journals).filter(o -> value.contains(o.getLong("sourcebillid"))).forEach(journal -> {
                            LOGGER.info("dealVouchersBankJournal option:{},bankcheckflagTag:{}", option, bankcheckflagTag);
                            LOGGER.info("dealVouchersBankJournal journal:{}", journal);
                            // On update the tag is merged first and the other two fields are
                            // rebuilt from it, as for bill journals. On cancel the reduced tag is
                            // written first as well, and bankcheckflag reads it back.
                            if (option) {
                                journal.set("bankcheckflag_tag", AutoMatchServiceHelper.getbankcheckBill(journal.getString("bankcheckflag_tag"),
                                        bankcheckflagTag, 0));

                                journal.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(journal.getString("bankcheckflag_tag"),
                                        bankcheckflagTag, 255));
                                journal.set("batchNo", AutoMatchServiceHelper.getbankcheckBill(journal.getString("bankcheckflag_tag"),
                                        bankcheckflagTag, 1024));
                            } else {
                                journal.set("bankcheckflag_tag", AutoMatchServiceHelper.getbankcheckBill(AutoMatchServiceHelper.dealBankcheckflag(journal.getString("bankcheckflag_tag"),
                                        bankcheckflagTag), "", 0));
                                journal.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(AutoMatchServiceHelper.dealBankcheckflag(journal.getString("bankcheckflag_tag"),
                                        bankcheckflagTag), "", 255));
                                // On cancel batchNo is rebuilt from the already reduced tag.
                                journal.set("batchNo", AutoMatchServiceHelper.getbankcheckBill(journal.getString("bankcheckflag_tag"),
                                        "", 1024));
                            }
                            // Rows follow the same flag string as the tag: added on update,
                            // removed on cancel.
                            setBankCheckFlagEntity(journal, bankcheckflagTag, option);

                        });
                    });
                    // Voucher journals are saved here, separately from the bill journals that the
                    // caller saves.
                    SaveServiceHelper.save(journals);
                }
            }
        }
    }

    /**
     * 更新兑换单日记账核销标识
     *
     * @param bankjournals
     * @param exchangeBill
     * @param traceType
     * @param option
     */
    private void updateExchangeBillBankJournal(List<DynamicObject> bankjournals, DynamicObject exchangeBill, String traceType, boolean option, String tBankCheckFlag) {
        // Trace types outside the three map keys, or a bill that was not loaded, leave every
        // journal unchanged.
        if (!TRACETYPEMAP.containsKey(traceType) || exchangeBill == null) {
            return;
        }
        // Every journal of the bill is checked, and only journals whose account, currency and
        // amount equal the trace type's side of the bill are flagged.
        for (DynamicObject bankjournal : bankjournals) {
            //日记账与兑换单的账户、币种、金额都相等才更新银行核销标识
            Long accountbank = (Long) bankjournal.getDynamicObject("accountbank").getPkValue();
            Long currency = (Long) bankjournal.getDynamicObject("currency").getPkValue();
            // Sell and fee compare the credit amount; buy replaces it with the debit amount before
            // comparing.
            BigDecimal journalAmount = bankjournal.getBigDecimal("creditamount");
            LOGGER.info("updateBankJournals cas_exchangebill tracetype:{}", traceType);
            if ("sell".equals(traceType)) {
                DynamicObject sellingaccount = exchangeBill.getDynamicObject("sellingaccount");
                DynamicObject sellingcurrency = exchangeBill.getDynamicObject("sellingcurrency");
                BigDecimal sellamount = exchangeBill.getBigDecimal("sellamount");
                // Sell matches the journal credit amount against the sold amount; unlike fee and
                // buy, journalAmount itself is not checked for empty and a null value throws at
                // compareTo.
                if (EmptyUtil.isNoEmpty(sellingaccount) && EmptyUtil.isNoEmpty(sellingcurrency) &&
                        EmptyUtil.isNoEmpty(sellamount)) {
                    // BigDecimal.compareTo ignores scale, so 100.00 on the bill matches 100.0 on
                    // the journal. Account and currency are compared as primary key values.
                    boolean isCheck = accountbank.compareTo((Long) sellingaccount.getPkValue()) == 0 &&
                            currency.compareTo((Long) sellingcurrency.getPkValue()) == 0
                            && journalAmount.compareTo(sellamount) == 0;

                    if (isCheck) {
                        // bankcheckflag is built by the helper from the bill's flag field, with an
                        // empty second argument, while the tag keeps that field's raw value. The
                        // trace date becomes the bill's actual trade date.
                        bankjournal.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(exchangeBill.getString(TRACETYPEMAP.get(traceType)), "", 255));
                        //保存核销标识
                        bankjournal.set("bankcheckflag_tag", exchangeBill.getString(TRACETYPEMAP.get(traceType)));
                        bankjournal.set("tracedate", exchangeBill.getDate("acttradedate"));
                        LOGGER.info("updateBankJournals cas_exchangebill bankjournal:{}", bankjournal);
                        LOGGER.info("updateBankJournals cas_exchangebill tBankCheckFlag:{}", tBankCheckFlag);
                        LOGGER.info("updateBankJournals cas_exchangebill option:{}", option);
                        // The entity rows follow tBankCheckFlag, the entries' merged flags, not
                        // the bill field copied above.
                        setBankCheckFlagEntity(bankjournal, tBankCheckFlag, option);
                    }
                }
            } else if ("fee".equals(traceType)) {
                // Fee matches on the paying commission account and the commission currency and
                // amount, and unlike sell it also requires a non-empty journal amount.
                DynamicObject commissionaccount = exchangeBill.getDynamicObject("paycommissionaccount");
                DynamicObject commissioncurrency = exchangeBill.getDynamicObject("commissioncurrency");
                BigDecimal commissionamount = exchangeBill.getBigDecimal("commissionamount");
                if (EmptyUtil.isNoEmpty(commissionaccount) && EmptyUtil.isNoEmpty(commissioncurrency) && EmptyUtil.isNoEmpty(journalAmount) &&
                        EmptyUtil.isNoEmpty(commissionamount) &&
                        accountbank.compareTo((Long) commissionaccount.getPkValue()) == 0 &&
                        currency.compareTo((Long) commissioncurrency.getPkValue()) == 0
                        && journalAmount.compareTo(commissionamount) == 0) {
                    bankjournal.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(exchangeBill.getString(TRACETYPEMAP.get(traceType)), "", 255));
                    //保存核销标识
                    bankjournal.set("bankcheckflag_tag", exchangeBill.getString(TRACETYPEMAP.get(traceType)));
                    bankjournal.set("tracedate", exchangeBill.getDate("acttradedate"));
                    setBankCheckFlagEntity(bankjournal, tBankCheckFlag, option);
                }
            } else if ("buy".equals(traceType)) {
                // Buy matches the journal's debit amount against the bought amount, on the buying
                // account and currency.
                journalAmount = bankjournal.getBigDecimal("debitamount");
                DynamicObject buyingaccount = exchangeBill.getDynamicObject("buyingaccount");
                DynamicObject buyingcurrency = exchangeBill.getDynamicObject("buyingcurrency");
                BigDecimal buyamount = exchangeBill.getBigDecimal("buyamount");
                if (EmptyUtil.isNoEmpty(buyingaccount) && EmptyUtil.isNoEmpty(buyingcurrency) && EmptyUtil.isNoEmpty(journalAmount) &&
                        EmptyUtil.isNoEmpty(buyamount) &&
                        accountbank.compareTo((Long) buyingaccount.getPkValue()) == 0 &&
                        currency.compareTo((Long) buyingcurrency.getPkValue()) == 0
                        && journalAmount.compareTo(buyamount) == 0) {
                    bankjournal.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(exchangeBill.getString(TRACETYPEMAP.get(traceType)), "", 255));
                    //保存核销标识
                    bankjournal.set("bankcheckflag_tag", exchangeBill.getString(TRACETYPEMAP.get(traceType)));
                    bankjournal.set("tracedate", exchangeBill.getDate("acttradedate"));
                    setBankCheckFlagEntity(bankjournal, tBankCheckFlag, option);
                }
            }

        }

    }

    /**
     * Keeps the bankcheckentity rows in step with a comma list of flags. Blank rows are dropped;
     * on update each listed flag with no row gets one, and on cancel every row matching a listed
     * flag is removed. Example: rows A and blank with flags "a,C": update leaves A and C, while
     * cancel leaves no row.
     */
    private void setBankCheckFlagEntity(DynamicObject dynamicObject, String strBankCheckFlag, boolean option) {
        // An empty flag string, or an object without this entity, returns before anything changes,
        // so blank rows are kept too.
        if (!EmptyUtil.isEmpty(strBankCheckFlag) && dynamicObject.containsProperty("bankcheckentity")) {
            DynamicObjectCollection bankCheckEntity = dynamicObject.getDynamicObjectCollection("bankcheckentity");
            bankCheckEntity.removeIf(o -> EmptyUtil.isEmpty(o.getString("ebankcheckflag")));
            String[] split = strBankCheckFlag.split(",");
            // Empty pieces, such as the middle one in "A,,B", are skipped.
            for (String flag : split) {
                if (EmptyUtil.isEmpty(flag)) {
                    continue;
                }
                // Matching ignores case, so an existing row "A" satisfies flag "a" and no
                // duplicate is added on update.
                if (bankCheckEntity.stream().anyMatch(o -> flag.equalsIgnoreCase(o.getString("ebankcheckflag")))) {
                    if (!option) {
                        // 删除明细
                        List<DynamicObject> eBankCheckFlag = bankCheckEntity.stream().filter(o -> flag.equalsIgnoreCase(o.getString("ebankcheckflag"))).collect(Collectors.toList());
                        if (eBankCheckFlag != null && eBankCheckFlag.size() > 0) {
                            for (DynamicObject entry : eBankCheckFlag) {
                                LOGGER.info("updateBankJournals cas_exchangebill remove entry:{}", entry);
                                bankCheckEntity.remove(entry);
                            }
                        }
                    }
                } else {
                    if (option) {
                        // 没有则新增
                        DynamicObject entry = bankCheckEntity.addNew();
                        entry.set("ebankcheckflag", flag);
                    }
                }
            }
        }
    }
}
