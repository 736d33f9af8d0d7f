/*
 * Reads the user id and name from the current thread's RequestContext, which runWithCtx may have
 * swapped.
 */
package kd.epm.epbs.common.util;

import kd.bos.context.RequestContext;

/**
 * The current user of the request.
 */
public class UserUtils {

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static String getUserName() {
        return RequestContext.get().getUserName();
    }
}
