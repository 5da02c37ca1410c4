package kd.tmc.bei.business.opservice.queryinfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A scheduled balance query: the bei_queryrequest it belongs to and the bd_accountbanks ids to query.
 */
public class BalanceQueryInfo implements Serializable {
    /**
     * Serializable so the query can be handed on as one object.
     */
    private static final long serialVersionUID = 1L;

    private long requestId;
    private List<Long> accountIds = new ArrayList<>();

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    /**
     * Returns the live list, so adding to it changes this object. It is empty until filled and is
     * null only if null is set.
     */
    public List<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(List<Long> accountIds) {
        this.accountIds = accountIds;
    }
}
