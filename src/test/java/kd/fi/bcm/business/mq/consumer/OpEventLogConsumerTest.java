/*
 * Checks that one operation-event message with two descriptions writes two operation log rows,
 * both under the message's business entity number.
 */
package kd.fi.bcm.business.mq.consumer;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;

public class OpEventLogConsumerTest {

    /** Each description of an operation event becomes an entry of the operation log. */
    @Test
    public void writesOneLogEntryEachDescription() throws Exception {
        HostRun run = Mq.deliver(Mq.msg(MQMessageTypeEnum.Type_Op_event_Log, "opName", "mq30-op",
                "opDescriptions", List.of("d1", "d2"), "modelId", 30001L, "bizEntityNumber", "bcm_mq30"));
        assertEquals(run.out, "ack", Mq.acked(run));
        // The regexp_replace strips the " [traceId:...]" tail from each description, so the
        // expected text holds whatever trace id the run produced; the rows read MQ30 d1 and MQ30
        // d2.
        assertEquals("[bcm_mq30|MQ30 d1, bcm_mq30|MQ30 d2]", HostRun.query("select fbizobjid,"
                + " regexp_replace(fopdescription, ' \\[traceId:\\w*\\]', '') from t_log_app"
                + " where fopname = 'mq30-op' order by fopdescription").toString());
    }
}
