package kd.tmc.bei.business.service.factory.impl;

/** Pay bills (cas_paybill and its variants): was the bank check flag set by the bank interface. */
public class PayBankCheckFlagImpl extends AbstractBankCheckFlagFromBei {

    private static final PayBankCheckFlagImpl INSTANCE = new PayBankCheckFlagImpl();

    private PayBankCheckFlagImpl() {
        // A received-bill row of any of these types counts. A pay bill variant missing from this
        // list always gives FALSE.
        super("cas_paybill", "cas_paybill_synonym", "cas_paybill_cash", "cas_paybill_spanmainpart",
                "cas_paybill_dcep");
    }

    public static PayBankCheckFlagImpl getInstance() {
        return INSTANCE;
    }
}
