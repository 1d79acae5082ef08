// Stand-in for the platform's service dispatch: finds another app's service by name and calls its method.
package kd.bos.mservice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.exception.KDException;

public class ServiceDispatcher {
    /** "appId/serviceName" to the class serving it. */
    private static final Map<String, String> SERVICES = Map.of(
            "sitbs/ISITBSService", "kd.sit.sitbs.mservice.SITBSService");

    /** Calls the service's public method of that name taking as many arguments. */
    public static Object invoke(String appId, String serviceName, String methodName, Object... args) {
        String className = SERVICES.get(appId + "/" + serviceName);
        if (className == null) {
            throw new KDException("No service " + serviceName + " in app " + appId);
        }
        try {
            Class<?> type = Class.forName(className);
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new KDException(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            throw new KDException(e.toString());
        }
        throw new KDException("No method " + methodName + " in service " + serviceName);
    }
}
