package kd.sdk.tmc.bei.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Finds the receive/pay rule (bei_recpayrule) each transaction detail meets: the first enabled
 * rule in seq order whose direction ('rec' credit, 'pay' debit, blank both), opposite party and
 * keyword (contained in the description) fit the detail. Blank conditions fit every detail.
 */
public class RecPayRuleMatchUtil {

    /** One bean per detail that meets a rule; details meeting none get no bean. */
    public static List<MatchResultBean> match(Object[] detailIds) {
        List<MatchResultBean> result = new ArrayList<>();
        List<DynamicObject> rules = new ArrayList<>();
        for (DynamicObject rule : QueryServiceHelper.query("bei_recpayrule", "id,name,enable,seq,direction,oppunit,keyword",
                new QFilter[0])) {
            if (rule.getBoolean("enable")) {
                rules.add(rule);
            }
        }
        // Rules with equal seq are ordered by id, so the same rule wins on every run.
        rules.sort(Comparator.comparingInt((DynamicObject r) -> r.getInt("seq")).thenComparingLong(r -> r.getLong("id")));
        DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail",
                "id,creditamount,debitamount,oppunit,description", new QFilter("id", "in", detailIds).toArray());
        for (DynamicObject detail : details) {
            // Any non-zero credit makes the detail 'rec'. A zero credit, including a detail with
            // no amount at all, counts as 'pay'.
            String direction = detail.getBigDecimal("creditamount").compareTo(BigDecimal.ZERO) != 0 ? "rec" : "pay";
            for (DynamicObject rule : rules) {
                if (fits(rule.getString("direction"), direction, true)
                        && fits(rule.getString("oppunit"), detail.getString("oppunit"), false)
                        && fits(rule.getString("keyword"), detail.getString("description"), false)) {
                    result.add(new MatchResultBean(detail.getLong("id"), rule.getString("name")));
                    // Only the first fitting rule counts, so one detail never gets two beans.
                    break;
                }
            }
        }
        return result;
    }

    /** A blank condition fits anything; otherwise the value equals it or (not exact) contains it. */
    private static boolean fits(String condition, String value, boolean exact) {
        String c = condition.trim();
        // Direction compares whole trimmed values ignoring case. Opposite party and keyword are
        // case-sensitive substring tests.
        return c.isEmpty() || (exact ? c.equalsIgnoreCase(value.trim()) : value.contains(c));
    }
}
