/*
 * Runs FormulaServiceHelper through the host on the calc-model seed, once to translate a
 * conversion formula into readable text and once to make it reject a formula that does not parse.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class FormulaServiceHelperTest {

    /**
     * Seed script that holds model 70001, its members and its rate accounts.
     */
    static final String MODEL = "src/test/resources/seed/calc-model.sql";
    /**
     * Prefix for the host's class#method call syntax.
     */
    static final String HELPER = FormulaServiceHelper.class.getName() + "#";

    /**
     * The conversion formula editor: the model's rate accounts name the rates, and the formula
     * reads with member names, the rate names and "上期" for the previous period's rate.
     */
    @Test
    public void translatesAConversionFormula() throws Exception {
        // For model 70001 this returns the rate account numbers mapped to their names, for example
        // ClosingRate to closing rate.
        HostRun rates = HostRun.of("--seed", MODEL, "call", HELPER + "getExchangeInfoMap", "70001");
        assertEquals(rates.out, "{\"ClosingRate\":\"closing rate\",\"AverageRate\":\"average rate\"}",
                rates.value("result").toString());
        // The rate map from the first call is passed as the third argument, so the translation can
        // name the rates; the formula string is escaped once for Java and once for JSON.
        HostRun run = HostRun.of("--seed", MODEL, "call", HELPER + "transFormula", "70001",
                "\"V(\\\"A.R1\\\",\\\"CT.CT1\\\")*CVT(\\\"exchange@ClosingRate\\\")-CVT(\\\"preexchange@preAverageRate\\\")\"",
                rates.value("result").toString());
        // In p2, V("A.R1","CT.CT1") reads as cash|opening, exchange@ClosingRate as closing rate,
        // and preexchange@preAverageRate as 上期 followed by average rate.
        assertEquals(run.out, "cash|opening*closing rate-上期average rate",
                ((com.alibaba.fastjson.JSONObject) run.value("result")).getString("p2"));
    }

    /** A formula that does not parse gives the editor's one message. */
    @Test
    public void rejectsAFormulaThatDoesNotParse() throws Exception {
        // The formula stops before its closing parenthesis, and the rate map is empty.
        HostRun run = HostRun.of("--seed", MODEL, "call", HELPER + "transFormula", "70001", "\"V(\\\"A.R1\\\"\"", "{}");
        assertEquals(run.out, 1, run.rc);
        // The exit code is 1, and the output names the business exception with the editor's one
        // message.
        assertEquals(run.out, true, run.out.contains("threw: kd.bos.exception.KDBizException: 请检查折算公式。"));
    }
}
