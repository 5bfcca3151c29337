/*
 * Calls getColSum of AbstractBizRuleExtFuncService through HostRun on seeded data with a fixed set
 * of dimension members. It checks the column sum returned under a like and a not-like text scope.
 */
package kd.fi.bcm.business.bizrule.extendscript.service;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class AbstractBizRuleExtFuncServiceTest {

    /**
     * JSON mapping each dimension name to a member id (p1) and number (p2); it is passed as
     * getColSum's dimension parameter.
     */
    private static final String PARAMS = "{\"Entity\":{\"p1\":76102,\"p2\":\"A76\"},\"Scenario\":{\"p1\":76120,\"p2\":\"S76\"},"
            + "\"Year\":{\"p1\":76130,\"p2\":\"FY76\"},\"Period\":{\"p1\":76140,\"p2\":\"M76\"},\"Currency\":{\"p1\":76111,\"p2\":\"CNY\"},"
            + "\"Process\":{\"p1\":76161,\"p2\":\"IRpt\"},\"AuditTrail\":{\"p1\":76171,\"p2\":\"EntityInput\"}}";

    /** A text scope of code 3 (like) or 4 (not like) matches the value anywhere in the field. */
    @Test
    public void colSumKeepsTheRowsOfALikeScope() throws Exception {
        // The scope has the form field@@code@@text; the same text under codes 3 and 4 splits the
        // rows into matching (12.5) and the rest (7).
        assertEquals(new BigDecimal("12.5"), colSum("[\"NOTE@@3@@ir\"]"));
        assertEquals(new BigDecimal("7"), colSum("[\"NOTE@@4@@ir\"]"));
    }

    private static BigDecimal colSum(String extScope) throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/misc-model.sql", "--seed", "src/test/resources/seed/ext-colsum.sql",
                "call", AbstractBizRuleExtFuncService.class.getName() + "#getColSum", "\"MI76\"", "\"EM76\"", "\"AMT\"", PARAMS, "{}", extScope);
        // stripTrailingZeros makes the comparison independent of the returned scale, since
        // BigDecimal.equals treats 12.50 and 12.5 as different.
        return new BigDecimal(String.valueOf(run.value("result"))).stripTrailingZeros();
    }
}
