/*
 * Calls TemplateDistributionOrgUtil.getDisTemplateByOrg for two orgs of model 76001 and compares
 * the template lists returned.
 */
package kd.fi.bcm.business.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class TemplateDistributionOrgUtilTest {

    /** An org gets the templates distributed to it through a range, less those it is excepted from. */
    @Test
    public void templatesOfAnOrgFollowRangesAndExceptions() throws Exception {
        HostRun a = HostRun.of("--seed", "src/test/resources/seed/misc-model.sql", "--seed", "src/test/resources/seed/misc-distribution.sql",
                "call", TemplateDistributionOrgUtil.class.getName() + "#getDisTemplateByOrg", "76001", "76102");
        // This call adds no seed; it reads the rows the first call loaded.
        HostRun b = HostRun.of("call", TemplateDistributionOrgUtil.class.getName() + "#getDisTemplateByOrg", "76001", "76103");
        assertEquals(a.out, "[76241,76242]", String.valueOf(a.value("result")));
        // Org 76103 gets 76241 alone, so 76242 is held back from it.
        assertEquals(b.out, "[76241]", String.valueOf(b.value("result")));
    }
}
