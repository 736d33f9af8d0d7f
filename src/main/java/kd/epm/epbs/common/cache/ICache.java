/*
 * A small cache contract: lookup without loading, put, and removal by key, by key prefix or all at
 * once. Callers must treat a null lookup as a miss.
 */
package kd.epm.epbs.common.cache;

/** A key-value cache whose entries may go away at any time. */
public interface ICache<K, V> {

    V getIfPresent(K key);

    void put(K key, V value);

    void invalidateByKey(K key);

    /** Drops the entries whose key text starts with the prefix. */
    void invalidateStartsWithKey(String prefix);

    void invalidateAll();
}
