/*
 * Builds the CM70 calc cube once, checks org A70 with process property BP set to EIRpt, and keeps
 * the overall result and the stored report rows in static fields that the tests read. The rows are
 * ordered by formula id, so indexes 0 to 3 are formulas 70301 to 70304. Each row is formula id,
 * process id, result type, left value and right value, joined by a bar. The third test updates the
 * table and checks again, but the first two read only the list captured beforehand, so their order
 * against it does not matter.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.impl.H2Store;
import kd.fi.bcm.business.CalcCube;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;

/** The check of org A70's report (FY70, M70, S70, in its own currency CNY) against the formulas of calc-chk.sql. */
public class ChkCheckServiceHelperTest {

    /**
     * Set once before all tests and only read afterwards.
     */
    static CheckResultenum result;
    static List<String> reports;

    @BeforeClass
    public static void check() throws Exception {
        // The cube must exist before the check reads figures from it.
        CalcCube.build();
        // the context as the report list builds it, from member numbers
        CalContext ctx = new CalContext("CM70", "A70", "FY70", "M70", "S70", "CNY");
        ctx.setProperty("BP", "EIRpt");
        result = ChkCheckServiceHelper.check(ctx);
        reports = HostRun.query("select fchkformulaid, fprocessld, fchkresulttype, fleftresult, frightresult from t_bcm_chkreport"
                + " where fmodel = 70001 order by fchkformulaid");
    }

    /** Each formula gets a report for the org's own-currency process, with both sides; one failing formula fails the check. */
    @Test
    public void checksTheReportAndWritesTheResults() {
        assertEquals(CheckResultenum.FAIL, result);
        assertEquals(4, reports.size());
        // Formula 70302 has sides 120.5 and 200, which differ by 79.5, and it is stored with
        // result type 2.
        assertEquals("70302|70182|2|120.5|200", reports.get(1));
    }

    /** A difference within the tolerance counts as equal, also for >=; beyond it, = fails. */
    @Test
    public void toleranceDecidesEquality() {
        // 70301 and 70304 are 0.5 from their right sides (120 and 121) and both get type 1. 70303
        // has the same sides as 70301 but gets type 2, so the type follows each formula's own
        // comparison and not the gap alone.
        assertEquals("70301|70182|1|120.5|120", reports.get(0));
        assertEquals("70303|70182|2|120.5|120", reports.get(2));
        assertEquals("70304|70182|1|120.5|121", reports.get(3));
    }

    /** A failing report forced to pass by hand (type 4) outlives the next check's clean-up and stays passed. */
    @Test
    public void forcedPassSurvivesARecheck() throws Exception {
        try (Connection con = H2Store.getConnection(); Statement st = con.createStatement()) {
            // Sets the type straight in the table, outside the service, before the second check
            // runs.
            st.executeUpdate("update t_bcm_chkreport set fchkresulttype = '4' where fmodel = 70001 and fchkformulaid = 70302");
        }
        CalContext ctx = new CalContext("CM70", "A70", "FY70", "M70", "S70", "CNY");
        ctx.setProperty("BP", "EIRpt");
        // The overall result stays FAIL while 70303 still has type 2. The forced row keeps type 4
        // and the others come back with their first-check types.
        assertEquals(CheckResultenum.FAIL, ChkCheckServiceHelper.check(ctx));
        assertEquals(Arrays.asList("70301|1", "70302|4", "70303|2", "70304|1"), HostRun.query(
                "select fchkformulaid, fchkresulttype from t_bcm_chkreport where fmodel = 70001 order by fchkformulaid"));
    }
}
