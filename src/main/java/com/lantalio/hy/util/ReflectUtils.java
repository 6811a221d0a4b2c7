/*
 * Every call finds the class by name again, looks up a public method or constructor by its exact
 * parameter types, and invokes it. Any Exception is caught, its stack trace printed and null
 * returned: a missing class or method, wrong arguments, or an exception the target throws. So a
 * null result can mean a failure, or a method that returned null or void.
 */
package com.lantalio.hy.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Calls methods and constructors by class name. Classes are loaded through classLoader when it is
 * set. A failure is printed and gives null.
 */
public class ReflectUtils {
    /**
     * Static and shared: setting it changes the lookups of both invoke methods for all later
     * calls. When it is null, they use Class.forName.
     */
    public static ClassLoader classLoader;

    private static Class<?> loadClass(String className) throws ClassNotFoundException {
        if (classLoader != null) {
            return classLoader.loadClass(className);
        }
        return Class.forName(className);
    }

    public static Object invokeStaticMethod(String className, String methodName, Class[] paramTypes, Object[] params) {
        try {
            // getMethod sees only public methods, inherited ones included, and paramTypes must
            // match the declared types exactly.
            Method method = loadClass(className).getMethod(methodName, paramTypes);
            // For a static method, invoke ignores the null receiver.
            return method.invoke(null, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Object invokeMethod(String className, String methodName, Object target, Class[] paramTypes, Object[] params) {
        try {
            Method method = loadClass(className).getMethod(methodName, paramTypes);
            // target must be an instance of the loaded class, or invoke throws and the call gives
            // null.
            return method.invoke(target, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the loader it is given, not the static classLoader. A null loader throws inside the
     * try, so the result is null.
     */
    public static Object newInstance(ClassLoader loader, String className, Class[] paramTypes, Object[] params) {
        try {
            Constructor<?> constructor = loader.loadClass(className).getConstructor(paramTypes);
            return constructor.newInstance(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
