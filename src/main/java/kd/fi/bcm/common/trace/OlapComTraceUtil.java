/*
 * Reads the trace id of the current request and attaches it either to an OLAP command's properties
 * or to an operation log's description. A command gets it only when the switch is on or the caller
 * forces it; a log gets it whenever a non-empty id exists.
 */
package kd.fi.bcm.common.trace;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.olap.dataSources.CommandInfo;

/**
 * Ties OLAP commands and operation logs to the trace id of the request, so that a save can be
 * followed from the log. Tracing of commands is on with the system property bcm.olap.trace.
 */
public class OlapComTraceUtil {

    private static final String TRACE_ID = "traceId";

    private OlapComTraceUtil() {
    }

    public static boolean isTrace() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; the
        // property is read on every call, so a change takes effect at once.
        return Boolean.getBoolean("bcm.olap.trace");
    }

    private static String traceId() {
        RequestContext ctx = RequestContext.get();
        // Outside a request there is no context and therefore no trace id, and both setters then
        // do nothing.
        return ctx == null ? null : ctx.getTraceId();
    }

    /** Gives the command the request's trace id, when tracing is on or forced. */
    public static void setTraceId(CommandInfo command, boolean force) {
        String traceId = traceId();
        // An empty trace id is still set here, while setTraceLog skips empty ids.
        if ((force || isTrace()) && traceId != null) {
            command.getProperties().set(TRACE_ID, traceId);
        }
    }

    /** Adds the request's trace id to the log's description. */
    public static void setTraceLog(AppLogInfo logInfo) {
        String traceId = traceId();
        if (traceId != null && !traceId.isEmpty()) {
            String desc = logInfo.getOpDescription();
            // With description "save" and id "abc" this gives "save [traceId:abc]"; a null
            // description gives "[traceId:abc]". A second call appends the id a second time.
            logInfo.setOpDescription((desc == null ? "" : desc + " ") + "[" + TRACE_ID + ":" + traceId + "]");
        }
    }
}
