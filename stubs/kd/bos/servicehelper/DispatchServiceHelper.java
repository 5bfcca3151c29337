// Stand-in for the platform's cross-app service dispatcher. The services of other clouds and apps
// (ledger, data integration, AI...) are not part of this process: a service answers only once the
// host has registered an object for it, or the application names its class in
// service/services.properties (cloud/app/service=class), and a call is made on the service
// object's public method of that name and argument count. A call to any other service fails.
package kd.bos.servicehelper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.service.ConfiguredClasses;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    public static void registerBizService(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(key(cloudId, appId, serviceName), service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        Object service = SERVICES.computeIfAbsent(key(cloudId, appId, serviceName), DispatchServiceHelper::configured);
        if (service == null) {
            throw new KDBizException("Service " + key(cloudId, appId, serviceName) + " is not available.");
        }
        Object[] args = params == null ? new Object[0] : params;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new KDBizException(String.valueOf(cause));
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new KDBizException("Cannot call " + serviceName + "." + methodName + ": " + e.getMessage());
                }
            }
        }
        throw new KDBizException("Service " + serviceName + " has no method " + methodName + " with " + args.length
                + " arguments.");
    }

    private static Object configured(String key) {
        try {
            return ConfiguredClasses.newInstance("service/services.properties", key);
        } catch (IOException | ReflectiveOperationException e) {
            throw new KDBizException("Service " + key + " cannot be made: " + e);
        }
    }

    private static String key(String cloudId, String appId, String serviceName) {
        return cloudId + "/" + appId + "/" + serviceName;
    }
}
