/*
 * Calls getTemplateMapFromScheme through the host on the seeded scheme and compares the printed
 * map of template ids to numbers.
 */
package kd.fi.bcm.business.report.easyworkbench;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class WorkTempSchemeServiceHelperTest {

    /** The workbench reads the templates of the stored scheme W38 (seed rpt-worktempscheme.sql): TA and TC, 38749 dropped. */
    @Test
    public void readsTheSchemesTemplates() throws Exception {
        // The argument is the scheme as JSON: @entity names the entity type and id picks the
        // seeded scheme row 38761.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/rpt-worktempscheme.sql", "call",
                WorkTempSchemeServiceHelper.class.getName() + "#getTemplateMapFromScheme",
                "{\"@entity\":\"bcm_report_worktempscheme\",\"id\":38761}");
        // Only 38741 and 38743 come back; 38749 is not in the map.
        assertEquals(run.out, "{\"38741\":\"TA\",\"38743\":\"TC\"}", String.valueOf(run.value("result")));
    }
}
