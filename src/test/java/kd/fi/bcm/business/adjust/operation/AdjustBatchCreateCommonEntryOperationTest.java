/*
 * Runs the batch creation of adjustments from common templates for org 52133 of model 52001 and
 * checks both the stored rows and the OLAP cube ADJ52. Before each test the seeds are loaded and
 * the cube is rebuilt with a fixed set of members. As a result, formula values read from the cube
 * depend only on what the test itself writes. The generate helper builds the operation for one
 * period and returns how many adjustments were made.
 */
package kd.fi.bcm.business.adjust.operation;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/** Adjustments of D52 made from the common templates of model 52001 (seeds adjust-currency.sql, adjust-template.sql). */
public class AdjustBatchCreateCommonEntryOperationTest {

    /**
     * Rows are joined to their heads and ordered by template and account, which gives the template
     * number, status, account, group and the two-decimal amounts.
     */
    static final String ROWS = "select h.fextendfrom, h.fstatus, d.faccountid, d.fgroupnum, cast(d.fdebit as decimal(10,2)), cast(d.fcredit as decimal(10,2))"
            + " from t_bcm_rptadjustdata d join t_bcm_rptadjust h on h.fid = d.fadjustid where h.fextend in (52501, 52502) order by h.fextend, d.faccountid";
    /**
     * Only non-null cells are read, ordered by coordinate, so the list shows what was written and
     * where.
     */
    static final String CUBE = "select val from olap_cell where cube = 'ADJ52' and val is not null order by coord";

    @Before
    public void modelWithItsCube() throws Exception {
        // The called method only lets the host load both seed files into the store.
        HostRun.of("--seed", "src/test/resources/seed/adjust-currency.sql", "--seed", "src/test/resources/seed/adjust-template.sql",
                "call", "kd.fi.bcm.business.adjust.AdjustmentServiceHelper#getDefaultCvtRate", "52001");
        RequestContext.set(RequestContext.create("1", "user1", "tenant", "account"));
        try {
            // Dropping first lets every test start from an empty cube; the catch covers the first
            // run, when ADJ52 does not exist yet.
            OlapServiceHelper.dropCubeSchemes("ADJ52");
        } catch (RuntimeException e) {
            // no cube yet
        }
        // The cube is created from the stored model 52001, so the seed must already be loaded at
        // this point.
        OlapServiceHelper.createCubeSchemes(BusinessDataServiceHelper.loadSingle(52001L, "bcm_model"));
        // Each row lists a dimension name, its short number, then its members; these are exactly
        // the coordinates a template row can write to.
        String[][] dims = {{"Entity", "E", "D52"}, {"Scenario", "S", "S52"}, {"Year", "FY", "FY2026"}, {"Period", "P", "M01"},
                {"Currency", "C", "CNY"}, {"Account", "A", "AR", "AP"}, {"AuditTrail", "AT", "EJE"}, {"Process", "BP", "ERAdj", "RAdj"},
                {"ChangeType", "CT", "CT0"}};
        for (String[] d : dims) {
            OlapServiceHelper.batchCreateDimensionSchemes("ADJ52", d[0], d[1], Arrays.copyOfRange(d, 2, d.length));
        }
    }

    /**
     * The context is model 52001, scenario 52101, year 52111 and period 52121, with 52133 as the
     * org; p1 of the result is the number of adjustments generated.
     */
    static int generate(Collection<Long> templates) {
        AdjustBatchCreateCommonEntryOperation op = new AdjustBatchCreateCommonEntryOperation(
                new AdjustOperationContext(52001L, 52101L, 52111L, 52121L), 52133L, templates);
        op.setElimTemplateType(2);
        return op.generate().p1;
    }

    /** The template's rows become an audited adjustment of the org, written to the cube; a second run replaces it. */
    @Test
    public void templateMakesAnAuditedAdjustmentOfTheOrg() throws Exception {
        assertEquals(1, generate(Arrays.asList(52501L)));
        // The second run again reports one adjustment, while the row query still finds a single
        // set of rows. This shows the first adjustment was replaced, not duplicated.
        assertEquals(1, generate(Arrays.asList(52501L)));
        // Status 3 marks the adjustment audited; both rows fall in group G1 and balance at 100.
        assertEquals(Arrays.asList("TPL-1|3|52151|G1|100.00|0.00", "TPL-1|3|52152|G1|0.00|100.00"), HostRun.query(ROWS));
        // RAdj of D52: AR and AP
        assertEquals("[100.00000000000000, 100.00000000000000]", HostRun.query(CUBE).toString());
    }

    /**
     * Formulas: V reads the cube at the row's own members (TPL-2 runs after TPL-1 has written AR 100), a reference to
     * a formula cell is calculated again at the referring row.
     */
    @Test
    public void templateFormulasReadTheCubeAtTheRowsMembers() throws Exception {
        // TPL-2 comes after TPL-1 in the list, so its 200 rests on the AR 100 that TPL-1 wrote to
        // the cube first.
        assertEquals(2, generate(Arrays.asList(52501L, 52502L)));
        assertEquals(Arrays.asList("TPL-1|3|52151|G1|100.00|0.00", "TPL-1|3|52152|G1|0.00|100.00",
                "TPL-2|3|52151|G1|200.00|0.00", "TPL-2|3|52152|G1|0.00|200.00"), HostRun.query(ROWS));
    }
}
