/*
 * Calls getOrgParents for model 60001 with a long number, the include flag and the field list
 * number. It returns the printed JSON array.
 */
package kd.fi.bcm.business.dimension.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class QueryDimensionServiceHelperTest {

    private static String parents(String longNumber, boolean include) throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/merge-model.sql", "call",
                QueryDimensionServiceHelper.class.getName() + "#getOrgParents", "60001", "\"" + longNumber + "\"",
                String.valueOf(include), "\"number\"");
        assertEquals(run.out, 0, run.rc);
        return run.value("result").toString();
    }

    /** An org's parents are the members on its long number below the root, itself only when asked. */
    @Test
    public void findsTheParentsOfAnOrg() throws Exception {
        assertEquals("[{\"number\":\"P60\"}]", parents("Entity!P60!A60", false));
        // With the flag set, the org itself follows P60; the root Entity is absent in both
        // results.
        assertEquals("[{\"number\":\"P60\"},{\"number\":\"A60\"}]", parents("Entity!P60!A60", true));
    }
}
