/*
 * Tests InvestServiceHelper's formula translation, dimension insertion and dynamic ratio query
 * through host runs. call() prefixes the calc-model seed and the method name, asserts rc 0 and
 * returns the result value.
 */
package kd.fi.bcm.business.invest;

import static org.junit.Assert.assertEquals;

import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.HostRun;

public class InvestServiceHelperTest {

    static final String MODEL = "src/test/resources/seed/calc-model.sql";
    static final String HELPER = InvestServiceHelper.class.getName() + "#";

    static Object call(String method, String... args) throws Exception {
        // Four fixed slots (seed option, path, call, method), then the caller's arguments copied
        // in from index 4.
        String[] all = new String[args.length + 4];
        all[0] = "--seed";
        all[1] = MODEL;
        all[2] = "call";
        all[3] = HELPER + method;
        System.arraycopy(args, 0, all, 4, args.length);
        // Every call seeds again, so each test names only the method and its arguments.
        HostRun run = HostRun.of(all);
        assertEquals(run.out, 0, run.rc);
        return run.value("result");
    }

    /** The share-change formula reads as account name | change type name, with the float mark. */
    @Test
    public void translatesAShareChangeFormula() throws Exception {
        // The Java literal holds a JSON string whose own quotes are escaped, so the method
        // receives Inv("A.R1","CT.CT1","ISFLOAT.1") and model 70001.
        assertEquals("cash|opening|（跟随浮动）", call("translateInvformla", "\"Inv(\\\"A.R1\\\",\\\"CT.CT1\\\",\\\"ISFLOAT.1\\\")\"", "70001"));
    }

    /** Unknown members read as their generic labels; the change type only where the model has one; float only for 1. */
    @Test
    public void translationFallsBackToLabelsAndFollowsTheModel() throws Exception {
        // R9 and CT9 are unknown, so the generic labels appear. ISFLOAT.0 adds no float mark.
        assertEquals("科目|变动类型", call("translateInvformla", "\"Inv(\\\"A.R9\\\",\\\"CT.CT9\\\",\\\"ISFLOAT.0\\\")\"", "70001"));
        // In model 70002 only the account part is translated, as cash2.
        assertEquals("cash2", call("translateInvformla", "\"Inv(\\\"A.R1\\\",\\\"CT.CT1\\\")\"", "70002"));
    }

    /** The member condition goes into every function but the share functions Inv, Esp and Bn. */
    @Test
    public void addsTheDimensionToAllButShareFunctions() throws Exception {
        // V gains the "CT.CT1" argument, while Inv and Esp come back unchanged.
        assertEquals("V(\"A.R1\",\"CT.CT1\")+Inv(\"A.R2\")*Esp(\"1\",\"2\")",
                call("addDimToFormula", "\"V(\\\"A.R1\\\")+Inv(\\\"A.R2\\\")*Esp(\\\"1\\\",\\\"2\\\")\"", "\"CT\"", "\"CT1\""));
    }

    /** ALL walks back across the model's years to its first one, which has no year before, and keeps the level 2 rows. */
    @Test(timeout = 60000)
    public void readsTheRatiosOfEveryYearBackToTheFirst() throws Exception {
        // Adds the dynamic-ratio seed on top of the model. The test's 60 second timeout fails the
        // run if the walk back across years never stops.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/inv-dynratio-periods.sql", "call",
                HELPER + "queryDynamicShareRelation", "95701", "\"ALL\"", "95721", "95730", "95741", "95751");
        assertEquals(run.out, 0, run.rc);
        JSONArray rows = (JSONArray) run.value("result");
        // Ids are sorted, so the order in which rows come back does not matter.
        assertEquals("[95761, 95762, 95763, 95764]",
                rows.stream().map(r -> ((JSONObject) r).getLong("id")).sorted().collect(Collectors.toList()).toString());
    }
}
