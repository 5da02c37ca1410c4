package kd.tmc.bei.business.service.factory.impl;

/** Transfer handle bills (ifm_transhandlebill): was the bank check flag set by the bank interface. */
public class TransHandleBankCheckFlagImpl extends AbstractBankCheckFlagFromBei {

    private static final TransHandleBankCheckFlagImpl INSTANCE = new TransHandleBankCheckFlagImpl();

    private TransHandleBankCheckFlagImpl() {
        // Only rows typed ifm_transhandlebill count. The same id under another type gives FALSE.
        super("ifm_transhandlebill");
    }

    public static TransHandleBankCheckFlagImpl getInstance() {
        return INSTANCE;
    }
}
