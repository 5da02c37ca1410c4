package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.kdtx.common.CommonParam;
import kd.tmc.bei.common.constants.DBRouteConst;
import kd.tmc.bei.common.enums.AutoMatchBillEnum;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

/**
 * Shared helpers of the match TCC services: the transaction parameter, bill types and databases,
 * bank check flag lists, exchange bill sides, lock SQL and the auto receive/pay bills.
 */
public class AutoMatchServiceHelper {

    /** Key of the CommonParam value holding the match lines (a JSON array of AutoMatchInfoParam). */
    public static final String KEY_AUTO_MATCH_INFO = "autoMatchInfoList";

    /** Bill types kept in the tmc database; every other bill type is in the cas database. */
    public static final Set<String> mTmcDb = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("fca_transupbill", "fca_transdownbill", "ifm_transhandlebill")));

    /** Pay bill variants that are stored as cas_paybill. */
    private static final Set<String> PAY_BILL_TYPES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("cas_paybill_synonym", "cas_paybill_cash", "cas_paybill_spanmainpart", "cas_paybill_dcep")));

    /** Exchange bill side (trace type) -> its bank check flag field. */
    private static final Map<String, String> EXCHANGE_FLAG_FIELD = new HashMap<>(4);

    static {
        EXCHANGE_FLAG_FIELD.put("buy", "buybankcheckflag");
        EXCHANGE_FLAG_FIELD.put("sell", "sellingbankcheckflag");
        EXCHANGE_FLAG_FIELD.put("fee", "feebankcheckflag");
    }

    /** The CommonParam the coordinator hands to every phase. */
    public static CommonParam getCommonParam(Object param) {
        // A plain cast: any other type throws ClassCastException.
        return (CommonParam) param;
    }

    /** A fresh copy of the match lines kept in the param, so a phase may change its list freely. */
    public static List<AutoMatchInfoParam> getAutoMatchInfoList(CommonParam commonParam) {
        return new ArrayList<>(SerializationUtils.fromJsonStringToList(commonParam.getString(KEY_AUTO_MATCH_INFO),
                AutoMatchInfoParam.class));
    }

    /** The entity a bill type is stored as: the pay bill variants are cas_paybill. */
    public static String getRecedBillType(String recedBillType) {
        // Callers use this before the database and enum lookups, so the variants are routed like
        // cas_paybill.
        return PAY_BILL_TYPES.contains(recedBillType) ? "cas_paybill" : recedBillType;
    }

    /**
     * Merges two comma-separated flag lists: blanks and repeats (ignoring case) are dropped, the
     * order kept; when max > 0 the result is cut to max characters (without a trailing comma).
     */
    public static String getbankcheckBill(String oldFlags, String addFlags, int max) {
        Map<String, String> flags = new LinkedHashMap<>();
        // Old flags go first, so their order and spelling win over an added flag that differs only
        // in case.
        addFlags(flags, oldFlags);
        addFlags(flags, addFlags);
        String result = String.join(",", flags.values());
        if (max > 0 && result.length() > max) {
            // Example: 'a1,b2,c3' cut to 6 gives 'a1,b2,' and then 'a1,b2'. With max 4 the cut
            // falls inside a flag: 'a1,b'.
            result = result.substring(0, max);
            while (result.endsWith(",")) {
                result = result.substring(0, result.length() - 1);
            }
        }
        return result;
    }

    /** The flags of oldFlags without those of removeFlags (compared ignoring case). */
    public static String dealBankcheckflag(String oldFlags, String removeFlags) {
        Map<String, String> flags = new LinkedHashMap<>();
        addFlags(flags, oldFlags);
        Map<String, String> removed = new LinkedHashMap<>();
        addFlags(removed, removeFlags);
        // Removal matches on the lower-cased key, so 'ABC' removes 'abc'.
        flags.keySet().removeAll(removed.keySet());
        return String.join(",", flags.values());
    }

    private static void addFlags(Map<String, String> flags, String list) {
        if (list == null) {
            return;
        }
        for (String flag : list.split(",")) {
            String trimmed = flag.trim();
            if (!trimmed.isEmpty()) {
                // The lower-cased flag decides repeats; the first spelling seen is kept.
                flags.putIfAbsent(trimmed.toLowerCase(), trimmed);
            }
        }
    }

    /**
     * Adds the flags to the exchange bill side of the trace type (buy, sell, fee) and keeps the
     * later of the stored and the given trade date.
     */
    public static void updataExchangeBill(DynamicObject bill, String traceType, String flag, Date date) {
        String field = EXCHANGE_FLAG_FIELD.get(traceType);
        // A null bill or an unknown trace type changes nothing.
        if (bill == null || field == null) {
            return;
        }
        // max 0: the flag field is never cut.
        bill.set(field, getbankcheckBill(bill.getString(field), flag, 0));
        Date stored = bill.getDate("acttradedate");
        // The trade date only moves forward; a null date leaves it as it is.
        if (date != null && (stored == null || stored.compareTo(date) < 0)) {
            bill.set("acttradedate", date);
        }
    }

    /** Removes the flags from the exchange bill side of the trace type; the trade date becomes the given date. */
    public static void cancelExchangeBill(DynamicObject bill, String traceType, String flag, Date date) {
        String field = EXCHANGE_FLAG_FIELD.get(traceType);
        if (bill == null || field == null) {
            return;
        }
        bill.set(field, dealBankcheckflag(bill.getString(field), flag));
        // Set unconditionally, also to null; unlike updataExchangeBill, the later date is not
        // kept.
        bill.set("acttradedate", date);
    }

    /**
     * Runs one statement for each parameter row, on the database of the entity. True when every
     * row updated at least one record (a lock taken or released on each).
     */
    public static boolean executeBatchSql(String entity, String sql, List<Object[]> params) {
        // The database follows the stored entity: tmc for the types in mTmcDb, cas for every other
        // type.
        int[] counts = DB.executeBatch(mTmcDb.contains(getRecedBillType(entity)) ? DBRouteConst.TMC : DBRouteConst.cas,
                sql, params);
        for (int count : counts) {
            // A row that touched no record means its lock was not taken or released. Rows already
            // run are not undone here.
            if (count <= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Among the given bill ids, the bills to receive/pay automatically, by bill type (keys as in
     * billsByType): on a match the audited bills of the auto receive/pay types, on a cancel those
     * bills in any status.
     */
    public static Map<String, List<Long>> getAutoRecPayMap(Set<Object> ids, Map<String, Map<Long, DynamicObject>> billsByType,
                                                           boolean isMatch) {
        Map<String, List<Long>> result = new HashMap<>(4);
        // Null ids give an empty map, which callers read as no automatic bill.
        if (ids == null) {
            return result;
        }
        for (Map.Entry<String, Map<Long, DynamicObject>> entry : billsByType.entrySet()) {
            // Checked through the stored entity, so pay bill variants count as cas_paybill. Result
            // keys stay as given.
            if (AutoMatchBillEnum.getByName(getRecedBillType(entry.getKey())) == null) {
                continue;
            }
            List<Long> billIds = new ArrayList<>();
            for (Map.Entry<Long, DynamicObject> bill : entry.getValue().entrySet()) {
                if (!ids.contains(bill.getKey())) {
                    continue;
                }
                // The status is only checked on a match; a cancel takes the bills in any status.
                if (isMatch && !BillStatusEnum.AUDIT.getValue().equals(bill.getValue().getString("billstatus"))) {
                    continue;
                }
                billIds.add(bill.getKey());
            }
            // Types without a bill are left out, so every list in the result is non-empty.
            if (!billIds.isEmpty()) {
                result.put(entry.getKey(), billIds);
            }
        }
        return result;
    }

    /**
     * The business type the amount helper works with: "pay" for the intelligent pay source,
     * "rec" for the intelligent receive source, otherwise the source entity itself.
     */
    public static String getBunessType(String sourceEntity, String receredway) {
        if ("bei_intelpay".equals(sourceEntity)) {
            return "pay";
        }
        if ("bei_intelrec".equals(sourceEntity)) {
            return "rec";
        }
        return sourceEntity;
    }

    /** {sourceEntity -> {"amount": amountField, "preflag": preFlagField, "matchflag": matchFlagField}}. */
    public static Map<String, Map<String, String>> getFieldMap(String sourceEntity, String amountField, String preFlagField,
                                                               String matchFlagField) {
        Map<String, String> fields = new HashMap<>(4);
        fields.put("amount", amountField);
        fields.put("preflag", preFlagField);
        fields.put("matchflag", matchFlagField);
        Map<String, Map<String, String>> result = new HashMap<>(2);
        result.put(sourceEntity, fields);
        return result;
    }
}
