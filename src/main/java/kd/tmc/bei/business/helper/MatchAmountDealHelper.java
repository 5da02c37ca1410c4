package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.bei.common.enums.AutoMatchFlagEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;

/**
 * Match amounts and match flags of business bills, their entry rows and exchange bill sides.
 * <ul>
 * <li>A match adds its amount to the matched amount; a difference or single match makes the
 * target fully matched (its matched amount becomes its amount), as the detail side then counts
 * the whole detail as confirmed and stores 0 on its link rows.</li>
 * <li>Flag of a target: '0' nothing matched, '1' matched &gt;= amount, '2' in between. A bill
 * with entry rows carries the sum of its rows and a flag from theirs ('1' all, '0' none).</li>
 * <li>A whole-bill match on a bill with entry rows fills the open rows in order.</li>
 * <li>A cancel subtracts (never below 0); {@link #rebuildMatchAmount} then rebuilds the bill from
 * the links that remain, which also undoes difference and single matches exactly.</li>
 * </ul>
 * The business type (pay/rec) does not change the amounts: a bill's matched amount is always
 * positive, whatever the direction of the detail.
 */
public class MatchAmountDealHelper {

    /** Amount fields of the bill headers, first one present wins. */
    private static final String[] BILL_AMOUNT_FIELDS = {"actpayamt", "actrecamt", "totalamount", "amount"};

    /** Entry collections holding matchable rows. */
    private static final String[] ENTRY_NAMES = {"entry", "entrys"};

    /** Exchange bill side (trace type) -> {amount, matched amount, match flag}. */
    private static final Map<String, String[]> EXCHANGE_SIDES = new HashMap<>(4);

    static {
        // Each array holds {amount, matched amount, flag} in the order add() takes them as
        // side[0], side[1], side[2].
        EXCHANGE_SIDES.put("buy", new String[]{"buyamount", "buymatchamount", "buymatchflag"});
        EXCHANGE_SIDES.put("sell", new String[]{"sellamount", "sellmatchamount", "sellmatchflag"});
        EXCHANGE_SIDES.put("fee", new String[]{"commissionamount", "feematchamount", "feematchflag"});
    }

    /** One link from a detail to a bill: entry id (0 = whole bill), exchange side, amount, full. */
    public static final class MatchLink {
        private final long entryId;
        private final String traceType;
        private final BigDecimal amount;
        private final boolean full;

        /**
         * Full is fixed when the link is built, so rebuildMatchAmount replays each link by the
         * same rule it was first applied with.
         */
        public MatchLink(long entryId, String traceType, BigDecimal amount, String receredway) {
            this.entryId = entryId;
            this.traceType = traceType;
            this.amount = amount;
            this.full = isFullMatch(receredway);
        }
    }

    /** Header match of a pay, receive or transfer handle bill. */
    public static void matchManyToOne(DynamicObject bill, String bizType, BigDecimal amount, String recedBillType,
                                      String receredway) {
        // The amount is added as given. A difference or single match lifts the header to its full
        // amount instead.
        addToHeader(bill, amount, isFullMatch(receredway));
    }

    /**
     * Match of an agent pay or transfer up/down bill: entryId 0 matches the whole bill (its open
     * rows in order), otherwise that entry row; the header follows the rows.
     */
    public static void matchManyToOne(DynamicObject bill, String recedBillType, BigDecimal amount, long entryId,
                                      String receredway) {
        boolean full = isFullMatch(receredway);
        List<DynamicObject> rows = entryRows(bill);
        // A bill without entry rows is matched on its header.
        if (rows.isEmpty()) {
            addToHeader(bill, amount, full);
            return;
        }
        if (entryId == 0) {
            allocate(rows, amount, full);
        } else {
            // entryId must name one of the bill's rows.
            add(findRow(rows, entryId), "e_amount", "e_matchamount", "entrymatchflag", amount, full);
        }
        // The header is recomputed from the rows, so its sum and flag always agree with them.
        headerFromRows(bill, rows);
    }

    /** Match of one exchange bill side (buy, sell or fee). */
    public static void matchExchangeBill(DynamicObject bill, String traceType, BigDecimal amount, String receredway) {
        String[] side = EXCHANGE_SIDES.get(traceType);
        // Trace types other than buy, sell and fee change nothing.
        if (side != null) {
            add(bill, side[0], side[1], side[2], amount, isFullMatch(receredway));
        }
    }

