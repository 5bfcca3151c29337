/*
 * Sends a batch message of the Epdm type through the facade in the host. It checks that one
 * service call to exeDIIntegrationBat is recorded, with the argument list being the very
 * serialized string placed under mqMap, wrapped as a one-element JSON array. Any change the
 * consumer makes to the batch therefore fails the comparison.
 */
package kd.fi.bcm.business.integration.di.mq.consumer;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.mq.consumer.MQConsumerFacade;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class DIIntegrationBatEpdmConsumerTest {

    /** A batch is handed on to the data platform as it came. */
    @Test
    public void handsTheBatchOnUnchanged() throws Exception {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("batchType", "output");
        HashMap<String, Map<String, Object>> mqMap = new HashMap<>();
        mqMap.put("paramMap", paramMap);
        // Kept in a variable so the assertion can compare against exactly the string that went
        // into the message.
        String mqMapStr = ObjectSerialUtil.toByteSerialized(mqMap);
        MQMessage message = new MQMessage(MQMessageTypeEnum.Type_DIIntegrationBatEpdm);
        message.getSendMessage().put("mqMap", mqMapStr);

        HostRun run = HostRun.of("mq", MQConsumerFacade.class.getName(), message.genSendMQFormatMessage());
        assertEquals(run.out, 0, run.rc);
        assertEquals(run.out, List.of(JSON.toJSONString(List.of(mqMapStr))),
                HostRun.query("select fargs from t_app_servicecall where fmethod = 'exeDIIntegrationBat'"));
    }
}
