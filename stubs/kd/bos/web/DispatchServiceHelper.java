/*
 * Stand-in for the platform's dispatcher of its own (BOS) services by app: calls the named method
 * of the named service in process. The services here: MetadataService.
 */
package kd.bos.web;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public final class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = Map.of("MetadataService", new MetadataService());

    private DispatchServiceHelper() {
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(serviceName);
        if (service == null) {
            throw new IllegalArgumentException("no service " + serviceName + " in app " + appId);
        }
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                try {
                    return m.invoke(service, params);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " of " + serviceName);
    }
}
