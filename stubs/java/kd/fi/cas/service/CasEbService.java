// Stand-in for the cashier app's bank service: records and logs the bank-bill status syncs it is asked for.
package kd.fi.cas.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CasEbService {
    private static final Log logger = LogFactory.getLog(CasEbService.class);

    /** Every sync asked for in this JVM, as "entity json" (for the host and tests). */
    public static final List<String> SYNCED = Collections.synchronizedList(new ArrayList<String>());

    public void syncBankBillStatus(String entity, String json) {
        logger.info("syncBankBillStatus " + entity + " " + json);
        SYNCED.add(entity + " " + json);
    }
}
