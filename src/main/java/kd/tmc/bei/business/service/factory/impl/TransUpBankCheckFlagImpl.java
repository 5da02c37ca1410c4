package kd.tmc.bei.business.service.factory.impl;

/** Transfer up bills (fca_transupbill): was the bank check flag set by the bank interface. */
public class TransUpBankCheckFlagImpl extends AbstractBankCheckFlagFromBei {

    private static final TransUpBankCheckFlagImpl INSTANCE = new TransUpBankCheckFlagImpl();

    private TransUpBankCheckFlagImpl() {
        // Only rows typed fca_transupbill count. The same id under another type gives FALSE.
        super("fca_transupbill");
    }

    public static TransUpBankCheckFlagImpl getInstance() {
        return INSTANCE;
    }
}
