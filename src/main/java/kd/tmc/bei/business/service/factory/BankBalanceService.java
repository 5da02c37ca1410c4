package kd.tmc.bei.business.service.factory;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Balance look-ups from the stored bank balances (bei_bankbalance): for each account and currency the
 * row with the latest bizdate on or before the asked day. Maps are keyed "<accountId>_<currencyId>";
 * an account and currency without such a row has no entry.
 */
public class BankBalanceService {

    /** Today's balance; zero when none is stored. */
    public BigDecimal getCurBalance(Long bankAcctId, Long currencyId) {
        // Uses the latest stored row up to today.
        DynamicObject row = latest(bankAcctId, currencyId);
        return row == null ? BigDecimal.ZERO : row.getBigDecimal("amount");
    }

    /** Today's available balance; zero when none is stored. */
    public BigDecimal getValidBalance(Long bankAcctId, Long currencyId) {
        DynamicObject row = latest(bankAcctId, currencyId);
        return row == null ? BigDecimal.ZERO : row.getBigDecimal("validbalance");
    }

    /** Balances of the accounts on the day, only rows whose company is in orgIds (all when orgIds is empty). */
    public Map<String, BigDecimal> getBalanceBatch(List<Long> orgIds, List<Long> bankAcctIds, Date queryDate) {
        // Keys are sorted as strings.
        Map<String, BigDecimal> balances = new TreeMap<>();
        for (Map.Entry<String, DynamicObject> e : latestRows(orgIds, bankAcctIds, null, queryDate).entrySet()) {
            balances.put(e.getKey(), e.getValue().getBigDecimal("amount"));
        }
        return balances;
    }

    public Map<String, BigDecimal> getBalanceBatch(List<Long> bankAcctIds, Date queryDate) {
        // A null orgIds means no company filter.
        return getBalanceBatch(null, bankAcctIds, queryDate);
    }

    /** Pings the bank gateway: "success" (Boolean) and "message". */
    public Map<String, Object> testConnect() {
        return EBServiceFacadeFactory.getBankService().testConnect();
    }

    private DynamicObject latest(Long bankAcctId, Long currencyId) {
        // The key is built the same way as in latestRows. No date means today.
        return latestRows(null, Collections.singletonList(bankAcctId), currencyId, null).get(bankAcctId + "_" + currencyId);
    }

    private Map<String, DynamicObject> latestRows(List<Long> orgIds, List<Long> bankAcctIds, Long currencyId, Date queryDate) {
        Map<String, DynamicObject> latest = new TreeMap<>();
        Date day = DateUtils.getDataFormat(queryDate == null ? new Date() : queryDate, true);
        QFilter filter = new QFilter("accountbank", "in", bankAcctIds);
        // The bound is strict (<).
        filter.and("bizdate", "<", DateUtils.getLastDay(day, -1));
        if (currencyId != null) {
            filter.and("currency", "=", currencyId);
        }
        // Null or empty orgIds adds no company filter.
        if (EmptyUtil.isNoEmpty(orgIds)) {
            filter.and("company", "in", orgIds);
        }
        for (DynamicObject row : QueryServiceHelper.query("bei_bankbalance", "accountbank,currency,bizdate,amount,validbalance",
                filter.toArray())) {
            String key = row.getLong("accountbank") + "_" + row.getLong("currency");
            DynamicObject old = latest.get(key);
            // A row that is not earlier replaces the stored one. On equal bizdate, the row read
            // last wins.
            if (old == null || !row.getDate("bizdate").before(old.getDate("bizdate"))) {
                latest.put(key, row);
            }
        }
        return latest;
    }
}
