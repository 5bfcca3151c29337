package kd.fi.bcm.business.erp.upload;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.erp.spi.BcmErpMcRecSchemeExecuteService;
import kd.fi.bcm.business.erp.spi.BcmErpMcRptSchemeExecuteService;

public class ErpReportUploadTest {

    private static final String SEED = "src/test/resources/seed/erp-upload.sql";

    /** The member model 41201's config: its dimensions (columns sub_*) and the entity E1 alone (range 10). */
    private static final String CONFIG = "{\"modelId\":41201,\"modelDimensionInfo\":{\"modelId\":41201,\"modelNumber\":\"ERPS1\","
            + "\"filedPrefix\":\"sub\",\"dimensionInfoBeans\":[{\"number\":\"Entity\",\"fieldName\":\"entity\",\"seq\":1},"
            + "{\"number\":\"Scenario\",\"fieldName\":\"scenario\",\"seq\":2},{\"number\":\"Year\",\"fieldName\":\"year\",\"seq\":3},"
            + "{\"number\":\"Period\",\"fieldName\":\"period\",\"seq\":4},{\"number\":\"Currency\",\"fieldName\":\"currency\",\"seq\":5},"
            + "{\"number\":\"Account\",\"fieldName\":\"account\",\"seq\":6},{\"number\":\"Process\",\"fieldName\":\"process\",\"seq\":7}]},"
            + "\"config\":[{\"dimension\":\"Entity\",\"dimensionId\":41211,\"memberScope\":[{\"memberId\":41223,\"scope\":10}]}]}";

    /** The receive scheme 41401 of master model 41301 from this tenant, with the config the member model sent. */
    private static JSONObject recScheme(String config) {
        JSONObject bean = new JSONObject(true);
        bean.put("id", 41401L);
        bean.put("modelId", 41301L);
        bean.put("config", config);
        bean.put("tenantBean", new JSONObject().fluentPut("self", true));
        return bean;
    }

    /** The master prepares the scheme (its dimensions join the config); the member model uploads batch 41401 with it. */
    private static HostRun upload() throws Exception {
        HostRun prepared = HostRun.of("--seed", SEED, "call", BcmErpMcRecSchemeExecuteService.class.getName() + "#syncPreData",
                recScheme(CONFIG).toJSONString());
        String config = (String) ((Map<?, ?>) prepared.value("result")).get("data");
        JSONObject rpt = new JSONObject(true).fluentPut("batchId", 41401L).fluentPut("config", config);
        return HostRun.of("call", BcmErpMcRptSchemeExecuteService.class.getName() + "#execute", rpt.toJSONString());
    }

    @Test
    public void uploadSnapshotsTheModelsReportDataInTheScheme() throws Exception {
        HostRun run = upload();
        System.out.println(run.out);
        System.out.println(HostRun.query("select * from t_bcm_erp41401"));
        HostRun rec = HostRun.of("call", BcmErpMcRecSchemeExecuteService.class.getName() + "#execute", recScheme(CONFIG).toJSONString());
        System.out.println(rec.out);
        System.out.println(HostRun.query("select * from t_bcm_erp41401"));
        System.out.println(HostRun.query("select * from olap_cell where cube = 'ERPM1'"));
    }
}
