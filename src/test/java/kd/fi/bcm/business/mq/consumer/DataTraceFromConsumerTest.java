/*
 * Delivers data origins for save 2 of model 30001 together with one key to delete. It checks that
 * the new origin is stored, that the deleted key is gone and that an unrelated key stays
 * untouched.
 */
package kd.fi.bcm.business.mq.consumer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;

public class DataTraceFromConsumerTest {

    /** A save's data origins replace those of older saves; the zeroed ones go, the others stay. */
    @Test
    public void replacesTheOriginsOfTheSave() throws Exception {
        // The single origin belongs to save 2 under search key k1, and its dtf names MQ30, which
        // the query later looks for.
        String origins = "[{\"saveId\":2,\"searchKey\":\"k1\",\"year\":\"FY30\",\"period\":\"M01\",\"modifierId\":1,"
                + "\"dtf\":{\"m\":\"MQ30\",\"e\":7}}]";
        HostRun run = Mq.deliver(Mq.msg(MQMessageTypeEnum.Type_DataTrace_DataFrom, "dataFromList", origins,
                "deleteIds", "[\"k0\"]", "saveId", 2L, "modelId", 30001L));
        assertEquals(run.out, "ack", Mq.acked(run));
        // k1 now holds save 2 with an MQ30 origin. k9 keeps save 1 and an origin without MQ30, and
        // k0, listed in deleteIds, no longer appears.
        assertEquals("[k1|2|TRUE, k9|1|FALSE]", HostRun.query("select fsearchkey, fsaveid, fdatafrom like '%MQ30%'"
                + " from t_bcm_isdatatrace_from where fmodelid = 30001 order by fsearchkey").toString());
    }
}
