/*
 * Publishes a per-org collection of scheme MID85 for model DI85 through the consumer facade in the
 * host. It then checks the execution record, the cube and, for the failing case, the logged error.
 * collect resets the cube, builds the entity for the given org, and requires the consumer's reply
 * to be ack before it returns; closed reads the record's status once the host run is over.
 */
package kd.fi.bcm.business.integrationnew.mq.consumer;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.integration.di.mq.consumer.DIIntegrationBatConsumerTest;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.mq.consumer.MQConsumerFacade;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class IntegrationConsumerTest {

    /** The collection of scheme MID85 for the org in S85/FY85/M85/CNY, as the dispatcher publishes it per org. */
    private static HostRun collect(long orgId, String orgNumber) throws Exception {
        DIIntegrationBatConsumerTest.seed();
        // Uses the same members as DIIntegrationConsumerTest.entity, but for scheme 85110 and
        // without an operation parameter.
        IntegrateEntity entity = new IntegrateEntity();
        entity.setModel(85001L, "DI85");
        entity.setScene(85040L, "S85");
        entity.setYear(85050L, "FY85");
        entity.setPeriod(85060L, "M85");
        entity.setCurrency(85031L, "CNY");
        entity.addOrgSchemePair(orgId, orgNumber, 85110L, "MID85");
        MQMessage message = new MQMessage(MQMessageTypeEnum.Type_Integration);
        message.getSendMessage().put("intEntity", ObjectSerialUtil.toByteSerialized(entity));
        HostRun run = HostRun.of("mq", MQConsumerFacade.class.getName(), message.genSendMQFormatMessage());
        // The reply is a map, and its first value must be ack, whatever its key.
        assertEquals(run.out, "ack", ((Map<?, ?>) run.value("result")).values().iterator().next());
        return run;
    }

    /** The status of the execution record, closed by the pool thread that the host waits for. */
    private static String closed(long recordId) throws Exception {
        return HostRun.query("select fcollectstatus from t_bcm_isschemeexecuterec where fid = " + recordId).toString();
    }

    /**
     * The collection of scheme MID85 for E85 in S85/FY85/M85/CNY, as the dispatcher publishes it per org: the
     * middle library rows of accounts 1001 and 2100 are mapped to A1 and A2 and written to the cube, 5000 is
     * mapped by no rule; the execution record ends in success.
     */
    @Test
    public void collectionWritesTheMappedLibraryRowsAndClosesTheRecord() throws Exception {
        // E85 is the org that the entity mapping names, and record 85910 is its execution.
        collect(85021L, "E85");
        assertEquals("[3]", closed(85910));
        // The cube gets 11.00 for A1 (account 1001) and 22.00 for A2 (account 2100), while the row
        // of account 5000 writes nothing.
        assertEquals("[11.00, 22.00]", DIIntegrationBatConsumerTest.cells().toString());
    }

    /** An org that the scheme's entity mapping does not name is not collected: the record fails, telling why. */
    @Test
    public void unmappedOrgFailsTheRecordAndIsReported() throws Exception {
        collect(85022L, "E86");
        // Status 4 marks the failed record, where a successful one ends at 3.
        assertEquals("[4]", closed(85911));
        // The list is empty because collect rebuilt the cube with no figures and the unmapped org
        // wrote none.
        assertEquals("[]", DIIntegrationBatConsumerTest.cells().toString());
        // The error text is compared in full, so any change to its wording fails the test.
        assertEquals("[集成选择的“组织 E86”没有维护在维度成员映射中。]",
                HostRun.query("select ferror from t_bcm_isschemecollectlog where fexecuterec = 85911").toString());
    }
}
