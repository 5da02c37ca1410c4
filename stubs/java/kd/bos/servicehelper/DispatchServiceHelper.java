// Stand-in for the host platform's service dispatcher: calls kd.<cloud>.<app>.service.<Service> in this JVM.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
    /**
     * Makes a new instance of kd.<cloud>.<app>.service.<Service with first letter upper case> and calls its
     * public method of that name taking as many arguments; exceptions of the method reach the caller.
     */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String className = "kd." + cloud + "." + app + ".service." + Character.toUpperCase(service.charAt(0)) + service.substring(1);
        try {
            Class<?> cls = Class.forName(className);
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(cls.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException("no public method " + method + " with " + args.length + " arguments in " + className);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause.getMessage(), cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot call " + className + "." + method + ": " + e, e);
        }
    }
}
