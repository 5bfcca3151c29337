package kd.fi.bcm.business.mergecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.model.ResultBox;

public class MergeControlServiceTest {

    private static FixedItem selection(long... orgIds) {
        FixedItem item = FixedItem.newOne(SimpleItem.newOne(60001L, "MC60"), SimpleItem.newOne(60120L, "S60"),
                SimpleItem.newOne(60130L, "FY60"), SimpleItem.newOne(60140L, "M60"));
        List<SimpleItem> orgs = new java.util.ArrayList<>();
        for (long id : orgIds) {
            orgs.add(SimpleItem.newOne(id, id == 60101L ? "P60" : "A60"));
        }
        item.setOrgList(orgs);
        return item;
    }

    private static List<String> archiveStates() throws Exception {
        return HostRun.query("select forgnumber || ':' || farchivestatus from t_bcm_mergecontrol where fmodelid = 60001 order by forgnumber");
    }

    /**
     * Archiving takes only orgs whose flow is submitted and not yet archived; cancelling takes
     * only archived ones.
     */
    @Test
    public void archivesOnlySubmittedFlows() throws Exception {
        HostRun seed = HostRun.of("--seed", "src/test/resources/seed/merge-model.sql", "--seed", "src/test/resources/seed/merge-archive.sql",
                "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"MC60\"");
        assertEquals(seed.out, 0, seed.rc);
        MergeControlService service = MergeControlService.getInstance();

        ResultBox result = service.archive(selection(60101L, 60102L));
        assertEquals(List.of("A60:C", "P60:B"), archiveStates());
        assertTrue(result.getMessageText(), result.getMessageText().contains("P60"));
        assertTrue(service.archive(selection(60102L)).getMessageText().contains("A60"));

        assertTrue(service.cancelArchive(selection(60101L)).getMessageText().contains("P60"));
        service.cancelArchive(selection(60102L));
        assertEquals(List.of("A60:B", "P60:B"), archiveStates());
    }

    /** A selection of CS50 in S50/FY50/M50 and the org, ids as the forms give them (Long). */
    private static final String CS50 = "{\"model\":{\"id\":50001L,\"number\":\"CS50\"},\"scenario\":{\"id\":50041L,\"number\":\"S50\"},"
            + "\"fy\":{\"id\":50042L,\"number\":\"FY50\"},\"period\":{\"id\":50043L,\"number\":\"M50\"},\"org\":{\"id\":%dL,\"number\":\"%s\"}}";

    /** The merge-control rows of model CS50, as "org/currency:calculatestatus,chkstatus". */
    private static List<String> states(HostRun run) {
        List<String> states = new java.util.ArrayList<>();
        for (Object o : run.rows("bcm_mergecontrolstatus")) {
            JSONObject r = (JSONObject) o;
            if (r.getLongValue("model") == 50001L) {
                states.add(r.getString("orgnumber") + "/" + r.getString("currencynumber") + ":" + r.getString("calculatestatus") + "," + r.getString("chkstatus"));
            }
        }
        java.util.Collections.sort(states);
        return states;
    }

    /**
     * One-key consolidation of P50 over A50 (CNY) and B50 (USD): B50 is converted at the closing
     * rate, P50's SRPT and IRpt are A50 + B50 x 7.1, the run ends in success and the merge check
     * passes each org.
     */
    @Test
    public void consolidatesParentFromItsChildrenAtTheRate() throws Exception {
        CslCube.build();
        HostRun run = HostRun.of("--dump", "bcm_mergeprogressentity,bcm_mergecontrolstatus",
                "call", "kd.fi.bcm.business.mergecontrol.MergeControlService#executeCslInOne", String.format(CS50, 50021, "P50"),
                "{\"mergeScope\":1,\"mergeCondition\":2,\"ecRuleCondition\":2,\"pcRuleCondition\":2,\"interCheckCondition\":2,"
                        + "\"intrElimCondition\":2,\"commonPaperElimCondition\":2,\"invElimCondition\":2}");
        assertEquals(run.out, 0, run.rc);
        assertEquals("142", CslCube.get("B50", "R1", "CNY", "IRpt"));
        assertEquals("242", CslCube.get("P50", "R1", "CNY", "SRPT"));
        assertEquals("242", CslCube.get("P50", "R1", "CNY", "IRpt"));
        assertEquals("65.5", CslCube.get("P50", "R2", "CNY", "IRpt"));
        JSONObject progress = run.row("bcm_mergeprogressentity", ((Number) run.value("result")).longValue());
        assertEquals(progress.toString(), "2", progress.getString("fstatus"));
        assertEquals(List.of("A50/CNY:B,C", "B50/CNY:B,C", "B50/USD:B,C", "P50/CNY:C,C"), states(run));
    }

    /**
     * Calculation of A50 runs its rules: in EIRpt one reads the merge flow status ("1", through a
     * builtin function) and the extended data (AMT 3, through getXDMSet) and writes R2 = R1 of IRpt
     * x status + AMT into the empty process; in ERAdj one makes an adjustment
     * through Journal, which reaches the cube (RAdj).
     */
    @Test
    public void calculationRunsTheOrgsRules() throws Exception {
        CslCube.build();
        HostRun run = HostRun.of("--dump", "bcm_mergecontrolstatus,bcm_rptadjust,bcm_rptadjustdata",
                "call", "kd.fi.bcm.business.mergecontrol.MergeControlService#executeCalculate", "\"CS50\"", "\"A50\"", "\"S50\"", "\"FY50\"", "\"M50\"");
        assertEquals(run.out, 0, run.rc);
        assertEquals("103", CslCube.get("A50", "R2", "CNY", "EIRpt"));
        assertEquals(List.of("A50/CNY:C,C"), states(run));
        JSONObject journal = run.rows("bcm_rptadjust").getJSONObject(0);
        assertEquals(journal.toString(), "ERAdj", journal.getString("process"));
        List<String> entries = new java.util.ArrayList<>();
        for (Object o : run.rows("bcm_rptadjustdata")) {
            JSONObject e = (JSONObject) o;
            assertEquals(journal.getLongValue("id"), e.getLongValue("adjust"));
            entries.add(e.getLongValue("account") + ":" + e.getBigDecimal("summoney").stripTrailingZeros().toPlainString());
        }
        java.util.Collections.sort(entries);
        assertEquals(List.of("50031:-12", "50032:12"), entries);
        // the cube keeps the rule adjustments of ERAdj under RAdj
        assertEquals("12", CslCube.get("A50", "R2", "CNY", "RAdj"));
        assertEquals("-12", CslCube.get("A50", "R1", "CNY", "RAdj"));
    }

    /** Conversion of B50 (USD) into its parent's CNY at the closing rate. */
    @Test
    public void conversionTranslatesIntoTheParentCurrency() throws Exception {
        CslCube.build();
        HostRun run = HostRun.of("--dump", "bcm_mergecontrolstatus",
                "call", "kd.fi.bcm.business.mergecontrol.MergeControlService#executeConvert", String.format(CS50, 50023, "B50"), "{}");
        assertEquals(run.out, 0, run.rc);
        assertEquals("142", CslCube.get("B50", "R1", "CNY", "IRpt"));
        assertEquals("35.5", CslCube.get("B50", "R2", "CNY", "IRpt"));
        assertEquals(null, CslCube.get("A50", "R1", "USD", "IRpt"));
    }
}
