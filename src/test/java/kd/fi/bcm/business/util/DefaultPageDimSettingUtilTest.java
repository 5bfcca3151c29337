/*
 * Calls DefaultPageDimSettingUtil.getFilterDimSetting through HostRun on two seeds and checks the
 * map it returns.
 */
package kd.fi.bcm.business.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class DefaultPageDimSettingUtilTest {

    /** An org's own filter-dimension choice wins over the template-wide one, whatever order the rows were stored in. */
    @Test
    public void orgChoiceWinsOverTemplateDefault() throws Exception {
        // The last of the four arguments is a JSON null.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/misc-model.sql", "--seed", "src/test/resources/seed/misc-pageselect.sql",
                "call", DefaultPageDimSettingUtil.class.getName() + "#getFilterDimSetting", "76001", "76241", "76102", "null");
        // Account maps to 76152, the org's own choice.
        assertEquals(run.out, "{\"Account\":76152}", String.valueOf(run.value("result")));
    }
}
