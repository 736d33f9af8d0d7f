// Host stand-in: the registry of remote services. Every "host-services.properties" on the class path (and stubs'
// own host/host-services.properties) maps "<app>.<ServiceName>" to the class that serves it; a call finds the method
// by name and arguments and is served as a request of its own.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.ClassUtils;

public final class Services {

    private static final String RESOURCE = "host-services.properties";
    private static Properties registry;
    private static final Map<String, Object> INSTANCES = new HashMap<>();

    private Services() {
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            registry = new Properties();
            try {
                // stubs' own file is host/host-services.properties, as stubs' resources share the class path's root
                for (String name : new String[] {RESOURCE, "host/" + RESOURCE}) {
                    Enumeration<URL> urls = Services.class.getClassLoader().getResources(name);
                    while (urls.hasMoreElements()) {
                        try (InputStream in = urls.nextElement().openStream()) {
                            registry.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return registry;
    }

    /** The class name serving a service of an app: that app's own registration only. */
    public static String className(String app, String service) {
        return registry().getProperty(app + "." + service);
    }

    public static boolean has(String app) {
        for (String key : registry().stringPropertyNames()) {
            if (key.startsWith(app + ".")) {
                return true;
            }
        }
        return false;
    }

    public static Object invoke(String app, String service, String method, Object[] args) {
        String cls = className(app, service);
        if (cls == null) {
            throw new IllegalStateException("no service registered for " + app + "." + service + " in " + RESOURCE);
        }
        Object target;
        synchronized (INSTANCES) {
            target = INSTANCES.computeIfAbsent(cls, Services::newInstance);
        }
        Object self = target;
        // served as a request of its own, as the other app would
        return Request.serve(() -> call(self, self.getClass(), method, args == null ? new Object[0] : args));
    }

    private static Object newInstance(String cls) {
        try {
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + cls, e);
        }
    }

    /** Calls the public method of that name whose parameters take the arguments (target null = static). */
    public static Object call(Object target, Class<?> type, String method, Object[] args) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(method) && fits(m.getParameterTypes(), args)) {
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getTargetException();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + method + " taking " + args.length + " arguments on " + type.getName());
    }

    private static boolean fits(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            if (args[i] != null && !ClassUtils.isAssignable(args[i].getClass(), params[i], true)) {
                return false;
            }
            if (args[i] == null && params[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }
}
