// Stand-in for the platform's cross-app service dispatcher. The services of other clouds and apps
// (ledger, data integration, AI...) are not part of this process: a service answers only once the
// host has registered an object for it, and a call is made on the registered object's public
// method of that name and argument count. A call to a service not registered fails.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    public static void registerBizService(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(key(cloudId, appId, serviceName), service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        Object service = SERVICES.get(key(cloudId, appId, serviceName));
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

    private static String key(String cloudId, String appId, String serviceName) {
        return cloudId + "/" + appId + "/" + serviceName;
    }
}
