package kd.tmc.bei.business.opservice.helper;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.helper.CasBotpHelper;
import kd.tmc.bei.common.constants.DBRouteConst;
import kd.tmc.bei.common.enums.ReceredTypeEnum;

/**
 * Same-name (own account to own account) transfers: a rule makes one bill for both sides, so the
 * debit detail of one own account and the credit detail of the other both link to it. When the
 * rule-made links of some details are cancelled, the paired details (linked to the same bill,
 * other direction, same amount) lose their link to that bill too.
 */
public class DealTheSameNameTransHelper {

    private static final Log LOGGER = LogFactory.getLog(DealTheSameNameTransHelper.class);

    /**
     * @param details    the cancelled details (with their link rows)
     * @param billEntity the bill entity the rule made (cas_paybill or cas_recbill)
     */
    public static void dealCancleRuleSameNameTrans(List<DynamicObject> details, String billEntity) {
        // Cancelled details are excluded from the pair search below, so two details cancelled
        // together do not unlink each other.
        Set<Long> cancelIds = new HashSet<>();
        for (DynamicObject detail : details) {
            cancelIds.add(detail.getLong("id"));
        }
        for (DynamicObject detail : details) {
            Set<Long> billIds = new HashSet<>();
            for (DynamicObject row : detail.getDynamicObjectCollection("recedbillentry")) {
                // The row's bill type is normalized so pay bill variants compare equal to
                // billEntity.
                if (billEntity.equals(AutoMatchServiceHelper.getRecedBillType(row.getString("e_recedbilltype")))) {
                    billIds.add(row.getLong("e_recedbillid"));
                }
            }
            // The direction is debit when debitamount is non-zero, and credit otherwise.
            boolean debit = detail.getBigDecimal("debitamount").signum() != 0;
            BigDecimal amount = detail.getBigDecimal(debit ? "debitamount" : "creditamount");
            // Skips details with no link to billEntity or with a zero amount.
            if (billIds.isEmpty() || amount.signum() == 0) {
                continue;
            }
            // A pair is a detail linked to one of these bills, in the other direction, with the
            // same amount.
            DynamicObject[] pairs = BusinessDataServiceHelper.load("bei_transdetail_cas",
                    "id,creditamount,debitamount,confirmamount,unconfirmamount,receredtype,receredway,isreced,ishandlink,"
                            + "autorecorpay,rulename,recedbilltype,recedbillnumber," + AutoMatchHelper.getMatchFieldStringKeys(),
                    new QFilter[]{new QFilter("recedbillentry.e_recedbillid", "in", billIds),
                            new QFilter("id", "not in", cancelIds),
                            new QFilter(debit ? "creditamount" : "debitamount", "=", amount)});
            for (DynamicObject pair : pairs) {
                // The link rows are removed before the relation rows are deleted.
                unlink(pair, billIds);
                // Deletes every relation row from the pair to billEntity, not only those to
                // billIds. The route depends on whether billEntity is listed in mTmcDb.
                CasBotpHelper.deleteRation(AutoMatchServiceHelper.mTmcDb.contains(billEntity) ? DBRouteConst.TMC : DBRouteConst.cas,
                        pair.getLong("id"), false, new String[]{billEntity});
                LOGGER.info("same-name transfer: detail {} unlinked from {} {}", pair.getLong("id"), billEntity, billIds);
            }
            if (pairs.length > 0) {
                // The pairs of one detail are saved together in a single call.
                SaveServiceHelper.save(pairs);
            }
        }
    }

    /**
     * Drops the pair's links to the bills and their amounts from its confirmed amount; a pair left
     * without links (or nothing confirmed) goes back to pending.
     */
    private static void unlink(DynamicObject pair, Set<Long> billIds) {
        // Rows are removed through the iterator so the collection can change during the loop.
        DynamicObjectCollection rows = pair.getDynamicObjectCollection("recedbillentry");
        BigDecimal removed = BigDecimal.ZERO;
        for (Iterator<DynamicObject> it = rows.iterator(); it.hasNext(); ) {
            DynamicObject row = it.next();
            if (billIds.contains(row.getLong("e_recedbillid"))) {
                removed = removed.add(row.getBigDecimal("e_amount"));
                it.remove();
            }
        }
        // The pair's amount is creditamount when that is non-zero, and debitamount otherwise.
        BigDecimal amount = pair.getBigDecimal("creditamount").signum() != 0
                ? pair.getBigDecimal("creditamount") : pair.getBigDecimal("debitamount");
        // With no links left, confirmamount is 0. Otherwise the removed amounts are subtracted,
        // not below 0. Example: confirmed 300, removed 100, amount 500 gives confirmed 200 and
        // unconfirmed 300.
        BigDecimal confirm = rows.isEmpty() ? BigDecimal.ZERO : pair.getBigDecimal("confirmamount").subtract(removed).max(BigDecimal.ZERO);
        pair.set("confirmamount", confirm);
        pair.set("unconfirmamount", amount.subtract(confirm));
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            numbers.add(row.getString("e_recedbillnumber"));
        }
        // Rebuilt from the remaining rows in row order, with each number listed once.
        pair.set("recedbillnumber", String.join(",", numbers));
        if (rows.isEmpty()) {
            // With no links left, the pair is reset to pending in full.
            AutoMatchHelper.deleteRecedBillEntry(pair);
            pair.set("receredtype", ReceredTypeEnum.UNRECERED.getValue());
            pair.set("receredway", "");
            pair.set("rulename", "");
            pair.set("isreced", false);
            pair.set("ishandlink", false);
            pair.set("autorecorpay", false);
        } else if (confirm.signum() == 0) {
            pair.set("receredtype", ReceredTypeEnum.UNRECERED.getValue());
        }
    }
}
