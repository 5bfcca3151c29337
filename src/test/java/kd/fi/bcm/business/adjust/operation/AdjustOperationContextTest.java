/*
 * Checks AdjustOperationContext's rule on which automatic-entry types may be operated on in one
 * period of model 52001. Types 8 and 5 are locked, while 10 stays open.
 */
package kd.fi.bcm.business.adjust.operation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

/** Which automatic entries of model 52001 (seed adjust-currency.sql, no CM003 settings) may be operated on. */
public class AdjustOperationContextTest {

    /** The rule journal writes 8 and the investment elimination 5: both are locked; a template-made entry (10) is not. */
    @Test
    public void ruleAndInvestmentEntriesAreLocked() throws Exception {
        // The called method only serves to load the seed.
        HostRun.of("--seed", "src/test/resources/seed/adjust-currency.sql",
                "call", "kd.fi.bcm.business.adjust.AdjustmentServiceHelper#getDefaultCvtRate", "52001");
        // The context is created after seeding, so it is built from the seeded model 52001.
        AdjustOperationContext ctx = new AdjustOperationContext(52001L, 52101L, 52111L, 52121L);
        assertFalse(ctx.checkCanOperAutoElim(8));
        assertFalse(ctx.checkCanOperAutoElim(5));
        assertTrue(ctx.checkCanOperAutoElim(10));
    }
}