    /**
     * Cancel on an exchange bill: each side the detail's link rows to this bill name is reduced
     * by the row's amount and reflagged.
     */
    public static void matchExchangeBill(DynamicObject bill, DynamicObject transDetail) {
        long billId = bill.getLong("id");
        for (DynamicObject row : transDetail.getDynamicObjectCollection("recedbillentry")) {
            String[] side = EXCHANGE_SIDES.get(row.getString("e_tracetype"));
            // A detail may link to several bills, so only rows pointing at this bill count.
            if (side != null && row.getLong("e_recedbillid") == billId) {
                // The amount is negated and not full, so it is a subtraction. add() keeps the
                // result at 0 or above.
                add(bill, side[0], side[1], side[2], row.getBigDecimal("e_amount").negate(), false);
            }
        }
    }

    /** Undoes one match amount on the bill, or on its entry row when entryId is not 0. */
    public static void dealCancelMatchInfo(String bizType, BigDecimal amount, Long entryId, DynamicObject bill,
                                           String oldReceredWay) {
        BigDecimal minus = amount;
        List<DynamicObject> rows = entryRows(bill);
        if (rows.isEmpty()) {
            addToHeader(bill, minus.negate(), false);
            return;
        }
        if (entryId == 0) {
            // take back from the rows in reverse order, as far as they are matched
            List<DynamicObject> reversed = new ArrayList<>(rows);
            Collections.reverse(reversed);
            for (DynamicObject row : reversed) {
                // Stops once the whole amount has been taken back.
                if (minus.signum() <= 0) {
                    break;
                }
                // Example: rows matched [100, 80] and a cancel of 150. The last row goes from 80
                // to 0, then the first row goes from 100 to 30.
                BigDecimal take = minus.min(row.getBigDecimal("e_matchamount"));
                if (take.signum() > 0) {
                    add(row, "e_amount", "e_matchamount", "entrymatchflag", take.negate(), false);
                    minus = minus.subtract(take);
                }
            }
        } else {
            DynamicObject row = findRow(rows, entryId);
            // An entry id matching no row is ignored.
            if (row != null) {
                add(row, "e_amount", "e_matchamount", "entrymatchflag", minus.negate(), false);
            }
        }
        headerFromRows(bill, rows);
    }

    /**
     * Rebuilds the bill's matched amounts and flags from the given links only (the links that
     * other details still hold): header, every entry row and every exchange side.
     */
    public static void rebuildMatchAmount(DynamicObject bill, List<MatchLink> links) {
        // Exchange bills are recognized by buymatchamount. Every side is reset and then replayed
        // from its own links.
        if (bill.containsProperty("buymatchamount")) {
            for (Map.Entry<String, String[]> side : EXCHANGE_SIDES.entrySet()) {
                String[] f = side.getValue();
                bill.set(f[1], BigDecimal.ZERO);
                bill.set(f[2], AutoMatchFlagEnum.NONE.getValue());
                for (MatchLink link : links) {
                    if (side.getKey().equals(link.traceType)) {
                        add(bill, f[0], f[1], f[2], link.amount, link.full);
                    }
                }
            }
            return;
        }
        List<DynamicObject> rows = entryRows(bill);
        if (rows.isEmpty()) {
            // Targets without matchamount, such as details matched to details, are left untouched.
            if (bill.containsProperty("matchamount")) {
                bill.set("matchamount", BigDecimal.ZERO);
                bill.set("matchflag", AutoMatchFlagEnum.NONE.getValue());
                for (MatchLink link : links) {
                    addToHeader(bill, link.amount, link.full);
                }
            }
            return;
        }
        // Every row is reset first, so only the given links count.
        for (DynamicObject row : rows) {
            row.set("e_matchamount", BigDecimal.ZERO);
            row.set("entrymatchflag", AutoMatchFlagEnum.NONE.getValue());
        }
        // rows matched one by one first, then the whole-bill matches fill what is still open
        for (MatchLink link : links) {
            // Links whose entry id matches no row are dropped.
            DynamicObject row = link.entryId == 0 ? null : findRow(rows, link.entryId);
            if (row != null) {
                add(row, "e_amount", "e_matchamount", "entrymatchflag", link.amount, link.full);
            }
        }
        // Whole-bill links run after the row links, so they fill only what those left open. Among
        // themselves they run in list order.
        for (MatchLink link : links) {
            if (link.entryId == 0) {
                allocate(rows, link.amount, link.full);
            }
        }
        headerFromRows(bill, rows);
    }

    /**
     * Difference and single matches count as full. Every other way adds its amount.
     */
    static boolean isFullMatch(String receredway) {
        return ReceredWayEnum.DIFFERMATCH.getValue().equals(receredway)
                || ReceredWayEnum.SINGLEMATCH.getValue().equals(receredway);
    }

