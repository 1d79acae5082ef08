package kd.sit.itc.common.utils;

import kd.bos.mservice.ServiceDispatcher;

/**
 * Calls the services of other apps through the platform's service dispatch.
 */
public class SITMServiceUtils {

    /**
     * Calls {@code method} of the app's {@code service} with {@code args} and returns its reply.
     */
    public static Object invokeSITService(String appId, String service, String method, Object[] args) {
        return ServiceDispatcher.invoke(appId, service, method, args);
    }
}
