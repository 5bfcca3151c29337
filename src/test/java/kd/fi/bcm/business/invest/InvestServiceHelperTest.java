package kd.fi.bcm.business.invest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class InvestServiceHelperTest {

    static final String MODEL = "src/test/resources/seed/calc-model.sql";
    static final String HELPER = InvestServiceHelper.class.getName() + "#";

    static Object call(String method, String... args) throws Exception {
        String[] all = new String[args.length + 4];
        all[0] = "--seed";
        all[1] = MODEL;
        all[2] = "call";
        all[3] = HELPER + method;
        System.arraycopy(args, 0, all, 4, args.length);
        HostRun run = HostRun.of(all);
        assertEquals(run.out, 0, run.rc);
        return run.value("result");
    }

    /** The share-change formula reads as account name | change type name, with the float mark. */
    @Test
    public void translatesAShareChangeFormula() throws Exception {
        assertEquals("cash|opening|（跟随浮动）", call("translateInvformla", "\"Inv(\\\"A.R1\\\",\\\"CT.CT1\\\",\\\"ISFLOAT.1\\\")\"", "70001"));
    }

    /** Unknown members read as their generic labels; the change type only where the model has one; float only for 1. */
    @Test
    public void translationFallsBackToLabelsAndFollowsTheModel() throws Exception {
        assertEquals("科目|变动类型", call("translateInvformla", "\"Inv(\\\"A.R9\\\",\\\"CT.CT9\\\",\\\"ISFLOAT.0\\\")\"", "70001"));
        assertEquals("cash2", call("translateInvformla", "\"Inv(\\\"A.R1\\\",\\\"CT.CT1\\\")\"", "70002"));
    }

    /** The member condition goes into every function but the share functions Inv, Esp and Bn. */
    @Test
    public void addsTheDimensionToAllButShareFunctions() throws Exception {
        assertEquals("V(\"A.R1\",\"CT.CT1\")+Inv(\"A.R2\")*Esp(\"1\",\"2\")",
                call("addDimToFormula", "\"V(\\\"A.R1\\\")+Inv(\\\"A.R2\\\")*Esp(\\\"1\\\",\\\"2\\\")\"", "\"CT\"", "\"CT1\""));
    }
}
