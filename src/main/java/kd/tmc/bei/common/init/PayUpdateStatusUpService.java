package kd.tmc.bei.common.init;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Compensation for bank pay bills (bei_bankpaybill). The bank status is the bank's final word once it is
 * final, and the bill status must follow it:
 * bankstatus "success" -> billstatus "paid"; bankstatus "fail" -> billstatus "failed".
 * Bills with any other bank status (not sent, processing, ...) are left alone.
 */
public class PayUpdateStatusUpService {

    private static final Log logger = LogFactory.getLog(PayUpdateStatusUpService.class);

    /** {bank status, bill status it implies} */
    private static final String[][] FINAL_STATUS = {{"success", "paid"}, {"fail", "failed"}};

    /**
     * @return the number of bills whose bill status was changed
     */
    public static int update() {
        List<Object[]> params = new ArrayList<>(FINAL_STATUS.length);
        for (String[] status : FINAL_STATUS) {
            // The parameter order follows the SQL: the new bill status, the bank status, then the
            // same bill status again. For example, {"paid", "success", "paid"}.
            params.add(new Object[]{status[1], status[0], status[1]});
        }
        // The <> guard counts only bills actually changed, so a second run straight after the
        // first returns 0.
        int count = InitSql.update("update t_bei_bankpaybill set fbillstatus = ? where fbankstatus = ? and fbillstatus <> ?", params);
        logger.info("PayUpdateStatusUpService.update changed {} bank pay bills", count);
        return count;
    }
}
