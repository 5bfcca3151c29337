/*
 * Runs the admin permission upgrade and compares the permission rows of the cm_admin and rpt_admin
 * roles, ordered by app, entity type and item, with the expected grants.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

/**
 * The admin permission upgrade: the cm admin role ends with exactly the items of the permission file;
 * the same grants and revokes go to the rpt admin role.
 */
public class CMAdminPermUpgradeServiceTest {

    @Test
    public void grantsMissingItemsAndRevokesExtraOnes() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/admin-perm-upgrade.sql",
                "upgrade", CMAdminPermUpgradeService.class.getName());
        assertEquals(run.out, "{\"success\":true}", run.value("result").toString());
        // The five items expected under both roles, written once and given each role's app prefix
        // below.
        String granted = "bcm_carrylist|/=NAF=U/PB06, bcm_carrylist|590CU52+C=N0, bcm_checkmainpage|1I6PHKCS9/D7,"
                + " bcm_checkmainpage|5GI9E6VO0PKO, bcm_rptadjust_list|47150e89000000ac";
        // Replacing ", " with ", cm|" prefixes every item after the first; cm_admin also keeps
        // bcm_templatelist|47150e89000000ac and the eb row with item GONE.
        assertEquals("[cm|" + granted.replace(", ", ", cm|") + ", cm|bcm_templatelist|47150e89000000ac,"
                + " eb|bcm_templatelist|GONE]", grants("cm_admin"));
        // rpt_admin ends with the same five items under app rpt and nothing else.
        assertEquals("[rpt|" + granted.replace(", ", ", rpt|") + "]", grants("rpt_admin"));
    }

    private static String grants(String role) throws Exception {
        // The role id is placed between quotes in the query text.
        return HostRun.query("select fbizappid, fentitytypeid, fpermitemid from t_perm_rolepermdetial where froleid = '"
                + role + "' order by 1, 2, 3").toString();
    }
}
