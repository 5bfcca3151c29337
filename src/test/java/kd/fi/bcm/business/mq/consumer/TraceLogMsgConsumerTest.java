/*
 * Checks that a trace log message is stored as a row of t_bcm_traceoplog, with each body field
 * landing in its column.
 */
package kd.fi.bcm.business.mq.consumer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;

public class TraceLogMsgConsumerTest {

    /** A trace log message becomes a data trace operation log row. */
    @Test
    public void keepsTheTraceLogRow() throws Exception {
        // Body keys map to columns: username to fusername, opname to fopname, opdesc to fopdesc,
        // detail to fdetail and uniqueid to funiqueid; traceid is the value the query selects the
        // row by.
        HostRun run = Mq.deliver(Mq.msg(MQMessageTypeEnum.Type_TraceLogMsg, "username", "u30", "opname", "save",
                "opdesc", "saved A1", "traceid", "mq30-trace", "detail", "d", "uniqueid", "77"));
        assertEquals(run.out, "ack", Mq.acked(run));
        assertEquals("[u30|save|saved A1|d|77]", HostRun.query("select fusername, fopname, fopdesc, fdetail, funiqueid"
                + " from t_bcm_traceoplog where ftraceid = 'mq30-trace'").toString());
    }
}
