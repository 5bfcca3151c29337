package kd.bos.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

/** What the host start hands in and prints as the platform's forms do, on model HF21 (seed host-forms.sql). */
public class HostFormsTest {

    private static final String SEED = "src/test/resources/seed/host-forms.sql";

    /** The period-copy form hands in its selected tree node: P21's relation of M1 replaces its old one in M2. */
    @Test
    public void periodCopyTakesTheSelectedNodeAsItsStoredRow() throws Exception {
        HostRun run = HostRun.of("--seed", SEED, "call", "kd.fi.bcm.business.invest.InvestServiceHelper#periodCopy",
                "{\"copyway\":\"1\",\"sceneId\":21120L,\"yearId\":21130L,\"periodId\":21140L,\"mergenode\":false,\"mergestruct\":false,"
                        + "\"copyallstruct\":false,\"investref\":true,\"dynamictyperef\":false}",
                "{\"@entity\":\"bcm_entitymembertree\",\"id\":21101}", "21001", "21120", "21130", "21141");
        assertEquals(run.out, "{\"p1\":\"\",\"p2\":\"\",\"p3\":\"\"}", run.value("result").toString());
        assertEquals(Arrays.asList("21101|21102|21103|0.60|0"), HostRun.query("select forgunitid, fshareholderid, finvesteecompanyid,"
                + " cast(fequvscale as decimal(4,2)), fsharecaseid from t_bcm_invrelation where fperiodid = 21141"));
    }

    /** A tree node prints as itself and its children's numbers, not round its parent and children. */
    @Test
    public void treeNodePrintsWithItsChildrensNumbers() throws Exception {
        HostRun run = HostRun.of("--seed", SEED, "call", "kd.fi.bcm.common.cache.MemberReader#findEntityMemberByNum", "\"HF21\"", "\"P21\"");
        assertTrue(run.out, run.out.contains("result: {\"id\":21101,\"number\":\"P21\",\"name\":\"P21 group\",\"children\":[\"A21\",\"B21\"]}"));
    }

    /** A target that can't be built is reported as the call's exception, and the dump still follows. */
    @Test
    public void targetThatCannotBeBuiltIsReported() throws Exception {
        HostRun run = HostRun.of("--dump", "bcm_model", "call", "kd.fi.bcm.business.adjust.operation.AdjustCopyOperation#excute");
        assertEquals(1, run.rc);
        assertTrue(run.out, run.out.contains("threw: java.lang.NoSuchMethodException"));
        run.rows("bcm_model");
    }
}
