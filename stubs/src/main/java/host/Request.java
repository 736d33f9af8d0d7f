// Host stand-in: the request scope of one run; at its end the request-scoped values that are AutoCloseable
// get closed (so that what they keep until request end is saved) and the thread's caches are cleared.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;

public final class Request {

    private static final List<ThreadLocal<?>> SCOPED = new ArrayList<>();

    private Request() {
    }

    public static synchronized void register(ThreadLocal<?> local) {
        SCOPED.add(local);
    }

    /**
     * Runs a call as a request of its own on the calling thread, as another app serves a remote call: the
     * caller's request-scoped values and ThreadCache are set aside, the call's request ends when it returns, and
     * the caller's come back.
     */
    @SuppressWarnings("unchecked")
    public static <T> T serve(Supplier<T> call) {
        List<ThreadLocal<?>> locals;
        synchronized (Request.class) {
            locals = new ArrayList<>(SCOPED);
        }
        Map<ThreadLocal<?>, Object> kept = new LinkedHashMap<>();
        for (ThreadLocal<?> local : locals) {
            kept.put(local, local.get());
            local.remove();
        }
        Map<Object, Object> cache = ThreadCache.setAside();
        try {
            return call.get();
        } finally {
            end();
            ThreadCache.putBack(cache);
            for (Map.Entry<ThreadLocal<?>, Object> e : kept.entrySet()) {
                ((ThreadLocal<Object>) e.getKey()).set(e.getValue());
            }
        }
    }

    /** Ends the request on the calling thread: closes and drops request-scoped values, clears ThreadCache. */
    public static void end() {
        List<ThreadLocal<?>> locals;
        synchronized (Request.class) {
            locals = new ArrayList<>(SCOPED);
        }
        List<Object> values = new ArrayList<>(ThreadCache.values());
        for (ThreadLocal<?> local : locals) {
            values.add(local.get());
            local.remove();
        }
        ThreadCache.clear();
        for (Object v : values) {
            if (v instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) v).close();
                } catch (Exception e) {
                    throw new IllegalStateException("closing a request-scoped value failed", e);
                }
            }
        }
    }
}
