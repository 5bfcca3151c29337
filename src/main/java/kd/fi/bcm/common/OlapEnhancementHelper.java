/*
 * Writes audit properties onto an OLAP command before it is sent: the cube, the source when given,
 * the requesting user when a request context exists, and the send time in epoch milliseconds as a
 * string.
 */
package kd.fi.bcm.common;

import kd.bos.context.RequestContext;
import kd.bos.olap.dataSources.CommandInfo;

/**
 * Adds who sends an OLAP command, from where and for which cube to the command, for the OLAP
 * store's audit.
 */
public class OlapEnhancementHelper {

    private OlapEnhancementHelper() {
    }

    /** Marks the command with the cube, the business source (when given), the user and the time. */
    public static void enhanceOlapCommandWithAudit(String cube, String source, CommandInfo command) {
        command.getProperties().set("auditCube", cube);
        if (source != null) {
            command.getProperties().set("auditSource", source);
        }
        RequestContext ctx = RequestContext.get();
        // Without a request context the user property is left unset rather than failing.
        if (ctx != null) {
            command.getProperties().set("auditUser", ctx.getUserId());
        }
        command.getProperties().set("auditTime", String.valueOf(System.currentTimeMillis()));
    }
}
