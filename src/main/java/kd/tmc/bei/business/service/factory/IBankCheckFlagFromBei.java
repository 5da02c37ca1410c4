package kd.tmc.bei.business.service.factory;

/** Tells whether a bill's bank check flag came from the bank interface (the bill was paid through it). */
public interface IBankCheckFlagFromBei {

    /**
     * The shown implementations return TRUE or FALSE, never null.
     */
    Boolean bankCheckFlagFromBei(Long billId);
}
