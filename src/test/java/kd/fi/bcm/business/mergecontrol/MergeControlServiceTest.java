/*
 * Exercises MergeControlService on three seeded models. MC60 is used for archiving, flow steps,
 * stage batches and check confirmation; CS50, built by CslCube, for calculation, conversion and
 * one-key consolidation; and CM70 for versioning. Some tests seed through HostRun and then call
 * the service in the test JVM on the same database, while others run the service inside HostRun
 * and read its dumped rows. The direct calls clear ThreadCache first so that each one acts as a
 * fresh request and sees what earlier calls wrote.
 */
package kd.fi.bcm.business.mergecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.CalcCube;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.mergecontrol.versioned.DataVersionCopyService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.model.ResultBox;

public class MergeControlServiceTest {

    /**
     * Builds an MC60 selection in S60, FY60 and M60. Id 60101 is named P60 and any other id A60,
     * so only those two orgs can be passed.
     */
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

    /**
     * One entry per MC60 org, as number:archive status, sorted by number.
     */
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

        // Archiving P60 and A60 together sets A60 to C and leaves P60 at B. P60 is named in the
        // message.
        ResultBox result = service.archive(selection(60101L, 60102L));
        assertEquals(List.of("A60:C", "P60:B"), archiveStates());
        assertTrue(result.getMessageText(), result.getMessageText().contains("P60"));
        // Archiving A60 again is refused, and the message names it.
        assertTrue(service.archive(selection(60102L)).getMessageText().contains("A60"));

