/*
 * Runs three permission upgrades on the same seed. Each is read back through the grant rows of the
 * seeded roles on the entity type that upgrade targets. Every test reseeds through upgrade and
 * then compares the sorted role and item pairs with one expected string.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.upgrade.adjust.AdjustLayoutPermUpgradeService;

/** The upgrades that grant a new permission item to each role holding an old one. */
public class PermItemUpgradeServiceTest {

    /**
     * One seed shared by all three upgrades; it holds roles pu1 to pu3.
     */
    private static final String SEED = "src/test/resources/seed/perm-upgrade.sql";

    /**
     * Lists the grants of roles whose id starts with pu on one entity type, sorted by role, then
     * item, so the printed list is stable for comparison.
     */
    private static String grants(String entity) throws Exception {
        return HostRun.query("select froleid, fpermitemid from t_perm_rolepermdetial where froleid like 'pu%'"
                + " and fentitytypeid = '" + entity + "' order by froleid, fpermitemid").toString();
    }

    /**
     * Seeds, runs the given service through HostRun, and fails on a nonzero exit code or on a
     * result other than success. The host output is the failure message.
     */
    private static void upgrade(Class<?> service) throws Exception {
        HostRun run = HostRun.of("--seed", SEED, "upgrade", service.getName());
        assertEquals(run.out, 0, run.rc);
        assertEquals(run.out, "{\"success\":true}", run.value("result").toString());
    }

    /** Roles with the carry list's old item get the new one once; a role with another item gets none. */
    @Test
    public void carrySettingGrantsTheNewItemOnce() throws Exception {
        upgrade(CarrySettingCopyUpgradeService.class);
        // pu3 holds only OTHERITEM and gains nothing, while pu1 and pu2 each end with exactly one
        // row of each item, so no grant is duplicated.
        assertEquals("[pu1|/=NAF=U/PB06, pu1|590CU52+C=N0, pu2|/=NAF=U/PB06, pu2|590CU52+C=N0, pu3|OTHERITEM]",
                grants("bcm_carrylist"));
    }

    @Test
    public void checkRecordPermGrantsTheNewItem() throws Exception {
        upgrade(CheckUpdateRecordPermUpgradeService.class);
        // Only pu1 gains the new item here; pu2 has no row on this entity type.
        assertEquals("[pu1|1I6PHKCS9/D7, pu1|5GI9E6VO0PKO, pu3|OTHERITEM]", grants("bcm_checkmainpage"));
    }

    /** The adjustment layout item moves to another form: the target form's rows are added. */
    @Test
    public void adjustLayoutPermGrantsTheItemOnTheNewForm() throws Exception {
        upgrade(AdjustLayoutPermUpgradeService.class);
        // The rows are read on bcm_rptadjust_list, the form the item moves to, where pu1 and pu2
        // now hold it.
        assertEquals("[pu1|47150e89000000ac, pu2|47150e89000000ac, pu3|OTHERITEM]", grants("bcm_rptadjust_list"));
    }
}
