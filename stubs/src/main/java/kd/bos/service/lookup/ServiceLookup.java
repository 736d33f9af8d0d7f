// Stand-in for the host's service lookup: an app's dispatch service over the host's service registry.
package kd.bos.service.lookup;

import host.Services;
import kd.bos.service.DispatchService;

public class ServiceLookup {

    public static String getServiceAppId(String appId) {
        return appId;
    }

    public static boolean hasDeployedAppId(String appId) {
        return Services.has(appId);
    }

    /**
     * type is ignored: a DispatchService bound to appId is always returned, whereas the platform
     * returns a service of the requested type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T lookup(Class<T> type, String appId) {
        DispatchService service = (factory, serviceName, methodName, params) -> Services.invoke(appId, serviceName, methodName, params);
        return (T) service;
    }
}
