/*
 * Hands every caller the same gateway client, built once when the class loads.
 */
package kd.tmc.bei.business.ebservice.api;

/**
 * Gives the bank gateway client.
 */
public final class EBServiceFacadeFactory {
    private static final EBBankService BANK_SERVICE = new EBBankService();

    public static EBBankService getBankService() {
        return BANK_SERVICE;
    }
}
