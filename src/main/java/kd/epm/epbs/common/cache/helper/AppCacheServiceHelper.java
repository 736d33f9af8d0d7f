/*
 * Drops every entry of both shared caches at once; later reads miss until their values are stored
 * again.
 */
package kd.epm.epbs.common.cache.helper;

/** The caches this application keeps in the process's memory. */
public class AppCacheServiceHelper {

    private AppCacheServiceHelper() {
    }

    /** Empties the application's local caches, the common and the temporary one. */
    public static void clear() {
        GlobalCacheServiceHelper.getCommonCache().invalidateAll();
        GlobalCacheServiceHelper.getTemporaryCache().invalidateAll();
    }
}
