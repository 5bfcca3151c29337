// Stand-in for the platform's cross-app service dispatcher. The services of other clouds and apps
// (ledger, data integration, AI...) are not part of this process: a service answers only once the
// host has registered an object for it, the application names its class in
// service/services.properties (cloud/app/service=class), or a stand-in of the other application in
// stubs/ stands for it (OTHER_APPS), and a call is made on the service object's public method of
// that name and argument count. A call to any other service fails.
package kd.bos.servicehelper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.ai.gai.GaiServices;
import kd.bos.exception.KDBizException;
import kd.bos.service.ConfiguredClasses;
import kd.epm.epdm.EpdmServices;
import kd.epm.epml.EpmlServices;
import kd.epm.far.FarServices;
import kd.fi.gl.LedgerServices;
import kd.isc.iscb.IscServices;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /** The stand-ins of the other applications, by cloud/app/service. */
    private static final Map<String, Supplier<Object>> OTHER_APPS = Map.ofEntries(
            Map.entry("fi/gl/BalanceService", LedgerServices.BalanceService::new),
            Map.entry("fi/gl/BanlanceServiceApiHelper", LedgerServices.BanlanceServiceApiHelper::new),
            Map.entry("fi/gl/CashflowService", LedgerServices.CashflowService::new),
            Map.entry("fi/gl/CashflowServiceApiHelper", LedgerServices.CashflowServiceApiHelper::new),
            Map.entry("fi/gl/GLAccountBookService", LedgerServices.GLAccountBookService::new),
            Map.entry("isc/iscb/IscFlowService", IscServices.IscFlowService::new),
            Map.entry("isc/iscb/ISCDataCopyService", IscServices.ISCDataCopyService::new),
            Map.entry("epm/epdm/EtlTaskMsService", EpdmServices.EtlTaskMsService::new),
            Map.entry("epm/epdm/DataModelService", EpdmServices.DataModelService::new),
            Map.entry("epm/epdm/MainModelService", EpdmServices.MainModelService::new),
            Map.entry("epm/epml/EpmlCheckMsService", EpmlServices.EpmlCheckMsService::new),
            Map.entry("epm/far/FormulaMsService", FarServices.FormulaMsService::new),
            Map.entry("ai/gai/GaiPromptService", GaiServices.GaiPromptService::new));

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
            Object service = ConfiguredClasses.newInstance("service/services.properties", key);
            return service != null || !OTHER_APPS.containsKey(key) ? service : OTHER_APPS.get(key).get();
        } catch (IOException | ReflectiveOperationException e) {
            throw new KDBizException("Service " + key + " cannot be made: " + e);
        }
    }

    private static String key(String cloudId, String appId, String serviceName) {
        return cloudId + "/" + appId + "/" + serviceName;
    }
}
