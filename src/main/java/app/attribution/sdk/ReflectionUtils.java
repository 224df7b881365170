package app.attribution.sdk;

import java.lang.reflect.Method;

/**
 * Calls methods of classes that may be absent at build time, by name. A null type list means the
 * method takes no parameters. Failures, including a missing class or method, are thrown to the
 * caller.
 */
public class ReflectionUtils {
    public static Object invokeMethod(Object target, String methodName, Class[] parameterTypes, Object... args) throws Exception {
        // getMethod finds public methods, inherited ones too, and needs the exact parameter types:
        // an int parameter needs int.class, not Integer.class.
        Method method = target.getClass().getMethod(methodName, parameterTypes == null ? new Class[0] : parameterTypes);
        // A public method may be declared by a class that is not public itself.
        method.setAccessible(true);
        // An exception thrown by the called method arrives wrapped in InvocationTargetException.
        return method.invoke(target, args);
    }

    public static Object invokeStaticMethod(String className, String methodName, Class[] parameterTypes, Object... args) throws Exception {
        Method method = Class.forName(className).getMethod(methodName, parameterTypes == null ? new Class[0] : parameterTypes);
        method.setAccessible(true);
        // Null target because the method is static.
        return method.invoke(null, args);
    }
}
