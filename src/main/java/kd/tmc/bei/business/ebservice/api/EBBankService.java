/*
 * Talks to the bank gateway by HTTP GET with JSON answers, for today's balances, one page of
 * transaction details and a connectivity ping. Each operation fills an insertion-ordered parameter
 * map and sends it through call, which throws unless the answer reports success; message turns
 * caught exceptions into result text. Balances go to bei_bankbalance via saveBalance, which keeps
 * each account and currency's rows as chained day intervals; downloaded details go to
 * bei_transdetail as unposted rows via saveNewDetails. The detail query keeps its paging state in
 * the DetailQueryInfo passed in, so repeated calls walk the pages.
 */
package kd.tmc.bei.business.ebservice.api;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ebservice.EBDetailQueryService;
import kd.tmc.bei.business.opservice.queryinfo.BalanceQueryInfo;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.DetailQueryInfo;
import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;

/**
 * Client of the bank gateway (HTTP at the setting ebg.url; read time-out ebg.timeout ms, default
 * 30000; detail page size ebg.pagesize, default 50). Accounts go to the gateway by
 * bd_accountbanks.number, currencies by bd_currency.number.
 */
public class EBBankService {
    private static final Log logger = LogFactory.getLog(EBBankService.class);
    /**
     * Day pattern for gateway query dates and for day-only dates coming back; each use builds its
     * own SimpleDateFormat, since that class is not thread-safe and the one instance from
     * EBServiceFacadeFactory is shared.
     */
    private static final String DAY = "yyyy-MM-dd";

