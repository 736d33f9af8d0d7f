/*
 * Caches one instance per class in a concurrent map. Each instance is built by reflection through
 * the class's no-argument constructor, and every later call gets that same instance.
 */
package kd.epm.epbs.common.configuration.register;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One shared instance per register class.
 */
public class PropRegisterFactory {

    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    private PropRegisterFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T createInstance(Class<T> type) {
        // computeIfAbsent builds at most once per class, even when calls run at the same time. A
        // failed build stores nothing and is rethrown as IllegalStateException, so the next call
        // tries again.
        return (T) INSTANCES.computeIfAbsent(type, t -> {
            try {
                return t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + t.getName(), e);
            }
        });
    }
}
