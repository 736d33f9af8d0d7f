/*
 * Lists class names under a package and then keeps those carrying an annotation. It asks the class
 * loader for every resource root of the package path, reads the entries of jar roots and walks
 * directory roots; roots of other URL protocols are skipped. Names go into a LinkedHashSet, so a
 * class found in several roots appears once, in order of discovery.
 */
package kd.epm.epbs.common.util;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the classes of a package and its subpackages, in directories or jars on the class path.
 */
public class PackageScanner {

    /**
     * Classes under the package (subpackages included) that carry the annotation, directly or
     * inherited. Classes that cannot be loaded are left out.
     */
    @SuppressWarnings("unchecked")
    public static <T> Set<Class<? extends T>> scanPackageByAnnotation(String packageName,
                                                                      Class<? extends Annotation> annotation,
                                                                      ClassLoader loader) {
        Set<Class<? extends T>> result = new LinkedHashSet<>();
        for (String className : scanClassNames(packageName, loader)) {
            try {
                // initialize false loads the class without running its static initializers.
                Class<?> clazz = Class.forName(className, false, loader);
                // isAnnotationPresent sees an annotation on a superclass only when that annotation
                // type is marked @Inherited.
                if (clazz.isAnnotationPresent(annotation)) {
                    result.add((Class<? extends T>) clazz);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // not loadable here: skipped
            }
        }
        return result;
    }

    private static Set<String> scanClassNames(String packageName, ClassLoader loader) {
        Set<String> names = new LinkedHashSet<>();
        String path = packageName.replace('.', '/');
        try {
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        // The path plus "/" keeps out sibling packages that share the prefix, such
                        // as a.bc for a.b, while deeper entries keep subpackages; e.g.
                        // "a/b/c/D.class" becomes "a.b.c.D", and nested classes such as D$E come
                        // along.
                        if (name.startsWith(path + "/") && name.endsWith(".class")) {
                            names.add(name.substring(0, name.length() - 6).replace('/', '.'));
                        }
                    }
                } else if ("file".equals(url.getProtocol())) {
                    // File URLs hold percent-escapes, e.g. for spaces, which must be decoded
                    // before the path names a real directory.
                    scanDir(new File(URLDecoder.decode(url.getFile(), StandardCharsets.UTF_8.name())), packageName, names);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("scan package " + packageName + " failed", e);
        }
        return names;
    }

    private static void scanDir(File dir, String packageName, Set<String> names) {
        File[] files = dir.listFiles();
        // listFiles gives null for a path that is not a readable directory.
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // Each directory level extends the package name, matching the dotted names the jar
                // branch builds.
                scanDir(f, packageName + "." + f.getName(), names);
            } else if (f.getName().endsWith(".class")) {
                names.add(packageName + "." + f.getName().substring(0, f.getName().length() - 6));
            }
        }
    }
}
