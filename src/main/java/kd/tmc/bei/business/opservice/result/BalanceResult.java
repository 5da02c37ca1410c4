package kd.tmc.bei.business.opservice.result;

/**
 * Outcome of a balance query: errMsg is empty when every account was queried and stored.
 */
public class BalanceResult {
    /**
     * Starts empty, so a result with no error set reads as success.
     */
    private String errMsg = "";

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
