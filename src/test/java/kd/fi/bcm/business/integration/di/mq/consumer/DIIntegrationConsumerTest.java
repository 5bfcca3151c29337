/*
 * Builds integration entities for model DI85, posts them as messages to the consumer facade in the
 * host, and checks the cube cells, the collect log and the execution record. entity and message
 * are public and shared with the dispatcher, default-member and import tests, which vary only the
 * scheme and the operation. Each test starts from DIIntegrationBatConsumerTest.seed, so the cube
 * holds only what the current run writes.
 */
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
        return message(85100L, "DIS85", DIOperationEnum.OpConvert);
    }

    /** The integration of the scheme for E85 in S85/FY85/M85/CNY of model DI85. */
    public static IntegrateEntity entity(long schemeId, String scheme, DIOperationEnum operation) {
        // Org E85 (85021) is paired with the given scheme; callers can add more pairs, as
        // DIIntegrateDispatcher2Test does for E86.
        IntegrateEntity entity = new IntegrateEntity();
        entity.setModel(85001L, "DI85");
        entity.setScene(85040L, "S85");
        entity.setYear(85050L, "FY85");
        entity.setPeriod(85060L, "M85");
        entity.setCurrency(85031L, "CNY");
        entity.addOrgSchemePair(85021L, "E85", schemeId, scheme);
        // The operation travels as a custom parameter, for example OpConvert for a conversion or
        // OpExecuteAll for a full run.
        entity.putCustomParam("operation", operation);
        return entity;
    }

    /** That integration as the dispatcher publishes it. */
    public static String message(long schemeId, String scheme, DIOperationEnum operation) {
        MQMessage message = new MQMessage(MQMessageTypeEnum.Type_DIIntegration);
        // The entity is serialized whole and carried under intEntity.
        message.getSendMessage().put("intEntity", ObjectSerialUtil.toByteSerialized(entity(schemeId, scheme, operation)));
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
        List<String> log = collectLog(85900);
        assertEquals(run.out, "[100.00, 225.00, 300.00]", DIIntegrationBatConsumerTest.cells().toString());
        assertEquals(log.toString(), 1, log.size());
        // The log row is fresult and ferror joined by |, and only the text up to its first
        // semicolon is compared, which carries the integration count of 3.
        assertEquals("采集成功|集成条数：3;", log.get(0).substring(0, log.get(0).indexOf(';') + 1));
        // logged as a conversion step
        assertEquals("[2]", HostRun.query("select fstep from t_di_isschemecollectlog where fexecuterec = 85900").toString());
        // collected with success
        assertEquals("[3]", HostRun.query(record).toString());
    }

    /** The collect log of the execution, written by the pool thread that the host waits for. */
    private static List<String> collectLog(long record) throws Exception {
        // Returns one fresult|ferror string for each log row of the given execution.
        return HostRun.query("select fresult, ferror from t_di_isschemecollectlog where fexecuterec = " + record);
    }

    /**
     * A full run of scheme DIF85, whose rows come through a service flow, in a period with no import table yet: the
     * tables are made and registered with the integration cloud, the flow is started with the scheme's inputs (the
     * org from the entity mapping, the period's default), and the record ends in success.
     */
    @Test
    public void fullRunMakesTheTablesAndStartsTheServiceFlow() throws Exception {
        DIIntegrationBatConsumerTest.seed();
        // The flow seed is applied in the same host run, and the message asks for OpExecuteAll on
        // scheme 88100.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/di-flow.sql", "mq", MQConsumerFacade.class.getName(),
                message(88100L, "DIF85", DIOperationEnum.OpExecuteAll));
        assertEquals(run.out, 0, run.rc);
        // The log is read only to serve as the message of the status check, so a failed run shows
        // what it logged.
        List<String> log = collectLog(88900);
        assertEquals(log.toString(), "[3]", HostRun.query("select fcollectstatus from t_bcm_isschemeexecuterec where fid = 88900").toString());
        // There is one route row for FY85/M85: the import table is named from the scheme id with
        // the suffix _1, and the comparison table adds _cp to that name.
        assertEquals("[FY85|M85|t_di_88100_1|t_di_88100_1_cp]",
                HostRun.query("select fyear, fperiod, fimptable, fcomptable from t_di_tableroute where fscheme = 88100").toString());
        // Flow FLOW88 is started with two inputs: E85, taken from the entity mapping, and M85, the
        // period's default.
        assertEquals("[[\"FLOW88\",[{\"in\":[\"E85\"]},{\"in\":[\"M85\"]}]]]",
                HostRun.query("select fargs from t_app_servicecall where fmethod = 'start'").toString());
    }
}
