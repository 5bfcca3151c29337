/*
 * Tests elimination entries for G87 three ways on the cube, paper-template and elimination seeds:
 * InvElimGenerateService called directly for process EJE, the one-key consolidation over a
 * duplicated relation, and InvElimSpreadGenerateService from papers. All three expect the same
 * pair of 180 entry rows.
 */
package kd.fi.bcm.business.invest.elimination;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.common.Pair;

public class InvElimGenerateServiceTest {

    /**
     * As the consolidation run makes them for G87 in process EJE: the template of G87 gives, for
     * the relation of H87 in E87, one audited entry, K1 debit and K2 credit of 300 * 0.6.
     */
    @Test
    public void makesTheEntriesOfTheOrgsTemplateForItsRelation() throws Exception {
        // The host run only loads the seeds; the service below runs in this JVM on the seeded
        // store.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/inv-cube.sql",
                "--seed", "src/test/resources/seed/inv-paper-template.sql", "--seed", "src/test/resources/seed/inv-elim.sql",
                "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"CK87\"");
        assertEquals(run.out, 0, run.rc);
        // Model, scenario, year, period and org ids, followed by 0L and true as the constructor
        // takes them.
        InvElimGenerateService service = new InvElimGenerateService(87001L, 87120L, 87130L, 87140L, 87101L, 0L, true);
        // Template type 1 and the single process EJE limit which templates and processes are
        // generated.
        service.setElimTemplateType(1);
        service.setSpecifiedProcess(Collections.singletonList("EJE"));
        Pair<Integer, String> result = service.generate();
        // The Pair prints as (1,null).
        assertEquals("(1,null)", result.toString());
        // One entry with status 3, whose source shows template IE1 and process EJE.
        assertEquals("[3|IE1(EJE)]", HostRun.query("select fstatus, fextendfrom from t_bcm_rptadjust where fmodelid = 87001").toString());
        // 300 times 0.6 gives 180, posted as a debit on account 87151 and a credit on 87152, both
        // for org 87102, printed with ten decimals.
        assertEquals("[87102|87151|180.0000000000|0.0000000000, 87102|87152|0.0000000000|180.0000000000]", HostRun.query(
                "select forgid, faccountid, fdebit, fcredit from t_bcm_rptadjustdata where fmodelid = 87001 order by faccountid").toString());
    }

    /**
     * The consolidation of G87 (the platform's one-key start) merges a second relation of H87 in
     * E87, whose confirmed scale was changed, into the first: the entries are made once, as for a
     * single relation.
     */
    @Test
    public void mergesADuplicateRelationAndMakesItsEntriesOnce() throws Exception {
        // The whole consolidation runs in the host. The last JSON argument gives the scope and
        // condition options for the run.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/inv-cube.sql",
                "--seed", "src/test/resources/seed/inv-paper-template.sql", "--seed", "src/test/resources/seed/inv-elim.sql",
                "--seed", "src/test/resources/seed/inv-elim-duplicate.sql",
                "call", "kd.fi.bcm.business.mergecontrol.MergeControlService#executeCslInOne",
                "{\"model\":{\"id\":87001L,\"number\":\"CK87\"},\"scenario\":{\"id\":87120L,\"number\":\"S87\"},\"fy\":{\"id\":87130L,"
                        + "\"number\":\"FY2026\"},\"period\":{\"id\":87140L,\"number\":\"M03\"},\"org\":{\"id\":87101L,\"number\":\"G87\"}}",
                "{\"mergeScope\":1,\"mergeCondition\":2,\"invElimCondition\":2}");
        assertEquals(run.out, 0, run.rc);
        // Two rows of 180, not 360, show the duplicate relation was merged before entries were
        // made.
        assertEquals("[87102|87151|180.0000000000|0.0000000000, 87102|87152|0.0000000000|180.0000000000]", HostRun.query(
                "select forgid, faccountid, fdebit, fcredit from t_bcm_rptadjustdata where fmodelid = 87001 order by faccountid").toString());
    }

    /**
     * As the consolidation run makes them from G87's papers in process EJE: the entry set of the
     * paper template gives, for the paper's relation of H87 in E87, one audited entry, K1 debit and
     * K2 credit of X1, the paper's value 180 read back from its extended data, linked to that row.
     */
    @Test
    public void makesTheEntriesOfThePapersEntrySetFromItsExtendedData() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/inv-cube.sql",
                "--seed", "src/test/resources/seed/inv-paper-template.sql", "--seed", "src/test/resources/seed/inv-elim.sql",
                "--seed", "src/test/resources/seed/inv-elim-spread.sql",
                "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"CK87\"");
        assertEquals(run.out, 0, run.rc);
        // The spread service takes no template type or trailing flag, only the five ids.
        InvElimSpreadGenerateService service = new InvElimSpreadGenerateService(87001L, 87120L, 87130L, 87140L, 87101L);
        service.setSpecifiedProcess(Collections.singletonList("EJE"));
        // The result prints as a triple, with entry id 87661 in its list.
        assertEquals("(1,[87661],null)", service.generate().toString());
        // The entry's source is PE1 for G87 rather than a process.
        assertEquals("[3|PE1(G87)]", HostRun.query("select fstatus, fextendfrom from t_bcm_rptadjust where fmodelid = 87001").toString());
        assertEquals("[87102|87151|180.0000000000|0.0000000000, 87102|87152|0.0000000000|180.0000000000]", HostRun.query(
                "select forgid, faccountid, fdebit, fcredit from t_bcm_rptadjustdata where fmodelid = 87001 order by faccountid").toString());
        // Both entry rows link to the same record, 87921.
        assertEquals("[87921, 87921]", HostRun.query("select flinkid from t_bcm_linkadjust_mapping where fmodelid = 87001").toString());
    }
}
