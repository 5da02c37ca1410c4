// Stand-in for the host platform's parameter cache: nothing is cached here, so the calls only log.
package kd.bos.param;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ParameterCache {
    private static final Log LOG = LogFactory.getLog(ParameterCache.class);

    public static void removeParameter(String cloudId, String appId) {
        LOG.info("parameter cache cleared: {}/{}", cloudId, appId);
    }

    public static void removeBatchParameter(String cloudId, String appId) {
        LOG.info("batch parameter cache cleared: {}/{}", cloudId, appId);
    }
}
