/*
 * Treats a null map the same as an empty one in both checks.
 */
package kd.epm.epbs.common.util;

import java.util.Map;

/**
 * Null-safe map checks.
 */
public class MapUtils {

    private MapUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }
}
