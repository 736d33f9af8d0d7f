/*
 * A hook whose boolean result decides whether a proxied rule function call goes ahead.
 */
package kd.epm.epbs.business.rules.support.proxy;

import java.lang.reflect.Method;

/**
 * Called before a proxied rule function runs; false skips the call.
 */
public interface MethodHandler {

    boolean beforeExecute(Object target, Method method, Object[] args);
}
