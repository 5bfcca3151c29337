/*
 * Stand-in for the OLAP trace helper of the platform's EPM base module (kd.epm.epbs): holds, per
 * thread, the operation text and the operation log that the next traced cube write belongs to.
 */
package kd.epm.epbs.business.log.trace;

import kd.bos.log.api.AppLogInfo;

public class OlapTraceServiceHelper {

    private static final ThreadLocal<String> TRACE_OP_INFO = new ThreadLocal<>();
    private static final ThreadLocal<AppLogInfo> TRACE_LOG = new ThreadLocal<>();

    public static void setTraceOpInfo(String opInfo) {
        TRACE_OP_INFO.set(opInfo);
    }

    public static void setTraceLog(AppLogInfo logInfo) {
        TRACE_LOG.set(logInfo);
    }
}
