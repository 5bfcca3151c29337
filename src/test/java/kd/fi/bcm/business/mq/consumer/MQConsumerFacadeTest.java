/*
 * Checks MQConsumerFacade end to end: each test builds a message text, hands it to the host with
 * Mq.deliver, reads the queue answer with Mq.acked, then queries the tables the consumer should
 * have written or cleared. Stored bodies live in t_bcm_savemessagebody rows 30500 to 30509, and
 * the assertions on STORED show which of them a delivery deleted. The do-nothing test writes the
 * mqDoNothing row of epbs_paramsetting before its deliveries. It removes that row in a finally
 * block so later deliveries are consumed as usual.
 */
package kd.fi.bcm.business.mq.consumer;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.db.impl.H2Store;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;

public class MQConsumerFacadeTest {

    /**
     * Lists the stored bodies in this test's id range, so an assertion can see which bodies a
     * delivery removed and which it left.
     */
    private static final String STORED = "select fid from t_bcm_savemessagebody where fid between 30500 and 30509";

    /** A message that carries only the id of its stored body is consumed with that body, which then goes. */
    @Test
    public void consumesTheStoredBody() throws Exception {
        // The body carries nothing but message_text_id 30500, so the trace log fields can only
        // come from the stored row 30500.
        HostRun run = Mq.deliver(Mq.msg(MQMessageTypeEnum.Type_TraceLogMsg, "message_text_id", 30500L));
        assertEquals(run.out, "ack", Mq.acked(run));
        // u30 and stored appear nowhere in the delivered text, so this row proves the consumer
        // read the stored body.
        assertEquals("[u30|stored]", HostRun.query("select fusername, fopname from t_bcm_traceoplog"
                + " where ftraceid = 'mq30-stored'").toString());
        // Only 30501 is left: body 30500 was deleted once consumed, while the unrelated body 30501
        // was untouched.
        assertEquals("[30501]", HostRun.query(STORED).toString());
    }

    /** A message of no known type, or one its consumer can't take, is discarded (its stored body too). */
    @Test
    public void discardsWhatCantBeConsumed() throws Exception {
        // Type_Unknown is not a type the consumer knows, so the answer is discard rather than an
        // error.
        HostRun run = Mq.deliver("{\"messageType\":\"Type_Unknown\",\"sendMessage\":{}}");
        assertEquals(run.out, "discard", Mq.acked(run));

        // The type is known, but its consumer can't take this body, so the message is discarded
        // and stored body 30501 goes with it.
        run = Mq.deliver(Mq.msg(MQMessageTypeEnum.Type_DataTrace_DataFrom, "message_text_id", 30501L));
        assertEquals(run.out, "discard", Mq.acked(run));
        assertEquals("[30500]", HostRun.query(STORED).toString());
        // The data trace rows of model 30001 still read k0, k1 and k9, so the discarded message
        // added no search key.
        assertEquals("[k0, k1, k9]", HostRun.query("select fsearchkey from t_bcm_isdatatrace_from"
                + " where fmodelid = 30001 order by fsearchkey").toString());
    }

    /** A message that names a service method, not a type, has the method called with its params. */
    @Test
    public void callsTheNamedServiceMethod() throws Exception {
        Recorder recorder = new Recorder();
        // Registering the recorder under fi, bcm and MqTestService30 lets the message's service
        // fields resolve to this object, so the call can be seen in recorder.calls.
        DispatchServiceHelper.registerBizService("fi", "bcm", "MqTestService30", recorder);
        // There is no messageType here; cloudId, appId, serviceName and methodName pick the
        // method, and the params array ["x30"] becomes record's single String argument.
        HostRun run = Mq.deliver("{\"cloudId\":\"fi\",\"appId\":\"bcm\",\"serviceName\":\"MqTestService30\","
                + "\"methodName\":\"record\",\"params\":[\"x30\"]}");
        assertEquals(run.out, "ack", Mq.acked(run));
        assertEquals("[x30]", recorder.calls.toString());
    }

    /** With the "do nothing" setting open for a type, its messages are acknowledged unconsumed; other types run. */
    @Test
    public void doesNothingForTheConfiguredTypes() throws Exception {
        // The same trace text is delivered twice: once while its type is idled, once after the
        // setting is closed.
        String trace = Mq.msg(MQMessageTypeEnum.Type_TraceLogMsg, "traceid", "mq30-idle");
        // msgtype is a comma-separated list of type names; Type_TraceLogMsg is in it,
        // Type_AdjustDimOperationLogMsg is not.
        setDoNothing("{\"config_open\":true,\"msgtype\":\"Type_TraceLogMsg,Type_Op_event_Log\"}");
        try {
            HostRun run = Mq.deliver(trace);
            assertEquals(run.out, "ack", Mq.acked(run));
            // The message was acknowledged, but no trace row exists, so it was not consumed.
            assertEquals("[]", HostRun.query("select ftraceid from t_bcm_traceoplog where ftraceid = 'mq30-idle'").toString());
            // This type is absent from the msgtype list, so it is still consumed while the setting
            // is open.
            run = Mq.deliver(Mq.msg(MQMessageTypeEnum.Type_AdjustDimOperationLogMsg, "modelId", 30001L, "traceId", "mq30-run"));
            assertEquals(run.out, "ack", Mq.acked(run));
            assertEquals("[mq30-run]", HostRun.query("select ftraceid from t_bcm_adjustoper_log where fmodelid = 30001").toString());

            // With config_open false the list is ignored, even though it still names
            // Type_TraceLogMsg.
            setDoNothing("{\"config_open\":false,\"msgtype\":\"Type_TraceLogMsg\"}");
            run = Mq.deliver(trace);
            assertEquals(run.out, "ack", Mq.acked(run));
            assertEquals("[mq30-idle]", HostRun.query("select ftraceid from t_bcm_traceoplog where ftraceid = 'mq30-idle'").toString());
        } finally {
            // Passing null only deletes the setting row, so deliveries in other tests meet no
            // do-nothing setting.
            setDoNothing(null);
        }
    }

    /** The service the message names. */
    public static class Recorder {
        /**
         * Holds each argument record received, in call order; the service test expects exactly one
         * entry, x30.
         */
        final List<Object> calls = new ArrayList<>();

        public void record(String what) {
            calls.add(what);
        }
    }

    /**
     * Creates the settings table if it is missing, removes the mqDoNothing row of model 0, and
     * inserts a fresh row only when json is not null.
     */
    private static void setDoNothing(String json) throws Exception {
        try (Connection con = H2Store.getConnection(); Statement st = con.createStatement()) {
            st.execute("create table if not exists epbs_paramsetting (fmodelid bigint not null, fnumber varchar(100) not null,"
                    + " fparams clob, primary key (fmodelid, fnumber))");
            st.execute("delete from epbs_paramsetting where fmodelid = 0 and fnumber = 'mqDoNothing'");
            if (json != null) {
                st.execute("insert into epbs_paramsetting values (0, 'mqDoNothing', '" + json + "')");
            }
        }
    }
}
