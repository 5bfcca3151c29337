/*
 * Calls checkCanDisplayFormula for model 70001 in a host run, with account type, change way,
 * change type and exchange setting. It compares the boolean it returns.
 */
package kd.fi.bcm.business.convert.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class ConvertServiceHelperTest {

    /**
     * Each argument must already be a quoted JSON string, which is why callers wrap the values in
     * escaped quotes.
     */
    static Object canDisplay(String accountType, String changeWay, String changeType, String exchange) throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/calc-model.sql", "call",
                ConvertServiceHelper.class.getName() + "#checkCanDisplayFormula", "70001",
                accountType, changeWay, changeType, exchange);
        assertEquals(run.out, 0, run.rc);
        return run.value("result");
    }

    /**
     * The conversion formula of a change type is shown only where it converts on its own: not for
     * a blank setting, not at the account's or the opening rate or unconverted, not for rate NONE.
     */
    @Test
    public void formulaShownOnlyForItsOwnConversion() throws Exception {
        assertEquals(true, canDisplay("\"7\"", "\"3\"", "\"CT1\"", "\"1\""));
        assertEquals(true, canDisplay("\"4\"", "\"4\"", "\"CT1\"", "\"2\""));
        // Same account type and change type as the first case, but change way 2 instead of 3 hides
        // the formula.
        assertEquals(false, canDisplay("\"7\"", "\"2\"", "\"CT1\"", "\"1\""));
        // With the other values unchanged, exchange 0 hides the formula that exchange 2 shows.
        assertEquals(false, canDisplay("\"4\"", "\"4\"", "\"CT1\"", "\"0\""));
        // A blank change way hides it as well.
        assertEquals(false, canDisplay("\"4\"", "\"\"", "\"CT1\"", "\"1\""));
    }
}
