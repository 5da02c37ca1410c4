// Stand-in for the host platform's cache factory: gives a cache region by name.
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return new DistributeSessionlessCache();
    }
}
