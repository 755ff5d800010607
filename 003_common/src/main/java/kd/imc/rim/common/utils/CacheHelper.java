package kd.imc.rim.common.utils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Strings in the platform's distributed cache, in the region of this application.
 */
public class CacheHelper {

    private static final String REGION = "rim";

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    /** The cached value, or null. */
    public static String get(String key) {
        return cache().get(key);
    }

    public static void put(String key, String value, int timeoutSeconds) {
        cache().put(key, value, timeoutSeconds);
    }

    public static void remove(String key) {
        cache().remove(key);
    }
}
