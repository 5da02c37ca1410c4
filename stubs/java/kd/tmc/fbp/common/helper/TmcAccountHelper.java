// Stand-in for the suite's base library: bank account helper.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class TmcAccountHelper {

    /** The org that created the account (bd_accountbanks.createorg), else its company; null when neither is set. */
    public static Long getCreateOrgByBankAcct(DynamicObject acct) {
        if (acct == null) {
            return null;
        }
        // The given object may carry only some fields, so the two are read from the stored account.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(acct.getPkValue(), "bd_accountbanks", "createorg,company");
        DynamicObject src = stored == null ? acct : stored;
        long org = src.containsProperty("createorg") ? src.getLong("createorg_id") : 0L;
        if (org == 0L && src.containsProperty("company")) {
            org = src.getLong("company_id");
        }
        return org == 0L ? null : org;
    }
}
