/*
 * Routes calls to remote business microservices through the platform dispatch service. A caller
 * either names a service by an AppBizServiceEnum constant, which supplies the service and method
 * names, or takes a cglib proxy of a service class whose method calls are each forwarded remotely
 * under the class's simple name and the method's name. Proxies are built once per app and class
 * and kept in a shared concurrent map. The enum and proxy routes resolve the target app id through
 * getAppId, which sends EB-family apps to the EB app.
 */
package kd.epm.epbs.business.mservice;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.JSONUtils;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class AppBizServiceHelper<R> {
    private static final Log LOG = LogFactory.getLog(AppBizServiceHelper.class);

    /**
     * 业务微服务统一出入口  参数和结果封装为context中
     */
    @Deprecated
    public static <T> EpbsContext<T> invokeBizService(AppTypeEnum appType, EpbsContext<Object> context) {
        // Null comes back only when the call failed under unit tests; in every other case the
        // dispatch exception propagates.
        EpbsContext<T> result = null;
        try {
            result = (EpbsContext<T>) DispatchServiceHelper.invokeBizService(appType.getColudNum(), AppBizServiceHelper.getAppId(appType), EpbsBizCommonMsService.BizCommonMsService,
                    "bizCommonMethod", new Object[]{context});
        } catch (Exception e) {
            if (!DataConnectCacheUtil.isUnittest()) {
                throw e;
            }
        }

        return result;
    }

    public static <T> T invokeBizService(AppBizServiceEnum appBizService, Object... params) {
        return invokeBizService(appBizService.getAppType(),appBizService,params);
    }

    /**
     * 业务微服务统一出入口 获取执行结果并直接返回
     */
    public static <T> T invokeBizService(AppTypeEnum appType, AppBizServiceEnum appBizService, Object... params) {
        return (T) DispatchServiceHelper.invokeBizService(appType.getColudNum(), AppBizServiceHelper.getAppId(appType), appBizService.getServiceName(),
                appBizService.getMethodName(), params);
    }

    /**
     * Unlike invokeBizService, the remote method name here is the constant's own name rather than
     * its configured method name.
     */
    public static <T> EpbsOperationResult<T> invokeBizServiceExt(AppTypeEnum appType, AppBizServiceEnum appBizService, Object... params) {
        return (EpbsOperationResult<T>) DispatchServiceHelper.invokeBizService(appType.getColudNum(), AppBizServiceHelper.getAppId(appType), appBizService.getServiceName(), appBizService.name(), params);
    }

    /**
     * Keyed by the app number, "&" and the class simple name; every thread shares the same
     * proxies.
     */
    private static Map<String, Object> proxyCache = new ConcurrentHashMap<>(16);

    /**
     * 业务微服务统一出入口  参数和结果封装为多个变量返回，动态代理横切方法
     */
    private static class BizCommonMethodInterceptor implements MethodInterceptor {

        private AppTypeEnum appType;

        public BizCommonMethodInterceptor(AppTypeEnum appType) {
            this.appType = appType;
        }

        /**
         * Arguments are logged as JSON only at info level and only when there is at least one. The
         * declaring class's simple name becomes the remote service name, so the proxied class must
         * be named like the service registered in the target app.
         */
        @Override
        public Object intercept(Object o, Method method, Object[] objects, MethodProxy methodProxy) {
            if (LOG.isInfoEnabled()) {
                if (objects != null && objects.length > 0) {
                    LOG.info("调用业务微服务统一方法：" + this.getClass().getName() + "#" + method.getName() + "，参数：" + JSONUtils.toString(objects));
                }
            }
            return DispatchServiceHelper.invokeBizService(appType.getColudNum(), AppBizServiceHelper.getAppId(appType), method.getDeclaringClass().getSimpleName(),
                    method.getName(), objects);
        }
    }

    /**
     * 获取分摊体系通用代理类（微服务通用方法，参数和结果封装为多个变量返回）
     */
    public static EpbsBizCommonMsService proxy(AppTypeEnum appTypeEnum) {
        return proxy(appTypeEnum, EpbsBizCommonMsService.class);
    }

    /**
     * Takes the app type of the model with this id from the model cache, then reuses the
     * common-service proxy for that app.
     */
    public static EpbsBizCommonMsService get(long modelId) {
        return proxy(ModelCacheHelper.get(modelId).getModel().getAppTypeEnum(), EpbsBizCommonMsService.class);
    }

    /**
     * 指定服务接口，获取动态代理类
     */
    public static <T> T proxy(AppTypeEnum appTypeEnum, Class<T> clazz) {
        // computeIfAbsent yields one proxy per key even when first calls race; the proxy
        // subclasses clazz, so clazz must be a type cglib can extend.
        return (T) proxyCache.computeIfAbsent(appTypeEnum.getAppNum() + "&" + clazz.getSimpleName(), key -> {
            Enhancer enhancer = new Enhancer();
            enhancer.setSuperclass(clazz);
            enhancer.setCallback(new BizCommonMethodInterceptor(appTypeEnum));
            return enhancer.create();
        });
    }

    public static String getAppId(AppTypeEnum appType) {
        if(AppTypeEnum.isEbApp(appType.getAppNum())){
            return AppTypeEnum.EB.getAppId();
        }else{
            return appType.getAppId();
        }
    }

    /**
     * 可指定服务类调用
     */
    public static <T> T invokeBizServiceByGivenClassPath(String cloudId, String appId, String clazzPath, String serviceName, String methodName, Object ... paras) {
        // Opens a trace span named after the app and service, tagged with the method, and the
        // finally block closes it whether or not the invoke succeeds.
        final TraceSpan span = Tracer.create(appId + "." + serviceName, methodName);
        Throwable error = null;

        Object invokeResult;
        try {
            DispatchService service = serviceLookup(appId);
            invokeResult = service.invoke(clazzPath, serviceName, methodName, paras);
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            if (span != null) {
                // On failure, an error from closing the span is attached as suppressed so that the
                // invoke failure is what propagates; on success, a close error propagates by
                // itself.
                if (error != null) {
                    try {
                        span.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    span.close();
                }
            }

        }

        return (T)invokeResult;
    }


    /**
     * Maps the requested app id to the app that hosts its services, then looks up that app's
     * DispatchService.
     */
    private static DispatchService serviceLookup(String appId) {
        String serviceAppId = ServiceLookup.getServiceAppId(appId);
        return ServiceLookup.lookup(DispatchService.class, serviceAppId);
    }


}
