// Stand-in for the suite's base library: bank account helper.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public final class TmcAccountHelper {

    /** The org that created the account (bd_accountbanks.createorg), else its company; null when neither is set. */
    public static Long getCreateOrgByBankAcct(DynamicObject acct) {
        if (acct == null) {
            return null;
        }
        long org = acct.getLong("createorg_id");
        if (org == 0L) {
            org = acct.getLong("company_id");
        }
        return org == 0L ? null : org;
    }
}
