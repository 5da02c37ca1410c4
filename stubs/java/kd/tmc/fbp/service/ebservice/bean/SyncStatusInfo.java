// Stand-in for the suite's base library: bank bills whose payment status the cashier app should sync.
package kd.tmc.fbp.service.ebservice.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SyncStatusInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Ids of the bank bills to sync. */
    private List<Long> billIds = new ArrayList<>();
    /** Bank status by bill id (as text). */
    private Map<String, String> statuses = new LinkedHashMap<>();

    public List<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Long> billIds) {
        this.billIds = billIds;
    }

    public Map<String, String> getStatuses() {
        return statuses;
    }

    public void setStatuses(Map<String, String> statuses) {
        this.statuses = statuses;
    }
}
