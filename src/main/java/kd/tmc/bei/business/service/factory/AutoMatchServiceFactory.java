package kd.tmc.bei.business.service.factory;

import kd.tmc.bei.business.service.factory.impl.AutoMatchServiceImpl;

/** Gives the service that runs a match (or a cancel of one) as one TCC transaction. */
public class AutoMatchServiceFactory {

    /**
     * One instance serves every caller, so per-call state must not live in its fields.
     */
    private static final AutoMatchServiceImpl AUTO_MATCH_SERVICE = new AutoMatchServiceImpl();

    public static AutoMatchServiceImpl getAutoMatchService() {
        return AUTO_MATCH_SERVICE;
    }
}
