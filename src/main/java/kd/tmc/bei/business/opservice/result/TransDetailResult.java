package kd.tmc.bei.business.opservice.result;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;

/**
 * One page of a transaction-detail query: the page's details, the total for the whole query and the
 * percentage read so far (0 when there is nothing to read).
 */
public class TransDetailResult {
    /**
     * It has no setter. Callers fill the list through the getter.
     */
    private final List<String> detailIds = new ArrayList<>();
    private List<Detail> details = new ArrayList<>();
    /**
     * The count covers the whole query, not this page.
     */
    private int totalCount;
    private int progress;
    private boolean timeOut;
    /**
     * Empty means no error, the same as in BalanceResult.
     */
    private String errMsg = "";

    public List<String> getDetailIds() {
        return detailIds;
    }

    public List<Detail> getDetails() {
        return details;
    }

    public void setDetails(List<Detail> details) {
        this.details = details;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isTimeOut() {
        return timeOut;
    }

    public void setTimeOut(boolean timeOut) {
        this.timeOut = timeOut;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
