/*
 * Hands out one shared cache built once at class load.
 */
package kd.epm.epbs.common.cache.factory;

import kd.bos.cache.CacheConfigInfo;
import kd.epm.epbs.common.cache.CustomLocalMemoryCache;
import kd.epm.epbs.common.cache.ICache;

/** Makes the module's in-memory caches. */
public class CacheGenFactory {

    /**
     * Created once and returned to every caller, so all callers share one map and its entries.
     */
    private static final ICache<String, Object> STATIC_MAP_CACHE = new CustomLocalMemoryCache<>(new CacheConfigInfo());

    private CacheGenFactory() {
    }

    /** A process-wide map cache without expiry. */
    public static ICache<String, Object> getStaticMapCache() {
        return STATIC_MAP_CACHE;
    }
}
