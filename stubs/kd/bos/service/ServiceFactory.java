// Stand-in for the platform's service locator. A service is the instance registered for its
// interface, else the class named like the interface with "Impl" added, in the interface's package
// or in its "impl" subpackage (a leading "I" of the interface name dropped too), made once with its
// no-argument constructor.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.coderule.impl.CodeRuleServiceImpl;
import kd.bos.log.api.ILogService;
import kd.bos.log.impl.AppLogService;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(ILogService.class, new AppLogService());
        SERVICES.put(ICodeRuleService.class, new CodeRuleServiceImpl());
    }

    private ServiceFactory() {
    }

    public static <T> void register(Class<T> serviceClass, T service) {
        SERVICES.put(serviceClass, service);
    }

    public static <T> T getService(Class<T> serviceClass) {
        Object service = SERVICES.get(serviceClass);
        if (service == null) {
            Object created = create(serviceClass);
            service = SERVICES.putIfAbsent(serviceClass, created);
            if (service == null) {
                service = created;
            }
        }
        return serviceClass.cast(service);
    }

    private static Object create(Class<?> serviceClass) {
        String pkg = serviceClass.getPackage().getName();
        String name = serviceClass.getSimpleName();
        String bare = name.length() > 1 && name.charAt(0) == 'I' && Character.isUpperCase(name.charAt(1))
                ? name.substring(1) : name;
        String[] candidates = {pkg + "." + name + "Impl", pkg + ".impl." + name + "Impl",
                pkg + "." + bare + "Impl", pkg + ".impl." + bare + "Impl"};
        for (String candidate : candidates) {
            try {
                Class<?> impl = Class.forName(candidate);
                if (serviceClass.isAssignableFrom(impl)) {
                    return impl.getDeclaredConstructor().newInstance();
                }
            } catch (ClassNotFoundException e) {
                // try the next name
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + candidate, e);
            }
        }
        throw new IllegalStateException("No service registered for " + serviceClass.getName());
    }
}
