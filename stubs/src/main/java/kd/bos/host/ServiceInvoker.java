// Stand-in host (not platform API): finds this app's service classes and calls their methods (static, or on a new instance).
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ServiceInvoker {
    /** the class named simpleName in package pkg or below it (the platform's service registry by name) */
    public static Class<?> findClass(String pkg, String simpleName) {
        String dir = pkg.replace('.', '/');
        List<String> found = new ArrayList<>();
        try {
            Enumeration<URL> roots = Thread.currentThread().getContextClassLoader().getResources(dir);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    scan(new File(url.toURI()), dir, simpleName + ".class", found);
                } else if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        for (Enumeration<JarEntry> es = jar.entries(); es.hasMoreElements(); ) {
                            String name = es.nextElement().getName();
                            if (name.startsWith(dir + "/") && name.endsWith("/" + simpleName + ".class")) {
                                found.add(name);
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot scan the classpath for " + simpleName, e);
        }
        if (found.size() != 1) {
            throw new IllegalArgumentException("service '" + simpleName + "': " + found.size() + " classes of that name under " + pkg + " " + found);
        }
        String cls = found.get(0);
        return load(cls.substring(0, cls.length() - ".class".length()).replace('/', '.'));
    }

    private static void scan(File dir, String path, String fileName, List<String> found) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f, path + "/" + f.getName(), fileName, found);
            } else if (f.getName().equals(fileName)) {
                found.add(path + "/" + f.getName());
            }
        }
    }

    public static Class<?> load(String className) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + className, e);
        }
    }

    /** the public method of that name taking argCount arguments (one only) */
    public static Method findMethod(Class<?> cls, String name, int argCount) {
        Method found = null;
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == argCount) {
                if (found != null) {
                    throw new IllegalArgumentException(cls.getName() + "." + name + " has several overloads with " + argCount + " parameters");
                }
                found = m;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no public method " + cls.getName() + "." + name + " with " + argCount + " parameters");
        }
        return found;
    }

    /** calls m (static, or on a new instance of cls); the method's own exception is thrown as is */
    public static Object invoke(Class<?> cls, Method m, Object[] args) {
        try {
            Object target = Modifier.isStatic(m.getModifiers()) ? null : cls.getDeclaredConstructor().newInstance();
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + cls.getName() + "." + m.getName(), e);
        }
    }
}
