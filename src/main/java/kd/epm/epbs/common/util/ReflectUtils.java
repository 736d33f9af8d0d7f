/*
 * Loads classes, creates instances and calls methods by name through reflection.
 * invokeStaticMethod and invokeMethod share one lookup that matches the runtime classes of the
 * arguments against public methods, inherited ones included. Every failure, from a missing class
 * to an exception thrown inside the called method, becomes a KDBizException with a message.
 */
package kd.epm.epbs.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.lang3.ClassUtils;

import kd.bos.exception.KDBizException;

/**
 * Classes and methods found by name, for APIs that only some versions of a library have.
 * Failures come as KDBizException.
 */
public class ReflectUtils {

    private ReflectUtils() {
    }

    public static boolean isClazz(String className) {
        try {
            // LinkageError is caught too, so a class that is present but cannot be loaded counts
            // as absent; getClazz lets that error through.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public static Class<?> getClazz(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new KDBizException("class not found: " + className);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className) {
        try {
            // Needs a no-argument constructor that this class can reach; a missing or inaccessible
            // one ends in KDBizException.
            return (T) getClazz(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("cannot create " + className + ": " + e);
        }
    }

    public static Object invokeStaticMethod(String className, String methodName, Object... args) {
        return invoke(getClazz(className), null, methodName, args);
    }

    public static Object invokeMethod(Object target, String methodName, Object... args) {
        return invoke(target.getClass(), target, methodName, args);
    }

    /** Calls the first public method of that name whose parameters take the arguments (boxing included). */
    private static Object invoke(Class<?> type, Object target, String methodName, Object[] args) {
        Object[] actual = args == null ? new Object[0] : args;
        Class<?>[] argTypes = new Class<?>[actual.length];
        for (int i = 0; i < actual.length; i++) {
            // A null argument has no class, and ClassUtils.isAssignable lets that fit any
            // non-primitive parameter.
            argTypes[i] = actual[i] == null ? null : actual[i].getClass();
        }
        for (Method m : type.getMethods()) {
            // getMethods gives no fixed order, so when two overloads both accept the arguments,
            // which one runs is not fixed. E.g. invokeMethod(list, "add", "x") matches
            // add(Object), while add(int, Object) fails on the argument count. Static methods also
            // match when a target is given.
            if (m.getName().equals(methodName) && (target != null || Modifier.isStatic(m.getModifiers()))
                    && ClassUtils.isAssignable(argTypes, m.getParameterTypes(), true)) {
                try {
                    return m.invoke(target, actual);
                } catch (IllegalAccessException e) {
                    throw new KDBizException("cannot call " + type.getName() + "." + methodName + ": " + e);
                } catch (InvocationTargetException e) {
                    throw new KDBizException(type.getName() + "." + methodName + " failed: " + e.getTargetException());
                }
            }
        }
        throw new KDBizException("no method " + type.getName() + "." + methodName + " for " + actual.length + " argument(s)");
    }
}
