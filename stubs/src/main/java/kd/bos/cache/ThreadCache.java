// Stand-in for the host's per-thread request cache.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<Object, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static void put(Object key, Object value) {
        CACHE.get().put(key, value);
    }

    public static Object get(Object key) {
        return CACHE.get().get(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> supplier) {
        Map<Object, Object> map = CACHE.get();
        if (!map.containsKey(key)) {
            map.put(key, supplier.get());
        }
        return (T) map.get(key);
    }

    public static void remove(Object key) {
        CACHE.get().remove(key);
    }

    public static boolean exists(Object key) {
        return CACHE.get().containsKey(key);
    }

    /** The host's own: the cached values of this thread, and clearing them at request end. */
    public static List<Object> values() {
        return new ArrayList<>(CACHE.get().values());
    }

    public static void clear() {
        CACHE.get().clear();
    }

    /** The host's own: this thread's cache, set aside for a request served within (which starts empty). */
    public static Map<Object, Object> setAside() {
        Map<Object, Object> map = CACHE.get();
        CACHE.set(new HashMap<>());
        return map;
    }

    /** The host's own: puts back a cache set aside. */
    public static void putBack(Map<Object, Object> map) {
        CACHE.set(map);
    }
}
