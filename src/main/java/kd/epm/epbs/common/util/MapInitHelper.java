/*
 * Builds a mutable HashMap from alternating keys and values, e.g. ofMap("a", 1, "b", 2).
 */
package kd.epm.epbs.common.util;

import java.util.HashMap;
import java.util.Map;

public class MapInitHelper {

    private MapInitHelper() {
    }

    /** A mutable map of key, value, key, value, ... */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> ofMap(Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("ofMap needs key/value pairs");
        }
        Map<K, V> map = new HashMap<>(keysAndValues.length);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // The casts are unchecked, so a key or value of the wrong type only fails where the
            // caller reads it; a repeated key keeps its last value.
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }
}
