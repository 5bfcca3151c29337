package kd.fi.bcm.business.mq.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.impl.H2Store;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.CalcCube;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;

/** Data collection of org A70 in model CM70 (S70, FY70, M70) for the templates of data-collect.sql. */
public class DataCollectConsumerTest {

    private static final String R2 = "select val from olap_cell where cube = 'CM70' and coord like '%Account\u001eR2\u001f%'";

    @BeforeClass
    public static void cube() throws Exception {
        CalcCube.build();
        OlapServiceHelper.batchCreateDimensionSchemes("CM70", "Account", "A", new String[]{"R2"});
    }

    /** The figures of this test leave the cube that other tests read. */
    @AfterClass
    public static void clear() throws Exception {
        try (Connection con = H2Store.getConnection();
             PreparedStatement st = con.prepareStatement("delete from olap_cell where cube = ? and coord like ?")) {
            st.setString(1, "CM70");
            st.setString(2, "%Account\u001eR2\u001f%");
            st.executeUpdate();
        }
    }

    private static HostRun collect(long templateId) throws Exception {
        String ctx = "{\"modelId\":70001,\"scenarioId\":70120,\"fyId\":70130,\"periodId\":70140,\"templateIds\":[" + templateId + "]}";
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/data-collect.sql", "--dump", "bcm_datacollectlog,bcm_datacollect",
                "mq", MQConsumerFacade.class.getName(),
                Mq.msg(MQMessageTypeEnum.Type_DataCollect, "dataCollectCtx", ctx, "dataCollectOrg", List.of(70102L)));
        assertEquals(run.out, 0, run.rc);
        assertEquals(run.out, "ack", Mq.acked(run));
        return run;
    }

    private static String record(HostRun run) {
        JSONObject rec = (JSONObject) run.rows("bcm_datacollect").get(0);
        return run.rows("bcm_datacollect").size() + "|" + rec.get("template") + "|" + rec.get("org") + "|" + rec.get("collectstatus");
    }

    /** The template's fetch formula is evaluated on the cube and its figure stored under the cell's members; the record ends executed. */
    @Test
    public void collectsTheTemplateFormulaIntoTheCube() throws Exception {
        HostRun run = collect(96301);
        assertEquals("[241.00]", HostRun.query(R2).toString());
        assertEquals("1|96301|70102|2", record(run));
        assertEquals(run.out, 0, run.rows("bcm_datacollectlog").size());
    }

    /** A figure the cube can't hold fails the template's save: nothing is stored, the record breaks, the log tells why. */
    @Test
    public void aFailedSaveBreaksTheRecordAndIsLogged() throws Exception {
        HostRun run = collect(96302);
        assertTrue(HostRun.query(R2).toString(), !HostRun.query(R2).contains("121.5"));
        assertEquals("1|96302|70102|3", record(run));
        JSONObject log = (JSONObject) run.rows("bcm_datacollectlog").get(0);
        assertEquals(1, run.rows("bcm_datacollectlog").size());
        assertEquals("96302|70102", log.get("template") + "|" + log.get("org"));
        assertTrue(log.getString("error"), log.getString("error").contains("R9"));
    }

    /**
     * With CM056 on, an exchange-rate formula beside a fetch formula: its year and period pass finds no flags of its
     * own and leaves it for the rate formula's own checks, and the fetch is stored.
     */
    @Test
    public void anExchangeRateFormulaBesideAFetchUnderCm056() throws Exception {
        ParamSettingServiceHelper.save(70001L, "CM056", p -> true);
        try {
            HostRun run = collect(96303);
            assertEquals("[241.00]", HostRun.query(R2).toString());
            String logs = run.rows("bcm_datacollectlog").toString();
            assertTrue(logs, !logs.contains("NullPointerException"));
        } finally {
            ParamSettingServiceHelper.save(70001L, "CM056", p -> false);
        }
    }
}
