package kd.fi.bcm.business.integration.di.mq.consumer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.mq.consumer.MQConsumerFacade;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class DIIntegrationBatEpdmConsumerTest {

    /** The data-model service of the other app, keeping the batches it is handed. */
    public static class EtlTaskService {
        final List<String> batches = new ArrayList<>();

        public void exeDIIntegrationBat(String mqMap) {
            batches.add(mqMap);
        }
    }

    /** A batch is handed on to the data-model service as it came. */
    @Test
    public void handsTheBatchOnUnchanged() throws Exception {
        EtlTaskService service = new EtlTaskService();
        DispatchServiceHelper.registerBizService("epm", "epdm", "EtlTaskMsService", service);
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("batchType", "output");
        HashMap<String, Map<String, Object>> mqMap = new HashMap<>();
        mqMap.put("paramMap", paramMap);
        String mqMapStr = ObjectSerialUtil.toByteSerialized(mqMap);
        MQMessage message = new MQMessage(MQMessageTypeEnum.Type_DIIntegrationBatEpdm);
        message.getSendMessage().put("mqMap", mqMapStr);

        HostRun run = HostRun.of("mq", MQConsumerFacade.class.getName(), message.genSendMQFormatMessage());
        assertEquals(run.out, 0, run.rc);
        assertEquals(run.out, List.of(mqMapStr), service.batches);
    }
}
