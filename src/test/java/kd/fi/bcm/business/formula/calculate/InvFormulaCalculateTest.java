/*
 * Runs the share-relation seed through the host. It then evaluates GETINVPER in process for H88's
 * holding in J88 over 2025 to 2026, once with the seeded change type and once with a type that has
 * no relation.
 */
package kd.fi.bcm.business.formula.calculate;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;

/** Investment formulas on the share relations of model IV88 (inv-sharerela.sql): H88 holds 60% of J88, change type initNewlyAdded. */
public class InvFormulaCalculateTest {

    /** GETINVPER sums the change scales of the relations of the investment change type it names (by number). */
    @Test
    public void getInvPerFiltersByTheInvestmentChangeType() throws Exception {
        // The lookup call only gives the host something to run while it applies the seed; its
        // result is not checked, only the return code.
        HostRun seed = HostRun.of("--seed", "src/test/resources/seed/inv-sharerela.sql",
                "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"IV88\"");
        assertEquals(seed.out, 0, seed.rc);
        String per = "GETINVPER(\"defaultInvest\",\"None\",\"%s\",\"H88\",\"J88\",\"2025-01-01\",\"2026-12-31\")";
        CalContext ctx = new CalContext("IV88", "H88", "FY2025", "M12", "S88", "CNY");
        // compareTo ignores scale, so a result of either 60 or 60.00 passes.
        assertEquals(0, new BigDecimal("60").compareTo((BigDecimal) new CalculateService(ctx).singleCalculate(String.format(per, "initNewlyAdded"))));
        // assertEquals uses BigDecimal.equals, which also compares scale, so for a type with no
        // relation the sum must come back exactly as ZERO, not as 0.00.
        assertEquals(BigDecimal.ZERO, new CalculateService(ctx).singleCalculate(String.format(per, "ADD88")));
    }
}
