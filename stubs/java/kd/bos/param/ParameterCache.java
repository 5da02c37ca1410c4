// Stand-in for the host platform's parameter cache: an in-memory map that the calls clear.
package kd.bos.param;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ParameterCache {
    private static final Log LOG = LogFactory.getLog(ParameterCache.class);
    /** Cached parameters keyed by "cloud/app"; nothing in this stand-in fills it, the calls clear it. */
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static void removeParameter(String cloudId, String appId) {
        CACHE.remove(cloudId + "/" + appId);
        LOG.info("parameter cache cleared: {}/{}", cloudId, appId);
    }

    public static void removeBatchParameter(String cloudId, String appId) {
        CACHE.remove(cloudId + "/" + appId + "/batch");
        LOG.info("batch parameter cache cleared: {}/{}", cloudId, appId);
    }
}
