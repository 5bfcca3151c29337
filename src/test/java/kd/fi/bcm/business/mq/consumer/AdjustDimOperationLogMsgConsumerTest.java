/*
 * Delivers one adjustment dimension-operation log message for model 30001 and checks that it is
 * acked and stored as one t_bcm_adjustoper_log row. That row must carry the message's scene,
 * operation type, dimension keys, special source key, content and trace id.
 */
package kd.fi.bcm.business.mq.consumer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;

public class AdjustDimOperationLogMsgConsumerTest {

    /** The dimension operation tags of an adjustment run become a log row of the model. */
    @Test
    public void keepsTheOperationTags() throws Exception {
        HostRun run = Mq.deliver(Mq.msg(MQMessageTypeEnum.Type_AdjustDimOperationLogMsg, "modelId", 30001L,
                "sceneId", 30020L, "yearId", 30021L, "periodId", 30022L, "opertype", "2", "dimKeys", "Entity,Account",
                "specialSourceKey", "sk", "content", "tags", "traceId", "mq30-adj", "createTime", 1700000000000L));
        assertEquals(run.out, "ack", Mq.acked(run));
        // The query joins each row's columns with "|" inside list brackets; year, period and
        // create time are not compared.
        assertEquals("[30020|2|Entity,Account|sk|tags|mq30-adj]", HostRun.query("select fsceneid, fopertype, fdimkeys,"
                + " fspecialsourcekey, fcontent, ftraceid from t_bcm_adjustoper_log where fmodelid = 30001").toString());
    }
}
