package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The link rows (recedbillentry) of a transaction detail: one row per matched bill (or bill
 * entry row), with the header's recedbilltype / recedbillnumber holding their comma-joined summary.
 */
public class AutoMatchHelper {

    private static final String ENTRY = "recedbillentry";

    private static final String[] ENTRY_FIELDS = {"e_recedbilltype", "e_recedbillnumber", "e_recedbillid",
            "e_recedbillentryid", "e_tracetype", "e_amount", "e_opnumber", "direction"};

    /** Longest header summary kept; the rows hold every link. */
    private static final int SUMMARY_MAX = 255;

    /** Adds one link row to the detail and refreshes the header summary. */
    public static void setRecedBillEntry(DynamicObject detail, String recedBillType, String recedBillNumber,
                                         Long recedBillId, Long recedBillEntryId, String traceType, BigDecimal amount,
                                         String thisOpnumber, String direction) {
        DynamicObjectCollection rows = detail.getDynamicObjectCollection(ENTRY);
        DynamicObject row = rows.addNew();
        row.set("e_recedbilltype", recedBillType);
        row.set("e_recedbillnumber", recedBillNumber);
        row.set("e_recedbillid", recedBillId);
        row.set("e_recedbillentryid", recedBillEntryId);
        row.set("e_tracetype", traceType);
        row.set("e_amount", amount);
        row.set("e_opnumber", thisOpnumber);
        row.set("direction", direction);
        // Rebuilt from all rows, so the summary also covers rows added earlier.
        detail.set("recedbilltype", summary(rows, "e_recedbilltype"));
        detail.set("recedbillnumber", summary(rows, "e_recedbillnumber"));
    }

    /** Removes every link row and the header summary. */
    public static void deleteRecedBillEntry(DynamicObject detail) {
        detail.getDynamicObjectCollection(ENTRY).clear();
        detail.set("recedbilltype", "");
        detail.set("recedbillnumber", "");
    }

    /** The bill numbers the details' link rows name, without blanks and repeats. */
    public static List<String> getRecedBillNumber(DynamicObject[] details) {
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject detail : details) {
            for (DynamicObject row : detail.getDynamicObjectCollection(ENTRY)) {
                String number = row.getString("e_recedbillnumber");
                // Blank numbers are skipped; the set keeps first-seen order and drops repeats.
                if (!number.trim().isEmpty()) {
                    numbers.add(number);
                }
            }
        }
        return new ArrayList<>(numbers);
    }

    /** The link row fields as a load field list ("recedbillentry.e_recedbilltype,..."). */
    public static String getMatchFieldStringKeys() {
        StringBuilder keys = new StringBuilder();
        for (String field : ENTRY_FIELDS) {
            keys.append(keys.length() == 0 ? "" : ",").append(ENTRY).append('.').append(field);
        }
        return keys.toString();
    }

    /**
     * On a cancel: rebuilds the bill's match amounts and flags from the links that details other
     * than the cancelled ones (transDetailIds) still hold to it (their link rows are still stored
     * when the bill side runs, as the detail side confirms last).
     */
    public static void initMatchAmountInCancelMatch(List<Long> transDetailIds, DynamicObject bill) {
        long billId = bill.getLong("id");
        // Excluding the cancelled details leaves only the links still held.
        QFilter filter = new QFilter(ENTRY + ".e_recedbillid", "=", billId).and("id", "not in", transDetailIds);
        DynamicObjectCollection rows = QueryServiceHelper.query("bei_transdetail",
                "id,receredway," + ENTRY + ".e_recedbillid," + ENTRY + ".e_recedbillentryid," + ENTRY + ".e_tracetype,"
                        + ENTRY + ".e_amount", filter.toArray());
        List<MatchAmountDealHelper.MatchLink> links = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // the filter picks details by any of their rows: keep only the rows naming this bill
            if (row.getLong(ENTRY + ".e_recedbillid") == billId) {
                links.add(new MatchAmountDealHelper.MatchLink(row.getLong(ENTRY + ".e_recedbillentryid"),
                        row.getString(ENTRY + ".e_tracetype"), row.getBigDecimal(ENTRY + ".e_amount"),
                        row.getString("receredway")));
            }
        }
        // Runs even when no link remains, so the bill is rebuilt from an empty list.
        MatchAmountDealHelper.rebuildMatchAmount(bill, links);
    }

    /** Distinct non-blank values of a row field, comma-joined, cut at a whole value. */
    private static String summary(DynamicObjectCollection rows, String field) {
        Set<String> values = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            String value = row.getString(field);
            // Trimmed before the repeat test, so ' A' and 'A' count once.
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        StringBuilder joined = new StringBuilder();
        for (String value : values) {
            // The +1 counts a comma, also before the first value, so a lone value over 254
            // characters leaves the summary empty. The loop stops at the first value that does not
            // fit, skipping any shorter ones after it.
            if (joined.length() + value.length() + 1 > SUMMARY_MAX) {
                break;
            }
            joined.append(joined.length() == 0 ? "" : ",").append(value);
        }
        return joined.toString();
    }
}
