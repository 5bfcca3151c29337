/*
 * Exercises the ERP report upload from member model 41201 to master model 41301 through two SPI
 * services called via HostRun. The receive service's syncPreData enriches the config with the
 * master's dimensions. The report service's execute then snapshots the member's cells into
 * t_bcm_erp41401, a table named after batch 41401. The receive service's execute writes the
 * snapshot into the master cube and stamps each snapshot row with a status. Only the first call of
 * a chain passes --seed, so the later calls run on the data the earlier ones left, and their order
 * must be kept.
 */
package kd.fi.bcm.business.erp.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    private static final String RPT = BcmErpMcRptSchemeExecuteService.class.getName();
    private static final String REC = BcmErpMcRecSchemeExecuteService.class.getName();

    /** The receive scheme 41401 of master model 41301 from this tenant, with the config. */
    private static String recScheme(String config) {
        // JSONObject(true) keeps keys in insertion order. The config goes in as a string, so it is
        // JSON text nested inside the scheme JSON.
        return new JSONObject(true).fluentPut("id", 41401L).fluentPut("modelId", 41301L).fluentPut("config", config)
                .fluentPut("tenantBean", new JSONObject().fluentPut("self", true)).toJSONString();
    }

    private static String rptScheme(String config) {
        // The report side carries only the batch id and config. Batch 41401 equals the receive
        // scheme id, which is how both sides reach the same snapshot table.
        return new JSONObject(true).fluentPut("batchId", 41401L).fluentPut("config", config).toJSONString();
    }

    /** The master prepares the scheme (its dimensions join the config); the member model uploads batch 41401 with it. */
    private static HostRun upload() throws Exception {
        HostRun prepared = HostRun.of("--seed", SEED, "call", REC + "#syncPreData", recScheme(CONFIG));
        // The prepared config is the "data" entry of syncPreData's result. Passing the raw CONFIG
        // instead makes execute fail, as the last test shows.
        return HostRun.of("call", RPT + "#execute", rptScheme((String) ((Map<?, ?>) prepared.value("result")).get("data")));
    }

    private static String status() throws Exception {
        // Each row prints as member account, master account, status and message, and the list's
        // toString wraps the rows in "[...]" separated by ", ".
        return HostRun.query("select sub_account, master_account, fstatus, fmessage from t_bcm_erp41401 order by sub_account").toString();
    }

    /**
     * The snapshot holds the member model's cells of E1 (E2's is filtered out), the text cell's too, each member in
     * its sub_ and master_ column.
     */
    @Test
    public void uploadSnapshotsTheModelsReportDataInTheScheme() throws Exception {
        HostRun run = upload();
        // data 4 counts the snapshotted cells of E1: A1, A2, A3 and the text account T1.
        assertEquals(run.out, "{\"data\":4,\"success\":true}", JSONObject.toJSONString(run.value("result")));
        // Each member appears twice because the master_ columns start as copies of the sub_
        // columns. fmoney holds the text "note" for T1.
        assertEquals("[100|E1|S1|FY2026|M01|CNY|A1|IRpt|E1|S1|FY2026|M01|CNY|A1|IRpt, "
                        + "250.5|E1|S1|FY2026|M01|CNY|A2|IRpt|E1|S1|FY2026|M01|CNY|A2|IRpt, "
                        + "30|E1|S1|FY2026|M01|CNY|A3|IRpt|E1|S1|FY2026|M01|CNY|A3|IRpt, "
                        + "note|E1|S1|FY2026|M01|CNY|T1|IRpt|E1|S1|FY2026|M01|CNY|T1|IRpt]",
                HostRun.query("select fmoney, sub_entity, sub_scenario, sub_year, sub_period, sub_currency, sub_account, sub_process,"
                        + " master_entity, master_scenario, master_year, master_period, master_currency, master_account, master_process"
                        + " from t_bcm_erp41401 where fbatchid = 41401 order by sub_account").toString());
    }

    /**
     * The master model gets the cells of the members it has, at the currency's scale, and the text account's text
     * as it came; the row of A3, which it lacks, is marked failed. Deleting the snapshot drops the table.
     */
    @Test
    public void receiveWritesTheUploadedRowsIntoTheMasterModel() throws Exception {
        upload();
        // The receive call is given the raw CONFIG, not the prepared one, and reads the table the
        // upload created.
        HostRun run = HostRun.of("call", REC + "#execute", recScheme(CONFIG));
        Map<?, ?> bean = (Map<?, ?>) run.value("result");
        // PORTION_RECEIVE with 4 in total and 1 failed matches the single failure on A3.
        assertEquals(run.out, "PORTION_RECEIVE|4|1", bean.get("status") + "|" + bean.get("totalCount") + "|" + bean.get("failCount"));
        // regexp_substr takes the account number out of each cell coordinate. 100 and 250.5 come
        // back as 100.00 and 250.50, while T1 keeps its text.
        assertEquals("[A1|100.00, A2|250.50, T1|note]", HostRun.query("select regexp_substr(coord, '[AT][0-9]'), val from olap_cell"
                + " where cube = 'ERPM1' and coord like '%E1%IRpt%S1%FY2026%' order by coord").toString());
        // Rows written to the master get status 1 with no message. A3 gets status 2 and a message
        // naming the missing Account member.
        assertEquals("[A1|A1|1|, A2|A2|1|, A3|A3|2|维度[Account]的成员[A3]不存在。, T1|T1|1|]", status());
        HostRun.of("call", RPT + "#delete", rptScheme(CONFIG));
        // The table name is looked up in upper case as it appears in information_schema, and an
        // empty result means the table was dropped.
        assertTrue(HostRun.query("select table_name from information_schema.tables where table_name = 'T_BCM_ERP41401'").isEmpty());
    }

    /** Without the master's preparation the config lacks the master's dimensions: no table is made, the run fails. */
    @Test
    public void uploadBeforeTheMasterPreparesFails() throws Exception {
        // This run reseeds and skips syncPreData, so execute receives the unprepared config.
        HostRun run = HostRun.of("--seed", SEED, "call", RPT + "#execute", rptScheme(CONFIG));
        // The failure is detected from the exception text in the run's output, not from a result
        // value.
        assertTrue(run.out, run.out.contains("threw: kd.bos.exception.KDBizException: 创建表失败"));
        assertTrue(HostRun.query("select table_name from information_schema.tables where table_name = 'T_BCM_ERP41401'").isEmpty());
    }
}
