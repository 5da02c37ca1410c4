package kd.tmc.bei.business.service.factory.impl;

/** Transfer down bills (fca_transdownbill): was the bank check flag set by the bank interface. */
public class TransDownBankCheckFlagImpl extends AbstractBankCheckFlagFromBei {

    private static final TransDownBankCheckFlagImpl INSTANCE = new TransDownBankCheckFlagImpl();

    private TransDownBankCheckFlagImpl() {
        // Only rows typed fca_transdownbill count. The same id under another type gives FALSE.
        super("fca_transdownbill");
    }

    public static TransDownBankCheckFlagImpl getInstance() {
        return INSTANCE;
    }
}