        // Cancelling P60, which was never archived, is refused; cancelling A60 takes it back to B.
        assertTrue(service.cancelArchive(selection(60101L)).getMessageText().contains("P60"));
        service.cancelArchive(selection(60102L));
        assertEquals(List.of("A60:B", "P60:B"), archiveStates());
    }

    /** A selection of CS50 in S50/FY50/M50 and the org, ids as the forms give them (Long). */
    private static final String CS50 = "{\"model\":{\"id\":50001L,\"number\":\"CS50\"},\"scenario\":{\"id\":50041L,\"number\":\"S50\"},"
            + "\"fy\":{\"id\":50042L,\"number\":\"FY50\"},\"period\":{\"id\":50043L,\"number\":\"M50\"},\"org\":{\"id\":%dL,\"number\":\"%s\"}}";

    /** The merge-control rows of model CS50, as "org/currency:calculatestatus,chkstatus". */
    private static List<String> states(HostRun run) {
        // Reads the bcm_mergecontrolstatus rows of the run's dump and sorts them, so the order in
        // which the service wrote them does not matter.
        List<String> states = new java.util.ArrayList<>();
        for (JSONObject r : run.rowsOfModel("bcm_mergecontrolstatus", 50001L)) {
            states.add(r.getString("orgnumber") + "/" + r.getString("currencynumber") + ":" + r.getString("calculatestatus") + "," + r.getString("chkstatus"));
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
        // build() resets the figures, so whatever earlier tests wrote into the cube does not carry
        // over.
        CslCube.build();
        HostRun run = HostRun.of("--dump", "bcm_mergeprogressentity,bcm_mergecontrolstatus",
                "call", "kd.fi.bcm.business.mergecontrol.MergeControlService#executeCslInOne", String.format(CS50, 50021, "P50"),
                "{\"mergeScope\":1,\"mergeCondition\":2,\"ecRuleCondition\":2,\"pcRuleCondition\":2,\"interCheckCondition\":2,"
                        + "\"intrElimCondition\":2,\"commonPaperElimCondition\":2,\"invElimCondition\":2}");
        assertEquals(run.out, 0, run.rc);
        // B50's R1 of 20 USD at the rate of 7.1 gives 142 CNY.
        assertEquals("142", CslCube.get("B50", "R1", "CNY", "IRpt"));
        // P50 R1 = A50 100 + B50 20 x 7.1 = 242, in both SRPT and IRpt.
        assertEquals("242", CslCube.get("P50", "R1", "CNY", "SRPT"));
        assertEquals("242", CslCube.get("P50", "R1", "CNY", "IRpt"));
        // R2 = 30 + 5 x 7.1 = 65.5.
        assertEquals("65.5", CslCube.get("P50", "R2", "CNY", "IRpt"));
        // The call's result is the id of the progress row, which must end with fstatus 2.
        JSONObject progress = run.row("bcm_mergeprogressentity", ((Number) run.value("result")).longValue());
        assertEquals(progress.toString(), "2", progress.getString("fstatus"));
        // Every org, and B50 in both currencies, ends with check status C, but only P50 has
        // calculate status C.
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
        // R2 in EIRpt = R1 100 x status 1 + AMT 3 = 103.
        assertEquals("103", CslCube.get("A50", "R2", "CNY", "EIRpt"));
        assertEquals(List.of("A50/CNY:C,C"), states(run));
        // The first journal row must belong to ERAdj, and every entry row must point back to it
        // through adjust.
        JSONObject journal = run.rows("bcm_rptadjust").getJSONObject(0);
        assertEquals(journal.toString(), "ERAdj", journal.getString("process"));
        List<String> entries = new java.util.ArrayList<>();
        for (Object o : run.rows("bcm_rptadjustdata")) {
            JSONObject e = (JSONObject) o;
            assertEquals(journal.getLongValue("id"), e.getLongValue("adjust"));
            // Each entry becomes account:amount with trailing zeros stripped, and the list is
            // sorted so that row order does not matter.
            entries.add(e.getLongValue("account") + ":" + e.getBigDecimal("summoney").stripTrailingZeros().toPlainString());
        }
        java.util.Collections.sort(entries);
        // The two entries, -12 on 50031 and 12 on 50032, sum to zero.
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
        // R1 20 x 7.1 = 142 and R2 5 x 7.1 = 35.5.
        assertEquals("142", CslCube.get("B50", "R1", "CNY", "IRpt"));
        assertEquals("35.5", CslCube.get("B50", "R2", "CNY", "IRpt"));
        // No USD figure appears for A50, so the conversion touched only B50.
        assertEquals(null, CslCube.get("A50", "R1", "USD", "IRpt"));
    }

    /**
     * The consolidation of P50 converts B50's extended data (AMT 10, USD) into CNY at the closing
     * rate; a second run replaces the converted row instead of adding one.
     */
    @Test
    public void consolidationConvertsTheExtendedDataOnce() throws Exception {
        CslCube.build();
        // The consolidation runs twice on the same data, so a second run that added a row would
        // show up below.
        for (int i = 0; i < 2; i++) {
            HostRun run = HostRun.of("call", "kd.fi.bcm.business.mergecontrol.MergeControlService#executeCslInOne",
                    String.format(CS50, 50021, "P50"), "{\"mergeScope\":1,\"mergeCondition\":2}");
            assertEquals(run.out, 0, run.rc);
        }
        // AMT 10 USD x 7.1 = 71.00. A single row shows that the second run did not leave a copy.
        assertEquals(List.of("R1|71.00"), HostRun.query("select faccount, cast(fnumext1 as decimal(18, 2)) from t_bcm_extenddata"
                + " where forg = 'B50' and fcurrency = 'CNY' and fprocess = 'IRpt' and fscene = 'S50'"));
    }

    /**
     * Runs one flow operation of the given type on A60 (60102). The map carries the operation
     * code, EC, an opinion and includeson 1.
     */
    private static ResultBox flowOp(StageOpTypeEnum op) {
        // each operation is a request of its own
        ThreadCache.clear();
        Map<String, Object> data = new HashMap<>();
        data.put("stageoptype", op.getCode());
        data.put("isEc", "EC");
        data.put("opinion", "flow test");
        data.put("includeson", "1");
        return MergeControlService.getInstance().stageOp(selection(60102L), data);
    }

    /**
     * Seeds MC60 with its flow; the model lookup only has to exit with 0.
     */
    private static void seedFlow() throws Exception {
        HostRun seed = HostRun.of("--seed", "src/test/resources/seed/merge-model.sql", "--seed", "src/test/resources/seed/merge-flow.sql",
                "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"MC60\"");
        assertEquals(seed.out, 0, seed.rc);
    }

    /**
     * Shows A60's control row 60221 as flowstatus:action:step of its current flow task. The
     * coalesce gives - and 0 when the row points to no task.
     */
    private static List<String> flow() throws Exception {
        return HostRun.query("select m.fflowstatus || ':' || coalesce(t.faction, '-') || ':' || coalesce(t.fflowstepid, 0)"
                + " from t_bcm_mergecontrol m left join t_bcm_flowtask t on t.fid = m.fflowtaskid where m.fid = 60221");
    }

    /**
     * A flow commit submits the org at the commit step; a second commit is refused with the
     * executor's message; a send-back returns the org to its start with a return task.
     */
    @Test
    public void commitsRefusesASecondCommitAndSendsBack() throws Exception {
        seedFlow();

        assertTrue(flowOp(StageOpTypeEnum.COMMIT).isSuccess());
        // After the commit the control is C, with a task of action C at step 60251.
        assertEquals(List.of("C:C:60251"), flow());

        ResultBox again = flowOp(StageOpTypeEnum.COMMIT);
        assertFalse(again.isSuccess());
        // The second commit is refused with the skip message that names A60.
        assertEquals("A60被跳过处理：默认币流程已提交", again.getMessageText());

        assertTrue(flowOp(StageOpTypeEnum.BACK).isSuccess());
        // After a send-back the control is B with no current task. A task of action H at step
        // 60253 keeps 60251 as its last step.
        assertEquals(List.of("B:-:0"), flow());
        assertEquals(List.of("H:60253:60251"), HostRun.query("select faction || ':' || fflowstepid || ':' || flaststep"
                + " from t_bcm_flowtask where fbizid = 60221 and flasttask <> 0"));
    }

    /**
     * A batch commit of two stages that A60 has no status in yet commits both: the first stage's
     * commit does not mark the second as already submitted.
     */
    @Test
    public void batchCommitsEachStageWithoutStatus() throws Exception {
        seedFlow();
        // Stages 60293 and 60294, neither of which has a status row for A60 yet.
        ResultBox result = batchStageOp(60102L, StageOpTypeEnum.COMMIT.getCode(), java.util.Arrays.asList(60293L, 60294L), null);
        assertTrue(result.getMessageText(), result.isSuccess());
        // Both stage rows of control 60221 must end with flowstatus C.
        assertEquals(List.of("60293|C", "60294|C"), HostRun.query("select flockstageid || '|' || fflowstatus"
                + " from t_bcm_stagecontrolstatus where fmergecontrolid = 60221 and flockstageid in (60293, 60294) order by flockstageid"));
    }

    /**
     * Backs only stage 60291, with the report currency given or null.
     */
    private static ResultBox batchBack(long orgId, String pcCurrency) {
        return batchStageOp(orgId, StageOpTypeEnum.BACK.getCode(), java.util.Arrays.asList(60291L), pcCurrency);
    }

    /**
     * The map carries the batch flag, orgFlow false, the stage ids, the report currency number and
     * includeson 1; ThreadCache is cleared as in flowOp.
     */
    private static ResultBox batchStageOp(long orgId, String opType, List<Long> stageIds, String pcCurrency) {
        ThreadCache.clear();
        Map<String, Object> data = new HashMap<>();
        data.put("stageoptype", opType);
        data.put("isBatchDealFlow", true);
        data.put("includeson", "1");
        data.put("orgFlow", false);
        data.put("stageIdList", stageIds);
        data.put("pcCurrencyNumber", pcCurrency);
        return MergeControlService.getInstance().stageOp(selection(orgId), data);
    }

    /**
     * A batch back of stage 60291 where the org's report currency is its own (P60 at the top with
     * CNY chosen, A60 under the CNY parent P60) backs the stage once.
     */
    @Test
    public void batchBacksTheStageOnceWhereReportAndOwnCurrencyAgree() throws Exception {
        HostRun seed = HostRun.of("--seed", "src/test/resources/seed/merge-model.sql", "--seed", "src/test/resources/seed/merge-flow.sql",
                "--seed", "src/test/resources/seed/merge-stage-back.sql", "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"MC60\"");
        assertEquals(seed.out, 0, seed.rc);
        // P60 is backed with CNY chosen, then A60 with no currency. The two messages are joined so
        // that one assert shows both are empty.
        String messages = batchBack(60101L, "CNY").getMessageText() + batchBack(60102L, null).getMessageText();
        // Stage rows 60285 and 60286 must each be B and joined to exactly one H task of their own
        // control. A second H task would add a row, so each stage was backed once.
        assertEquals(List.of("60285|B|60221", "60286|B|60222"), HostRun.query("select s.fid || '|' || s.fflowstatus || '|' || t.fbizid"
                + " from t_bcm_stagecontrolstatus s, t_bcm_flowtask t where s.fid in (60285, 60286) and t.faction = 'H'"
                + " and t.fbizid = s.fmergecontrolid order by s.fid"));
        assertEquals("", messages);
    }

    /** A flow check that the deployment registers refuses the commit of its org with its message. */
    @Test
    public void aDeployedFlowCheckRefusesTheCommit() throws Exception {
        seedFlow();
        // REFUSED is a static set shared with RefusingFlowCustomService, so it is cleared in
        // finally to keep other tests unaffected.
        RefusingFlowCustomService.REFUSED.add(60102L);
        try {
            ResultBox result = flowOp(StageOpTypeEnum.COMMIT);
            assertEquals("custom check refused 60102", result.getMessageText());
            // The refused commit leaves A60's flow at A with no task.
            assertEquals(List.of("A:-:0"), flow());
        } finally {
            RefusingFlowCustomService.REFUSED.clear();
        }
    }

    private static List<String> checkStates() throws Exception {
        // One entry per MC60 org, as number:check status, sorted by number.
        return HostRun.query("select forgnumber || ':' || fcheckstatus from t_bcm_mergecontrol where fmodelid = 60001 order by forgnumber");
    }

    /**
     * Confirming the check of P60 creates its control row and marks it; a second confirmation and
     * a cancel of an unconfirmed check are refused; a submitted flow keeps its check state.
     */
    @Test
    public void confirmsAndCancelsTheCheck() throws Exception {
        seedFlow();
        MergeControlService service = MergeControlService.getInstance();
        // Passing true confirms the check and false cancels it. P60 gets C, while A60's check
        // status stays blank.
        assertTrue(service.updateCheckStatus(selection(60101L), true, false).isSuccess());
        assertEquals(List.of("A60: ", "P60:C"), checkStates());
        // Confirming a second time is refused with a skip message.
        assertEquals("P60被跳过处理：对账状态已确认", service.updateCheckStatus(selection(60101L), true, false).getMessageText());
        assertTrue(service.updateCheckStatus(selection(60101L), false, false).isSuccess());
        // Cancelling a check that is not confirmed is refused in the same way.
        assertEquals("P60被跳过处理：对账状态未确认", service.updateCheckStatus(selection(60101L), false, false).getMessageText());
        assertEquals(List.of("A60: ", "P60:B"), checkStates());

        // Once A60's flow is committed, its check can no longer be confirmed.
        assertTrue(flowOp(StageOpTypeEnum.COMMIT).isSuccess());
        assertEquals("A60被跳过处理：默认币流程已提交", service.updateCheckStatus(selection(60102L), true, false).getMessageText());
    }

    /**
     * Shorthand for a selection in the versioned scenario S71.
     */
    private static FixedItem versionedSelection(long orgId, String orgNumber) {
        return versionedSelection(SimpleItem.newOne(70191L, "S71"), orgId, orgNumber);
    }

    /**
     * Builds a CM70 selection in FY70 and M70 with a single org and the given scenario.
     * ThreadCache is cleared so that the next service call reads fresh rows.
     */
    private static FixedItem versionedSelection(SimpleItem scenario, long orgId, String orgNumber) {
        ThreadCache.clear();
        FixedItem item = FixedItem.newOne(SimpleItem.newOne(70001L, "CM70"), scenario,
                SimpleItem.newOne(70130L, "FY70"), SimpleItem.newOne(70140L, "M70"));
        item.setOrgList(Collections.singletonList(SimpleItem.newOne(orgId, orgNumber)));
        return item;
    }

    private static List<String> versionedStates() throws Exception {
        return HostRun.query("select forgnumber || ':' || fisversioned from t_bcm_mergecontrol where fmodelid = 70001 order by forgnumber");
    }

    /**
     * In the versioned scenario S71 an org is versioned after its parent, its S70 figures are
     * copied in, and cancelling takes the parent out again.
     */
    @Test
    public void versionsOrgsParentFirstAndCopiesTheirData() throws Exception {
        HostRun seed = HostRun.of("--seed", "src/test/resources/seed/calc-model.sql", "--seed", "src/test/resources/seed/merge-versioned.sql",
                "--user", "1", "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"CM70\"");
        assertEquals(seed.out, 0, seed.rc);
        // CalcCube builds the CM70 cube, and S71 is then added to its scenario dimension so that
        // figures can be written there.
        CalcCube.build();
        OlapServiceHelper.batchCreateDimensionSchemes("CM70", "Scenario", "S", new String[]{"S71"});
        MergeControlService service = MergeControlService.getInstance();
        Map<String, Object> alone = Collections.singletonMap("includeson", "1");

        // A70 is tried before P70 and is refused because its parent is not yet versioned.
        assertEquals("上级“P70”未版本化，下级不能处理", service.versioned(versionedSelection(70102L, "A70"), alone).getMessageText());
        assertTrue(service.versioned(versionedSelection(70101L, "P70"), alone).isSuccess());
        assertTrue(service.versioned(versionedSelection(70102L, "A70"), alone).isSuccess());
        // Both end with fisversioned 1 after the parent-first order.
        assertEquals(List.of("A70:1", "P70:1"), versionedStates());

        // Copies A70's figures from S70 into S71.
        DataVersionCopyService.getInstance().executeService(versionedSelection(SimpleItem.newOne(70120L, "S70"), 70102L, "A70"),
                SimpleItem.newOne(70191L, "S71"));
        // The pattern matches cells whose coordinate holds Scenario, CHAR(30), S71 and CHAR(31) in
        // a row. The single value found, 120.5, is the copied figure.
        assertEquals(List.of("120.5"), HostRun.query("select val from olap_cell where cube = 'CM70' and coord like '%Scenario' || CHAR(30) || 'S71' || CHAR(31) || '%'"));

        assertTrue(service.cancelVersioned(versionedSelection(70101L, "P70"), alone).isSuccess());
        // Cancelling P70 sets it back to 0 and leaves A70 at 1.
        assertEquals(List.of("A70:1", "P70:0"), versionedStates());
    }
}
