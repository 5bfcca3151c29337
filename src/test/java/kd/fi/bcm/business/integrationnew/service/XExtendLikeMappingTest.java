/*
 * Seeds the XExtendIntegrationServiceTest scheme plus a like-mapping seed in a single host run,
 * collects once, and checks that the like-mapped source row adds a third row on R2 beside the two
 * rows from the plain mappings.
 */
package kd.fi.bcm.business.integrationnew.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.integrationnew.servicehelper.IntegrateServiceHelper;

/** XExtendIntegrationServiceTest's scheme with a like mapping; a class of its own, as the scheme's seed loads once a store. */
public class XExtendLikeMappingTest {

    /**
     * Collection of scheme XES91 with a like mapping of the account, %3*0%, indexed by its wildcards: the source row on
     * X300Y, whose text matches in the middle, is saved on R2 beside the rows of the plain mappings.
     */
    @Test
    public void aLikeMappingTakesAValueMatchedInTheMiddle() throws Exception {
        // The seeds load in the order given, so xextend-like.sql builds on what
        // xextend-collect.sql has created.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/xextend-collect.sql", "--seed", "src/test/resources/seed/xextend-like.sql",
                "call", IntegrateServiceHelper.class.getName() + "#doCollect",
                "true", "0", "91001", "[91101]", "91120", "91130", "91140", "91112", "[91201]", "[]");
        assertEquals(run.out, true, run.value("result"));
        // Ordering by fnumext1 desc within an account puts R2's 30 before its 7, which fixes the
        // order of the list.
        assertEquals(run.out, "[R1|120.5000000000, R2|30.0000000000, R2|7.0000000000]", HostRun.query(
                "select faccount, fnumext1 from t_bcm_extenddata where fmodelnumber = 'XE91' order by faccount, fnumext1 desc").toString());
    }
}
