/*
 * Sends service calls through the platform's dispatcher: invokeService passes any cloud, app,
 * service and method straight on, and the fixed helpers below aim at the calculation node's
 * services with the method names those services take. invokeBizServiceByGivenClassPath instead
 * makes the call in this process, by reflection on a class named at run time, and turns reflection
 * failures and a missing method into KDBizException. The fixed helpers drop the dispatcher's
 * return value.
 */
package kd.fi.bcm.common.msservice;

import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls of services of other apps and of this application's calculation nodes (cloud fi, app
 * bcm_calcnode), through the platform's service dispatcher.
 */
public class MsServiceHelper {

    private static final String CLOUD = "fi";
    private static final String CALC_NODE = "bcm_calcnode";

    /** The calculation node's services and methods. */
    static final String CSL_SERVICE = "CslMsService";
    /**
     * Package-private, so other classes of this package can address the same services.
     */
    static final String MC_SERVICE = "McMsService";
    static final String MERGE_CHK_SERVICE = "MergeChkMsService";
    static final String OUTLINE_CACHE_SERVICE = "OutlineCacheMsService";

    private MsServiceHelper() {
    }

    /**
     * The varargs array is passed on as it is; the return value is whatever the called method
     * returned.
     */
    public static Object invokeService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
    }

    /**
     * Calls a service whose implementing class is given: a new instance of the class at
     * clazzPath gets the call (its public method of the name and argument count).
     */
    public static Object invokeBizServiceByGivenClassPath(String cloudId, String appId, String clazzPath, String serviceName,
                                                          String methodName, Object... params) {
        try {
            // The class needs an accessible no-argument constructor; every call makes a new
            // instance, so no state carries over from one call to the next.
            Object service = Class.forName(clazzPath).getDeclaredConstructor().newInstance();
            for (Method method : service.getClass().getMethods()) {
                // Methods are matched by name and argument count only, never by argument types;
                // among overloads with the same count the first one getMethods returns is taken,
                // and that order is not specified. Inherited public methods also match: methodName
                // "toString" with no params calls Object.toString. A null params array throws
                // NullPointerException here.
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
        } catch (ReflectiveOperationException e) {
            // For an InvocationTargetException the cause is the called method's own exception, so
            // the message shows that exception rather than the wrapper.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            throw new KDBizException(String.format("%s/%s %s.%s: %s", cloudId, appId, serviceName, methodName, cause));
        }
        // Reached when no public method matches, including a method with the right name but a
        // different argument count.
        throw new KDBizException(String.format("%s/%s %s has no method %s", cloudId, appId, clazzPath, methodName));
    }

    /** Consolidates the org node (serialized) in the context (serialized) on a calculation node. */
    public static void invokeCslService(String ctx, String node) {
        // The context and the node go as two separate arguments, context first.
        invokeService(CLOUD, CALC_NODE, CSL_SERVICE, "executeCsl", ctx, node);
    }

    /** Runs the calculation of the context (serialized) on a calculation node. */
    public static void invokeMcCalculateService(String ctx) {
        invokeService(CLOUD, CALC_NODE, MC_SERVICE, "executeCalculate", ctx);
    }

    /** Runs the conversion of the context (serialized) on a calculation node. */
    public static void invokeMcConvertService(String ctx) {
        invokeService(CLOUD, CALC_NODE, MC_SERVICE, "executeConvert", ctx);
    }

    /** Runs the merge check of the context (serialized) on a calculation node. */
    public static void invokeMergeChkService(String ctx) {
        invokeService(CLOUD, CALC_NODE, MERGE_CHK_SERVICE, "executeMergeChk", ctx);
    }

    /** Drops the cached outlines of the run (progress id) on a calculation node. */
    public static void invokeInvalidateOutlineCache(String progressId) {
        invokeService(CLOUD, CALC_NODE, OUTLINE_CACHE_SERVICE, "invalidateOutlineCache", progressId);
    }

    /** Drops the cached outlines of the run (progress id) on every calculation node. */
    public static void invalidateAllCurrOutlineCache(String progressId) {
        // Differs from invokeInvalidateOutlineCache only in the remote method name; the remote
        // method decides which nodes it reaches.
        invokeService(CLOUD, CALC_NODE, OUTLINE_CACHE_SERVICE, "invalidateAllOutlineCache", progressId);
    }
}
