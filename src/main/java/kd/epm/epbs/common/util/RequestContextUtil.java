/*
 * Swaps the thread's request context for the given one while the action runs.
 */
package kd.epm.epbs.common.util;

import java.util.function.Consumer;

import kd.bos.context.RequestContext;

/**
 * Runs code under a given request context and puts the thread's own context back afterwards.
 */
public class RequestContextUtil {

    private RequestContextUtil() {
    }

    public static void runWithCtx(RequestContext ctx, Consumer<RequestContext> action) {
        RequestContext old = RequestContext.get();
        RequestContext.set(ctx);
        try {
            action.accept(ctx);
        } finally {
            // Being in finally, the previous context, whatever it was, is restored even when the
            // action throws.
            RequestContext.set(old);
        }
    }
}
