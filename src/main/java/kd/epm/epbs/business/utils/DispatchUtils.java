/*
 * Routes remote service calls to the EMR and EPIC applications through DispatchServiceHelper. The
 * synchronous and asynchronous EMR paths build a service-helper factory prefix from the cloud and
 * app ids, then take their route from getAppRoute. That route is the dedicated calc-node app when
 * it is deployed, and the plain app id otherwise. The asynchronous path hands the same call to a
 * shared thread pool. The "WithoutCalcNode" and EPIC paths skip this routing and call
 * invokeBizService directly.
 */
package kd.epm.epbs.business.utils;

import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.thread.EpbsThreadPools;

/**
 * @ Description:  dispatch 调用工具类
 */

public class DispatchUtils {
    /**
     * App id used as the route instead of the requested app whenever ServiceLookup reports it
     * deployed.
     */
    public static final String EMR_CALC_APPID = "emr_calcnode";

    /**
     * 远程调用EMR 模块服务
     */
    public static <T> T invokeEmrService(String serviceName, String methodName, Object... params) {
        return invokeOnDynamicApp("epm", "emr", serviceName, methodName, params);
    }

    public static void invokeEmrServiceAsync(String serviceName, String methodName, Object... params) {
        invokeAsyncOnDynamicApp("epm", "emr", serviceName, methodName, params);
    }

    private static <T> T invokeOnDynamicApp(String cloudId, String appId, String serviceName, String methodName, Object... params){
        // Example: cloud "epm" and app "emr" give "kd.epm.emr.servicehelper".
        String factoryQualifiedPrefix = String.format("kd.%s.%s.servicehelper", cloudId, appId);
        String appRoute = getAppRoute(appId);
        // The cast is unchecked, so a wrong T only fails where the caller assigns the result.
        return (T)DispatchServiceHelper.invokeService(factoryQualifiedPrefix, appRoute, serviceName, methodName, params);
    }

    public static String getAppRoute(String appId) {
        // The deployment is checked on every call, so the route follows the current deployment.
        return ServiceLookup.hasDeployedAppId(EMR_CALC_APPID) ? EMR_CALC_APPID : appId;
    }

    private static void invokeAsyncOnDynamicApp(String cloudId, String appId, String serviceName, String methodName, Object... params){
        String factoryQualifiedPrefix = String.format("kd.%s.%s.servicehelper", cloudId, appId);
        String appRoute = getAppRoute(appId);
        // Prefix and route are computed on the calling thread before the task is queued. The
        // task's return value is dropped, so callers get no result.
        EpbsThreadPools.commonExecute(() -> DispatchServiceHelper.invokeService(factoryQualifiedPrefix, appRoute, serviceName, methodName, params));
    }

    /**
     * 远程调用EMR 模块服务
     */
    public static <T> T invokeEmrServiceWithoutCalcNode(String serviceName, String methodName, Object... params) {
        // Goes straight to the "emr" app, never to the calc-node route.
        return  (T)DispatchServiceHelper.invokeBizService("epm", "emr", serviceName, methodName, params);

    }

    /**
     * 远程调用EPIC 模块服务
     */
    public static <T> T invokeEpicService(String serviceName, String method, Object... args) {
        return (T)DispatchServiceHelper.invokeBizService(AppTypeEnum.EPIC.getColudNum(), AppTypeEnum.EPIC.getMserivceAppId(), serviceName, method, args);
    }

}
