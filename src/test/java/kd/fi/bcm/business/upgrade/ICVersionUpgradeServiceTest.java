/*
 * Runs ICVersionUpgradeService as an upgrade over seeded models, then reads the InternalCompany
 * dimension members from the OLAP store. The first test expects cube ICV1's ICTotal and
 * InternalCompany to get slow-evolving expressions, while ICV2 keeps its old tag and expression
 * type. The second adds a seed that makes one model's OLAP call fail, and expects success false
 * while ICV1 is still converted.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class ICVersionUpgradeServiceTest {

    /** With CM060 on, old tag expressions of ICTotal and InternalCompany become slow-evolving ones. */
    @Test
    public void refreshesIcTagExpressionsOfModelsWithCm060() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/icversion-upgrade.sql",
                "upgrade", ICVersionUpgradeService.class.getName());
        assertEquals(run.out, "{\"success\":true}", String.valueOf(run.value("result")));
        // Rows are ordered by cube then member; ICTotal's new tags include ICNone, while ICV2's
        // ICTotal keeps tag old and aggTagExpression.v1.
        assertEquals("[ICV1|ICTotal|ICNone,internal,external|aggTagSlowEvolvingExpression.v1, "
                        + "ICV1|InternalCompany|internal,external|aggTagSlowEvolvingExpression.v1, "
                        + "ICV2|ICTotal|old|aggTagExpression.v1]",
                HostRun.query("select cube, member, agg_tags, expr_type from olap_member where cube in ('ICV1', 'ICV2')"
                        + " and dim = 'InternalCompany' order by cube, member").toString());
    }

    /** A model whose OLAP call fails does not stop the others, and the upgrade reports the failure. */
    @Test
    public void refreshesTheOtherModelsAndFailsWhenOneModelFails() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/icversion-upgrade.sql",
                "--seed", "src/test/resources/seed/icversion-upgrade-nocube.sql", "upgrade", ICVersionUpgradeService.class.getName());
        // Success is false, yet the ICV1 rows below are converted, so a failure in one model does
        // not stop the loop over the others.
        assertEquals(run.out, Boolean.FALSE, ((JSONObject) run.value("result")).get("success"));
        assertEquals("[ICV1|ICTotal|aggTagSlowEvolvingExpression.v1, ICV1|InternalCompany|aggTagSlowEvolvingExpression.v1]",
                HostRun.query("select cube, member, expr_type from olap_member where cube = 'ICV1' order by member").toString());
    }
}
