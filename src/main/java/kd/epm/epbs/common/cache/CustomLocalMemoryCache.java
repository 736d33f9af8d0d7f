/*
 * Wraps a Guava cache built from the platform's cache config. Only a positive timeout and a
 * positive maximum size are applied, so a zero or negative value leaves entries without expiry or
 * without a size limit.
 */
package kd.epm.epbs.common.cache;

import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import kd.bos.cache.CacheConfigInfo;

/** A cache in this process's memory: entries expire after the timeout (seconds) and the oldest go past the maximum size. */
public class CustomLocalMemoryCache<K, V> implements ICache<K, V> {

    private final Cache<K, V> cache;

    public CustomLocalMemoryCache(CacheConfigInfo config) {
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
        if (config.getTimeout() > 0) {
            // Expiry counts from the last write, so reading an entry does not extend its life.
            builder.expireAfterWrite(config.getTimeout(), TimeUnit.SECONDS);
        }
        if (config.getMaxItemSize() > 0) {
            builder.maximumSize(config.getMaxItemSize());
        }
        this.cache = builder.build();
    }

    @Override
    public V getIfPresent(K key) {
        return cache.getIfPresent(key);
    }

    @Override
    public void put(K key, V value) {
        cache.put(key, value);
    }

    @Override
    public void invalidateByKey(K key) {
        cache.invalidate(key);
    }

    @Override
    public void invalidateStartsWithKey(String prefix) {
        // Removes through the live key view, so matching entries leave the cache itself. Keys
        // compare by their String.valueOf text: prefix "12" drops key 123 as well as "12a".
        cache.asMap().keySet().removeIf(k -> String.valueOf(k).startsWith(prefix));
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
