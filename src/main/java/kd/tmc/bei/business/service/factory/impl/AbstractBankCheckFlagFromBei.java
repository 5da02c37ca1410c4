package kd.tmc.bei.business.service.factory.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.service.factory.IBankCheckFlagFromBei;
import kd.tmc.bei.common.enums.ReceredWayEnum;

/**
 * A bill's bank check flag came from the bank interface when a transaction detail posted by bank
 * payment (receredway BEIPAY) names that bill in one of its received-bill rows.
 */
abstract class AbstractBankCheckFlagFromBei implements IBankCheckFlagFromBei {

    /** The bill types (as stored in the detail's received-bill rows) of this kind of bill. */
    private final List<String> billTypes;

    AbstractBankCheckFlagFromBei(String... billTypes) {
        this.billTypes = Arrays.asList(billTypes);
    }

    /**
     * billId must not be null: it is unboxed in the comparison below.
     */
    @Override
    public Boolean bankCheckFlagFromBei(Long billId) {
        // The filter only narrows which details are read. A detail that matches on any row still
        // returns all of its rows, so each row is checked again below.
        QFilter filter = new QFilter("receredway", "=", ReceredWayEnum.BEIPAY.getValue())
                .and("recedbillentry.e_recedbillid", "=", billId);
        // One row per received-bill row of each such detail: the id and the type must be on the same row.
        for (DynamicObject row : QueryServiceHelper.query("bei_transdetail",
                "id,recedbillentry.e_recedbillid,recedbillentry.e_recedbilltype", filter.toArray())) {
            // A bill id is only unique within its entity, so the same id under another bill type
            // does not count.
            if (billId.longValue() == row.getLong("recedbillentry.e_recedbillid")
                    && billTypes.contains(row.getString("recedbillentry.e_recedbilltype"))) {
                return Boolean.TRUE;
            }
        }
        // Also returned when no BEIPAY detail names the bill at all.
        return Boolean.FALSE;
    }
}
