// Stand-in for the host platform's TCC coordinator: runs one distributed transaction in this JVM.
package kd.bos.kdtx.sdk.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DtxCoordinator {
    private static final Log LOG = LogFactory.getLog(DtxCoordinator.class);

    /**
     * Try on each participant in order; when all pass, confirm on each in order inside one
     * TX.requiresNew() (its commit listeners run after the commit). When a Try throws, cancel runs
     * on every participant tried so far (the failing one included) and the exception is rethrown.
     * When a confirm throws, the confirm transaction rolls back, cancel runs on every participant
     * and the exception is rethrown.
     */
    @SafeVarargs
    public static void execute(Object param, Class<? extends TCCAdapterService>... participants) throws Exception {
        List<TCCAdapterService> services = new ArrayList<>(participants.length);
        for (Class<? extends TCCAdapterService> cls : participants) {
            services.add(cls.getDeclaredConstructor().newInstance());
        }
        List<TCCAdapterService> tried = new ArrayList<>(services.size());
        for (TCCAdapterService service : services) {
            tried.add(service);
            try {
                LOG.info("dtx try {}", service.getClass().getSimpleName());
                service.Try(param);
            } catch (Exception e) {
                LOG.warn("dtx try failed in {}: {}", service.getClass().getSimpleName(), e.getMessage());
                cancelAll(tried, param);
                throw e;
            }
        }
        Exception failure = null;
        TXHandle tx = TX.requiresNew("dtx-confirm");
        try {
            try {
                for (TCCAdapterService service : services) {
                    LOG.info("dtx confirm {}", service.getClass().getSimpleName());
                    service.confirm(param, null);
                }
            } catch (Exception e) {
                failure = e;
                tx.markRollback();
            }
        } finally {
            try {
                tx.close();
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            LOG.warn("dtx confirm failed: {}", failure.getMessage());
            cancelAll(services, param);
            throw failure;
        }
    }

    private static void cancelAll(List<TCCAdapterService> services, Object param) {
        for (TCCAdapterService service : services) {
            try {
                LOG.info("dtx cancel {}", service.getClass().getSimpleName());
                service.cancel(param);
            } catch (Exception e) {
                LOG.error("dtx cancel failed in " + service.getClass().getSimpleName(), e);
            }
        }
    }
}
