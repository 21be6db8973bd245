// Stand-in for the platform's cache factory: hands out in-memory caches.
package kd.bos.cache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    private final java.util.Map<String, DistributeSessionlessCache> regions = new java.util.concurrent.ConcurrentHashMap<>();

    /** The shared string cache of a region. */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }
}
