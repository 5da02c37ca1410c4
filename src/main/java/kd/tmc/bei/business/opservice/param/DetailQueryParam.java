/*
 * A plain mutable holder for the two range bounds, read and written only through its getters and
 * setters.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;

/**
 * Date range of a transaction-detail query (both days inclusive).
 */
public class DetailQueryParam {
    /**
     * Both dates stay null until set, and nothing checks that the begin date precedes the end
     * date.
     */
    private Date beginDate;
    private Date endDate;

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
