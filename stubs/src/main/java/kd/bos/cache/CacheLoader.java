// Stand-in for the host's cache loader callback.
package kd.bos.cache;

public interface CacheLoader<T> {

    T load();
}