    /**
     * Asks the gateway for today's balances of each account (all its currencies) and keeps one
     * bei_bankbalance row per account, currency and day. Failures are collected in errMsg; the other
     * accounts are still stored.
     */
    public BalanceResult queryBatchBalance(BalanceQueryInfo info, DynamicObject[] queryRequests) {
        // Normalized with the same DateUtils call that saveBalance applies to stored bizdates, so
        // its equality check finds the row of this same day.
        Date today = DateUtils.getDataFormat(new Date(), true);
        List<String> errors = new ArrayList<>();
        for (Long acctId : info.getAccountIds()) {
            // Each account has its own try, so a failing account only adds a message and the loop
            // moves on; balance rows already saved for that account before the failure stay saved.
            try {
                DynamicObject acct = account(acctId);
                Map<String, String> q = new LinkedHashMap<>();
                q.put("acct", acct.getString("number"));
                q.put("date", new SimpleDateFormat(DAY).format(today));
                // One row per currency of the account; each currency number is resolved against
                // bd_currency, and an unknown number throws, ending this account's remaining rows
                // with an error.
                JSONArray rows = call("/balance", q).getJSONArray("balances");
                for (int i = 0; i < rows.size(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    saveBalance(acct, currencyByNumber(row.getString("currency")), today,
                            row.getBigDecimal("balance"), row.getBigDecimal("validBalance"));
                }
            } catch (Exception e) {
                logger.error("balance query of account " + acctId + " failed", e);
                errors.add(message(e));
            }
        }
        BalanceResult result = new BalanceResult();
        result.setErrMsg(String.join("; ", errors));
        return result;
    }

    /**
     * Reads page info.getPageNum() of the account's details in the currency and date range, from the
     * gateway (storing the ones not stored yet) or, when not downloading from the bank, from stored
     * details. Always advances the page number (also on a time-out, which the caller steps back);
     * sets lastPage, and success false on an error other than a time-out.
     */
    public TransDetailResult downTransDetails(DetailQueryInfo info, DynamicObject[] queryRequests) {
        TransDetailResult result = new TransDetailResult();
        // Pages are 1-based: the stored branch starts page n at row (n - 1) * size.
        int page = info.getPageNum();
        // Integer.getInteger falls back to 50 when the property is missing or not a number.
        int size = Integer.getInteger("ebg.pagesize", 50);
        try {
            DynamicObject acct = info.getBankAcct();
            DynamicObject currency = info.getCurr();
            // Checked before either branch dereferences them; the exception goes to the general
            // catch, which sets success false.
            if (acct == null || currency == null) {
                throw new KDBizException("detail query without " + (acct == null ? "bank account" : "currency"));
            }
            long currencyId = currency.getLong("id");
            int total;
            boolean lastPage;
            List<Detail> details;
            if (info.isDownloadFromBank()) {
                SimpleDateFormat fmt = new SimpleDateFormat(DAY);
                Map<String, String> q = new LinkedHashMap<>();
                q.put("acct", acct.getString("number"));
                q.put("currency", currency.getString("number"));
                q.put("begin", fmt.format(info.getBeginDate()));
                q.put("end", fmt.format(info.getEndDate()));
                q.put("page", String.valueOf(page));
                q.put("size", String.valueOf(size));
                // The gateway does the paging: total and lastPage come from its answer, and the
                // page's rows are stored before they are returned, skipping ones already stored.
                JSONObject answer = call("/details", q);
                total = answer.getIntValue("total");
                lastPage = answer.getBooleanValue("lastPage");
                details = fromBank(answer.getJSONArray("rows"));
                saveNewDetails(acct, currency, details);
            } else {
                // Sorting by bizdate then id keeps the row order fixed between calls, so slicing
                // by page gives consistent pages while the stored rows don't change.
                DynamicObjectCollection stored = QueryServiceHelper.query("bei_transdetail",
                        "id,detailid,uniqueseq,bizdate,debitamount,creditamount,oppunit,description",
                        EBDetailQueryService.rangeFilter(acct.getLong("id"), currencyId, info.getBeginDate(), info.getEndDate()).toArray(),
                        "bizdate,id");
                total = stored.size();
                // Both bounds are clamped to total, so a page past the end yields an empty slice
                // rather than an exception; for example total 120, size 50: page 3 gives rows 100
                // to 120 and lastPage true, page 4 gives 120 to 120, empty.
                int from = Math.min((page - 1) * size, total);
                int to = Math.min(from + size, total);
                lastPage = to >= total;
                details = fromStore(stored.subList(from, to));
            }
            for (Detail d : details) {
                result.getDetailIds().add(d.getDetailId());
            }
            result.setDetails(details);
            result.setTotalCount(total);
            // Percent of rows covered so far, in integer division, at least 1 once there are rows:
            // total 120, size 50, page 2 gives 100 * 100 / 120 = 83, page 3 gives 100.
            result.setProgress(total == 0 ? 0 : Math.max(1, Math.min(page * size, total) * 100 / total));
            info.setLastPage(lastPage);
        } catch (SocketTimeoutException e) {
            logger.warn("detail query timed out on page " + page, e);
            result.setTimeOut(true);
            result.setErrMsg(message(e));
        } catch (Exception e) {
            logger.error("detail query failed on page " + page, e);
            info.setSuccess(false);
            result.setErrMsg(message(e));
        }
        info.setPageNum(page + 1);
        return result;
    }

    /** Pings the gateway: "success" (Boolean) and "message" (the gateway's answer or the reason). */
    public Map<String, Object> testConnect() {
        // Never throws: any failure, including a missing ebg.url, becomes success false with the
        // reason text.
        Map<String, Object> result = new HashMap<>();
        try {
            result.put("message", call("/ping", Collections.<String, String>emptyMap()).getString("message"));
            result.put("success", Boolean.TRUE);
        } catch (Exception e) {
            result.put("message", message(e));
            result.put("success", Boolean.FALSE);
        }
        return result;
    }

    private static DynamicObject account(long acctId) {
        DynamicObject acct = QueryServiceHelper.queryOne("bd_accountbanks", "id,number,company",
                new QFilter("id", "=", acctId).toArray());
        if (acct == null) {
            throw new KDBizException("bank account " + acctId + " not found");
        }
        return acct;
    }

    /**
     * Maps the gateway's currency code to its bd_currency id; an unknown code throws rather than
     * storing a row without currency.
     */
    private static long currencyByNumber(String number) {
        DynamicObject cur = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter("number", "=", number).toArray());
        if (cur == null) {
            throw new KDBizException("currency " + number + " reported by the bank is not in bd_currency");
        }
        return cur.getLong("id");
    }

