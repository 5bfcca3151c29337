/*
 * Delivers extended data origins for model 30001 and extended model 30050 together with one key to
 * delete. It checks by search key which rows remain and which exe id each one holds.
 */
package kd.fi.bcm.business.mq.consumer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;

public class DataTraceFromExConsumerTest {

    /** Extended data origins replace the kept ones of their keys; the zeroed ones go, the others stay. */
    @Test
    public void replacesTheOriginsOfTheKeys() throws Exception {
        String origins = "[{\"saveId\":0,\"searchKey\":\"k1\",\"year\":\"FY30\",\"period\":\"M01\",\"modifierId\":1,"
                + "\"dtf\":{\"m\":\"MQ30\",\"e\":7}}]";
        HostRun run = Mq.deliver(Mq.msg(MQMessageTypeEnum.Type_DataTrace_DataFrom_Ex, "dataFromList", origins,
                "deleteIds", "[\"k0\"]", "extendsmodelId", 30050L, "modelId", 30001L));
        assertEquals(run.out, "ack", Mq.acked(run));
        // k1 takes exe id 7, the e of its dtf. k9 stays with 1, and k0, listed in deleteIds, no
        // longer appears.
        assertEquals("[k1|7, k9|1]", HostRun.query("select fsearchkey, fexeid from t_bcm_isdatatracefromex"
                + " where fmodelid = 30001 and fextendsmodelid = 30050 order by fsearchkey").toString());
    }
}
