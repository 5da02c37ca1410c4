package kd.tmc.bei.business.service.factory;

/**
 * Gives the balance service (stored balances and the gateway connection test).
 */
public final class BankServiceFacadeFactory {
    /**
     * One shared instance: every call to getBankService() returns the same service object.
     */
    private static final BankBalanceService BANK_SERVICE = new BankBalanceService();

    public static BankBalanceService getBankService() {
        return BANK_SERVICE;
    }
}