    /** Updates the row of that account, currency and day, or inserts one and keeps the rows' end dates chained. */
    private static void saveBalance(DynamicObject acct, long currencyId, Date day, BigDecimal balance, BigDecimal validBalance) {
        long acctId = acct.getLong("id");
        QFilter filter = new QFilter("accountbank", "=", acctId);
        filter.and("currency", "=", currencyId);
        // Loads every row of the account and currency, whatever its day, because the neighbouring
        // rows decide the end date of a new one.
        DynamicObject[] rows = BusinessDataServiceHelper.load("bei_bankbalance",
                "id,accountbank,currency,company,bizdate,enddate,amount,validbalance", filter.toArray());
        DynamicObject same = null;
        DynamicObject before = null;
        Date nextDay = null;
        // One pass classifies rows by day: the row of this day, the latest earlier row, and the
        // earliest later day; rows without bizdate are ignored.
        for (DynamicObject row : rows) {
            Date d = DateUtils.getDataFormat(row.getDate("bizdate"), true);
            if (d == null) {
                continue;
            }
            if (d.equals(day)) {
                same = row;
            } else if (d.before(day)) {
                before = before == null || d.after(before.getDate("bizdate")) ? row : before;
            } else if (nextDay == null || d.before(nextDay)) {
                nextDay = d;
            }
        }
        List<DynamicObject> changed = new ArrayList<>();
        // Only a new row touches end dates; e.g. rows on the 1st (ending the 10th) and the 10th,
        // saving the 5th: the new row ends the 10th and the 1st's end moves to the 5th. With no
        // later row the new row stays open-ended at 9999-12-31.
        if (same == null) {
            same = BusinessDataServiceHelper.newDynamicObject("bei_bankbalance");
            same.set("accountbank", acctId);
            same.set("currency", currencyId);
            same.set("company", acct.getLong("company"));
            same.set("bizdate", day);
            same.set("enddate", nextDay != null ? nextDay : DateUtils.stringToDate("9999-12-31", DAY));
            // The earlier row's end is only shortened, never pushed later, and is set when it had
            // none.
            if (before != null && (before.getDate("enddate") == null || before.getDate("enddate").after(day))) {
                before.set("enddate", day);
                changed.add(before);
            }
        }
        // An existing row of the day just gets the new amounts, its dates untouched.
        same.set("amount", balance);
        same.set("validbalance", validBalance);
        changed.add(same);
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /** Stores the details whose detail id the account has not stored yet, as unposted. */
    private static void saveNewDetails(DynamicObject acct, DynamicObject currency, List<Detail> details) {
        long acctId = acct.getLong("id");
        Date now = new Date();
        // seen drops repeated detail ids within this page, and blank ids are never stored.
        Set<String> seen = new HashSet<>();
        List<DynamicObject> added = new ArrayList<>();
        for (Detail d : details) {
            String detailId = d.getDetailId();
            if (EmptyUtil.isEmpty(detailId) || !seen.add(detailId)) {
                continue;
            }
            QFilter stored = new QFilter("accountbank", "=", acctId);
            stored.and("detailid", "=", detailId);
            // One existence query per detail, by account and detail id only, so an id already
            // stored under another currency of the account is skipped too.
            if (QueryServiceHelper.exists("bei_transdetail", stored.toArray())) {
                continue;
            }
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bei_transdetail");
            o.set("billno", "TD-" + acct.getString("number") + "-" + detailId);
            o.set("accountbank", acctId);
            o.set("currency", currency.getLong("id"));
            o.set("company", acct.getLong("company"));
            o.set("bizdate", d.getBizDate());
            o.set("detailid", detailId);
            o.set("uniqueseq", d.getUniqueSeq());
            o.set("debitamount", d.getDebitAmount());
            o.set("creditamount", d.getCreditAmount());
            // Debit and credit are never null here, as fromBank defaults them to zero; a credit of
            // 250 with debit 0 leaves 250 unconfirmed.
            o.set("unconfirmamount", d.getDebitAmount().add(d.getCreditAmount()));
            o.set("oppunit", d.getOppUnit());
            o.set("description", d.getDescription());
            // Stored as pending, the state that EBDetailQueryService.deleteNoExistDetail may later
            // remove when the bank no longer reports the detail.
            o.set("receredtype", ReceredtypeEnum.Pending.getValue());
            o.set("createtime", now);
            o.set("lastmodifytime", now);
            added.add(o);
        }
        if (!added.isEmpty()) {
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        }
    }

    private static List<Detail> fromBank(JSONArray rows) {
        List<Detail> details = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject r = rows.getJSONObject(i);
            String date = r.getString("date");
            Detail d = new Detail();
            d.setDetailId(r.getString("detailId"));
            d.setUniqueSeq(r.getString("uniqueSeq"));
            // Dates longer than 10 characters carry a time part and are parsed with it, shorter
            // ones as a plain day.
            d.setBizDate(DateUtils.stringToDate(date, date.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : DAY));
            // Missing amounts become zero so later sums and comparisons, such as the credit check
            // in rule matching, don't meet null.
            d.setDebitAmount(amount(r.getBigDecimal("debit")));
            d.setCreditAmount(amount(r.getBigDecimal("credit")));
            d.setOppUnit(r.getString("oppUnit"));
            d.setDescription(r.getString("description"));
            details.add(d);
        }
        return details;
    }

