// Stand-in for the host's remote service dispatch: calls go to the classes of the host's service registry.
package kd.bos.servicehelper;

import host.Services;

public class DispatchServiceHelper {

    /**
     * cloudId here and factoryQualifiedPrefix below are ignored; the platform uses them to locate
     * the service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return Services.invoke(appId, serviceName, methodName, params);
    }

    public static Object invokeService(String factoryQualifiedPrefix, String appId, String serviceName, String methodName, Object... params) {
        return Services.invoke(appId, serviceName, methodName, params);
    }
}
