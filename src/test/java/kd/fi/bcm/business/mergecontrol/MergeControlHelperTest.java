/*
 * Calls static MergeControlHelper methods through HostRun on the merge-model seed and compares
 * their results as strings.
 */
package kd.fi.bcm.business.mergecontrol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class MergeControlHelperTest {

    /**
     * Puts the seed and call prefix in front of the method's own arguments, fails unless the host
     * exits 0, and returns the call's result.
     */
    private static Object call(String method, String... args) throws Exception {
        String[] all = new String[4 + args.length];
        System.arraycopy(new String[]{"--seed", "src/test/resources/seed/merge-model.sql", "call",
                MergeControlHelper.class.getName() + "#" + method}, 0, all, 0, 4);
        System.arraycopy(args, 0, all, 4, args.length);
        HostRun run = HostRun.of(all);
        assertEquals(run.out, 0, run.rc);
        return run.value("result");
    }

    /** The orgs left out of the merge below a member: B60, which the merge structure keeps out of P60. */
    @Test
    public void findsTheOrgsLeftOutOfTheMerge() throws Exception {
        // The arguments are model 60001, scenario 60120, year 60130, period 60140 and the member
        // number. Below Entity only 60103 is left out.
        assertEquals("[60103]", call("getNoMergeOrgIdWithChildrenByNumber", "60001", "60120", "60130", "60140", "\"Entity\"").toString());
        // Below member Entity!RP60 the list is empty.
        assertEquals("[]", call("getNoMergeOrgIdWithChildrenByNumber", "60001", "60120", "60130", "60140", "\"Entity!RP60\"").toString());
    }

    /** The merge accounts are the model's accounts less those marked as not merged. */
    @Test
    public void mergeAccountsLeaveOutTheNotMergedOnes() throws Exception {
        // Of the model's accounts, only ACC60 is left once the not-merged ones are removed.
        assertEquals("[\"ACC60\"]", call("getMergeAccounts", "60001").toString());
    }
}
