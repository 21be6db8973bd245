/*
 * Stores string values in the platform's distributed cache. All keys share the imc-rim region, and
 * each call looks up that region's cache again.
 */
package kd.imc.rim.common.utils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 平台分布式缓存的存取
 */
public class CacheHelper {

    /**
     * Callers still have to prefix their keys to keep them apart inside this region.
     */
    private static final String REGION = "imc-rim";

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    public static String get(String key) {
        return cache().get(key);
    }

    /**
     * @param timeout 有效期(秒)
     */
    public static void put(String key, String value, int timeout) {
        cache().put(key, value, timeout);
    }

    public static void remove(String key) {
        cache().remove(key);
    }
}
