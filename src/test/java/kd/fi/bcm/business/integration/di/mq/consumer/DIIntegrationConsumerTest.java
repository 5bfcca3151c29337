package kd.fi.bcm.business.integration.di.mq.consumer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.integration.di.ctx.DIContextParam;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.mq.consumer.MQConsumerFacade;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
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
        IntegrateEntity entity = new IntegrateEntity();
        entity.setModel(85001L, "DI85");
        entity.setScene(85040L, "S85");
        entity.setYear(85050L, "FY85");
        entity.setPeriod(85060L, "M85");
        entity.setCurrency(85031L, "CNY");
        entity.addOrgSchemePair(85021L, "E85", schemeId, scheme);
        entity.putCustomParam("operation", operation);
        return entity;
    }

    /** That integration as the dispatcher publishes it. */
    public static String message(long schemeId, String scheme, DIOperationEnum operation) {
        MQMessage message = new MQMessage(MQMessageTypeEnum.Type_DIIntegration);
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
        assertEquals("采集成功|集成条数：3;", log.get(0).substring(0, log.get(0).indexOf(';') + 1));
        // logged as a conversion step
        assertEquals("[2]", HostRun.query("select fstep from t_di_isschemecollectlog where fexecuterec = 85900").toString());
        // collected with success
        assertEquals("[3]", HostRun.query(record).toString());
    }

    /** The conversion of the extended scheme DIX85 (di-extend.sql) row by row, with the given seeds. */
    private static HostRun extendRowByRow(String... seeds) throws Exception {
        IntegrateEntity entity = entity(85930L, "DIX85", DIOperationEnum.OpConvert);
        entity.putCustomParam(DIContextParam.FIRST_TYPE, 1);
        MQMessage message = new MQMessage(MQMessageTypeEnum.Type_DIIntegration);
        message.getSendMessage().put("intEntity", ObjectSerialUtil.toByteSerialized(entity));
        List<String> args = new ArrayList<>();
        for (String seed : seeds) {
            args.addAll(List.of("--seed", seed));
        }
        args.addAll(List.of("mq", MQConsumerFacade.class.getName(), message.genSendMQFormatMessage()));
        return HostRun.of(args.toArray(new String[0]));
    }

    private static final String EXTEND_DATA = "select faccount, ftextext1, fnumext1 from t_bcm_extenddata where fmodelnumber = 'DI85' order by faccount";

    /**
     * Row by row, the rows of A1 with note 10 are saved as their sum beside A11 with note 0 (whose account and note
     * join to the same text), the row mapped to IGNORE is left out, and the row whose account only the default maps
     * (so no mapping row) is saved too; the record ends in success. A second run, whose rows form no sum, replaces them.
     */
    @Test
    public void extendedRowByRowSumsEachGroupAndLeavesOutIgnoredRows() throws Exception {
        HostRun run = extendRowByRow(DIIntegrationBatConsumerTest.SEED, "src/test/resources/seed/di-extend.sql");
        assertEquals(run.out, 0, run.rc);
        assertEquals(collectLog(85936).toString(), "[3]", HostRun.query("select fcollectstatus from t_bcm_isschemeexecuterec where fid = 85936").toString());
        assertEquals("[A1|10|120.0000000000, A11|0|7.0000000000, A3|y|30.0000000000]", HostRun.query(EXTEND_DATA).toString());
        // run again on rows that form no sum, the saved rows of E85 are replaced
        run = extendRowByRow("src/test/resources/seed/di-extend-rerun.sql");
        assertEquals(run.out, 0, run.rc);
        assertEquals("[A1|10|100.0000000000, A11|0|7.0000000000]", HostRun.query(EXTEND_DATA).toString());
    }

    /** Row by row, while the extended model is locked for E85 in S85/FY85/M85/CNY, the record fails and the saved data stays. */
    @Test
    public void extendedRowByRowKeepsTheDataOfALockedModel() throws Exception {
        // the lock measure that the seed adds to the cube is read anew
        AppCacheServiceHelper.clearMeasureCache("DI85");
        HostRun run = extendRowByRow(DIIntegrationBatConsumerTest.SEED, "src/test/resources/seed/di-extend.sql", "src/test/resources/seed/di-extend-lock.sql");
        assertEquals(run.out, 0, run.rc);
        assertEquals("[4]", HostRun.query("select fcollectstatus from t_bcm_isschemeexecuterec where fid = 85936").toString());
        assertEquals("[A1|old|5.0000000000]", HostRun.query(EXTEND_DATA).toString());
    }

    /** The collect log of the execution, written by the pool thread that the host waits for. */
    private static List<String> collectLog(long record) throws Exception {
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
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/di-flow.sql", "mq", MQConsumerFacade.class.getName(),
                message(88100L, "DIF85", DIOperationEnum.OpExecuteAll));
        assertEquals(run.out, 0, run.rc);
        List<String> log = collectLog(88900);
        assertEquals(log.toString(), "[3]", HostRun.query("select fcollectstatus from t_bcm_isschemeexecuterec where fid = 88900").toString());
        assertEquals("[FY85|M85|t_di_88100_1|t_di_88100_1_cp]",
                HostRun.query("select fyear, fperiod, fimptable, fcomptable from t_di_tableroute where fscheme = 88100").toString());
        assertEquals("[[\"FLOW88\",[{\"in\":[\"E85\"]},{\"in\":[\"M85\"]}]]]",
                HostRun.query("select fargs from t_app_servicecall where fmethod = 'start'").toString());
    }
}