    /** Nothing for a target without match amounts (a detail matched to a detail). */
    private static void addToHeader(DynamicObject bill, BigDecimal amount, boolean full) {
        if (!bill.containsProperty("matchamount")) {
            return;
        }
        String amountField = "matchamount";
        // The first amount field present wins. If none is present, matchamount itself serves as
        // the total.
        for (String field : BILL_AMOUNT_FIELDS) {
            if (bill.containsProperty(field)) {
                amountField = field;
                break;
            }
        }
        add(bill, amountField, "matchamount", "matchflag", amount, full);
    }

    /** matched += amount (or = amount of the target when full), not below 0; flag from both. */
    private static void add(DynamicObject target, String amountField, String matchField, String flagField,
                            BigDecimal amount, boolean full) {
        BigDecimal total = target.getBigDecimal(amountField);
        BigDecimal matched = target.getBigDecimal(matchField);
        // A full match ignores amount and never lowers the value. Example: total 100 with matched
        // 30 gives 100, and matched 120 stays 120.
        matched = full ? matched.max(total) : matched.add(amount);
        // A cancel larger than the matched amount ends at 0, not below.
        if (matched.signum() < 0) {
            matched = BigDecimal.ZERO;
        }
        target.set(matchField, matched);
        // The flag comes from the clamped value.
        target.set(flagField, flagOf(matched, total));
    }

    /** Fills the open rows in order with the amount (all rows fully when full). */
    private static void allocate(List<DynamicObject> rows, BigDecimal amount, boolean full) {
        BigDecimal rest = amount;
        for (DynamicObject row : rows) {
            if (full) {
                // A full match marks every row full, whatever the amount.
                add(row, "e_amount", "e_matchamount", "entrymatchflag", BigDecimal.ZERO, true);
                continue;
            }
            if (rest.signum() <= 0) {
                break;
            }
            // open is the row amount less its matched amount. Rows already at or above their
            // amount are skipped.
            BigDecimal open = row.getBigDecimal("e_amount").subtract(row.getBigDecimal("e_matchamount"));
            if (open.signum() > 0) {
                // Example: open [50, 30] and an amount of 60. The first row takes 50 and the
                // second takes 10. Whatever remains after the last row is not recorded anywhere.
                BigDecimal take = open.min(rest);
                add(row, "e_amount", "e_matchamount", "entrymatchflag", take, false);
                rest = rest.subtract(take);
            }
        }
    }

    /**
     * The header matched amount is the sum of the rows. The flag is '1' only if every row is '1',
     * and '0' only if no row is '1' or '2'; otherwise it is '2'.
     */
    private static void headerFromRows(DynamicObject bill, List<DynamicObject> rows) {
        BigDecimal sum = BigDecimal.ZERO;
        boolean all = true;
        boolean none = true;
        for (DynamicObject row : rows) {
            sum = sum.add(row.getBigDecimal("e_matchamount"));
            String flag = row.getString("entrymatchflag");
            all &= AutoMatchFlagEnum.ALL.getValue().equals(flag);
            none &= !AutoMatchFlagEnum.ALL.getValue().equals(flag) && !AutoMatchFlagEnum.PART.getValue().equals(flag);
        }
        bill.set("matchamount", sum);
        bill.set("matchflag", all ? AutoMatchFlagEnum.ALL.getValue()
                : none ? AutoMatchFlagEnum.NONE.getValue() : AutoMatchFlagEnum.PART.getValue());
    }

    private static String flagOf(BigDecimal matched, BigDecimal total) {
        // Example with total 100: matched 0 gives '0', 40 gives '2', and 100 or 120 gives '1'.
        if (matched.signum() <= 0) {
            return AutoMatchFlagEnum.NONE.getValue();
        }
        return matched.compareTo(total) >= 0 ? AutoMatchFlagEnum.ALL.getValue() : AutoMatchFlagEnum.PART.getValue();
    }

    /** The matchable entry rows of the bill (empty for bills without them). */
    private static List<DynamicObject> entryRows(DynamicObject bill) {
        // The first non-empty collection among entry and entrys is used.
        for (String name : ENTRY_NAMES) {
            if (bill.containsProperty(name)) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(name);
                if (!rows.isEmpty()) {
                    // Returns the bill's own collection, so changes to these rows change the bill.
                    return rows;
                }
            }
        }
        return Collections.emptyList();
    }

    private static DynamicObject findRow(List<DynamicObject> rows, long entryId) {
        for (DynamicObject row : rows) {
            if (row.getLong("id") == entryId) {
                return row;
            }
        }
        return null;
    }
}
