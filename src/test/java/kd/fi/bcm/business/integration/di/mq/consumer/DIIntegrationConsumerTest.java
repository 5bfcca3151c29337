package kd.fi.bcm.business.integration.di.mq.consumer;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.mq.consumer.MQConsumerFacade;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class DIIntegrationConsumerTest {

    /** The conversion of scheme DIS85 for E85 in S85/FY85/M85/CNY, as the dispatcher publishes it. */
    static String conversion() {
        IntegrateEntity entity = new IntegrateEntity();
        entity.setModel(85001L, "DI85");
        entity.setScene(85040L, "S85");
        entity.setYear(85050L, "FY85");
        entity.setPeriod(85060L, "M85");
        entity.setCurrency(85031L, "CNY");
        entity.addOrgSchemePair(85021L, "E85", 85100L, "DIS85");
        entity.putCustomParam("operation", DIOperationEnum.OpConvert);
        MQMessage message = new MQMessage(MQMessageTypeEnum.Type_DIIntegration);
        message.getSendMessage().put("intEntity", ObjectSerialUtil.toByteSerialized(entity));
        return message.genSendMQFormatMessage();
    }

    /**
     * The imported rows of the execution are mapped and written to the cube, two rows of one cell (A2) as their
     * sum; the record ends in success.
     */
    @Test
    public void conversionWritesTheMappedRowsAndClosesTheRecord() throws Exception {
        DIIntegrationBatConsumerTest.seed();
        HostRun run = HostRun.of("mq", MQConsumerFacade.class.getName(), conversion());
        assertEquals(run.out, 0, run.rc);
        String record = "select fcollectstatus from t_bcm_isschemeexecuterec where fid = 85900";
        // the integration runs on a pool thread: its collect log tells that it ended
        long end = System.currentTimeMillis() + 20000;
        List<String> log = List.of();
        while (log.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            log = HostRun.query("select fresult, ferror from t_di_isschemecollectlog where fexecuterec = 85900");
        }
        assertEquals(run.out, "[100.00, 225.00, 300.00]", DIIntegrationBatConsumerTest.cells().toString());
        assertEquals(log.toString(), 1, log.size());
        assertEquals("采集成功|集成条数：3;", log.get(0).substring(0, log.get(0).indexOf(';') + 1));
        // collected with success
        assertEquals("[3]", HostRun.query(record).toString());
    }
}
