/*
 * Two process-wide caches created at class load and shared by every caller. Both map String keys
 * to Object values, so callers cast what they read. COMMON uses a default config; TEMPORARY sets a
 * timeout.
 */
package kd.epm.epbs.common.cache.helper;

import kd.bos.cache.CacheConfigInfo;
import kd.epm.epbs.common.cache.CustomLocalMemoryCache;
import kd.epm.epbs.common.cache.ICache;

/** The module's shared caches: the common one keeps entries until cleared, the temporary one for ten minutes. */
public class GlobalCacheServiceHelper {

    private static final ICache<String, Object> COMMON = new CustomLocalMemoryCache<>(new CacheConfigInfo());
    private static final ICache<String, Object> TEMPORARY;

    static {
        CacheConfigInfo config = new CacheConfigInfo();
        // In seconds, because CustomLocalMemoryCache passes it to expireAfterWrite with
        // TimeUnit.SECONDS: 600 seconds is ten minutes after each write.
        config.setTimeout(600);
        TEMPORARY = new CustomLocalMemoryCache<>(config);
    }

    private GlobalCacheServiceHelper() {
    }

    public static ICache<String, Object> getCommonCache() {
        return COMMON;
    }

    public static ICache<String, Object> getTemporaryCache() {
        return TEMPORARY;
    }
}
