/*
 * Puts a fixed prefix on every key before passing it to ThreadCache, which keeps these entries
 * apart from other users of that cache. Keys become text by concatenation, so two keys with the
 * same string form share one entry.
 */
package kd.epm.epbs.business.rules.trace;

import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;

/**
 * Per-execution memo of rule trace messages, kept in the request's thread cache.
 */
public class TraceLogCache {

    private static final String PREFIX = "TraceLogCache.";

    /** The value stored under key, created by the supplier and stored when absent. */
    public static <T> T get(Object key, Supplier<T> supplier) {
        return ThreadCache.get(PREFIX + key, supplier);
    }

    /** The value stored under key, or null. */
    public static Object get(Object key) {
        return ThreadCache.get(PREFIX + key);
    }

    public static void put(Object key, Object value) {
        ThreadCache.put(PREFIX + key, value);
    }
}