    /**
     * Fills the same Detail fields as fromBank, so both branches return the same shape; stored
     * amounts are taken as they are.
     */
    private static List<Detail> fromStore(List<DynamicObject> rows) {
        List<Detail> details = new ArrayList<>();
        for (DynamicObject r : rows) {
            Detail d = new Detail();
            d.setDetailId(r.getString("detailid"));
            d.setUniqueSeq(r.getString("uniqueseq"));
            d.setBizDate(r.getDate("bizdate"));
            d.setDebitAmount(r.getBigDecimal("debitamount"));
            d.setCreditAmount(r.getBigDecimal("creditamount"));
            d.setOppUnit(r.getString("oppunit"));
            d.setDescription(r.getString("description"));
            details.add(d);
        }
        return details;
    }

    private static BigDecimal amount(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /** GET base+path?params; the answer's JSON when it says success, else a KDBizException with its message. */
    private static JSONObject call(String path, Map<String, String> params) throws IOException {
        // Read on every call, so a changed ebg.url setting is picked up by the next request.
        String base = System.getProperty("ebg.url");
        if (base == null || base.trim().isEmpty()) {
            throw new KDBizException("bank gateway address (setting ebg.url) is not set");
        }
        // Trailing slashes are cut so base and path join with a single slash: a base ending in '/'
        // plus '/ping' gives one slash before ping.
        StringBuilder url = new StringBuilder(base.trim().replaceAll("/+$", "")).append(path);
        char sep = '?';
        for (Map.Entry<String, String> p : params.entrySet()) {
            // Parameters go out in map order, names and values URL-encoded as UTF-8, the first
            // after '?' and the rest after '&'.
            url.append(sep).append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
            sep = '&';
        }
        // The same time-out in milliseconds covers connecting and reading; exceeding either throws
        // SocketTimeoutException, which downTransDetails reports as a time-out.
        int timeout = Integer.getInteger("ebg.timeout", 30000);
        HttpURLConnection con = (HttpURLConnection) URI.create(url.toString()).toURL().openConnection();
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        try {
            // Error statuses are read from the error stream so the gateway's JSON message still
            // reaches the exception.
            InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
            JSONObject answer = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class);
            // An answer without a true success field counts as failed, and its message becomes the
            // exception text.
            if (!answer.getBooleanValue("success")) {
                throw new KDBizException(answer.getString("message"));
            }
            return answer;
        } finally {
            con.disconnect();
        }
    }

    /**
     * Connection refusal and time-out get the gateway address prefixed; any other exception gives
     * its message, or its toString when the message is blank, such as a NullPointerException with
     * none.
     */
    private static String message(Exception e) {
        String base = System.getProperty("ebg.url");
        if (e instanceof ConnectException) {
            return "bank gateway " + base + " unreachable: " + e.getMessage();
        }
        if (e instanceof SocketTimeoutException) {
            return "bank gateway " + base + " timed out: " + e.getMessage();
        }
        return EmptyUtil.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
    }
}
