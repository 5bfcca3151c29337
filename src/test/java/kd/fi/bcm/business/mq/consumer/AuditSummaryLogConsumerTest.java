/*
 * Delivers one audit summary message with two summary lines and checks that it is acked and
 * written as a single t_log_app entry under the business entity number.
 */
package kd.fi.bcm.business.mq.consumer;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;

public class AuditSummaryLogConsumerTest {

    /** The summary lines of an audited run become one operation log entry. */
    @Test
    public void writesTheSummaryAsOneEntry() throws Exception {
        HostRun run = Mq.deliver(Mq.msg(MQMessageTypeEnum.Type_Audit_Summary_Log, "opName", "mq30-audit",
                "summary", List.of("l1", "l2"), "modelId", 30001L, "bizEntityNumber", "bcm_mq30"));
        assertEquals(run.out, "ack", Mq.acked(run));
        // Removing the " [traceId:...]" suffix keeps the expected text independent of the trace
        // id; the two summary lines are joined by a newline within one description.
        assertEquals("[bcm_mq30|MQ30 l1\nl2]", HostRun.query("select fbizobjid,"
                + " regexp_replace(fopdescription, ' \\[traceId:\\w*\\]', '') from t_log_app"
                + " where fopname = 'mq30-audit'").toString());
    }
}
