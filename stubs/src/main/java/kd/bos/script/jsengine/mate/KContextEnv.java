// Stand-in for the host's per-thread binding of the JavaScript engine context.
package kd.bos.script.jsengine.mate;

import kd.bos.script.jsengine.KContext;

public class KContextEnv {

    private static final ThreadLocal<KContext> CURRENT = new ThreadLocal<>();

    public static void enter(KContext context) {
        CURRENT.set(context);
    }

    public static KContext current() {
        return CURRENT.get();
    }

    /** Unbinds the thread's context, so KContext.get() returns null again. */
    public static void exit() {
        CURRENT.remove();
    }
}
