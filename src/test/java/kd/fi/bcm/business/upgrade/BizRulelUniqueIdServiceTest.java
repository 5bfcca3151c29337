/*
 * Runs the rule unique id upgrade on its seed, dumps bcm_bizruleentityconfig, and checks the
 * numbers given to the configurations 81011 to 81014.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class BizRulelUniqueIdServiceTest {

    /** The upgrade run numbers each consolidation model's rule configurations 1, 2, 3. */
    @Test
    public void numbersTheConfigurationsOfEachConsolidationModel() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/bizrule-uniqueid-upgrade.sql",
                "--dump", "bcm_bizruleentityconfig", "upgrade", BizRulelUniqueIdService.class.getName());
        assertEquals(run.out, 0, run.rc);
        // A TreeSet is used because the test checks which numbers were given, not which
        // configuration got which.
        Set<Integer> numbers = new TreeSet<>();
        for (long id = 81011; id <= 81013; id++) {
            numbers.add(run.row("bcm_bizruleentityconfig", id).getIntValue("uniqueid"));
        }
        assertEquals(Set.of(1, 2, 3), numbers);
        // Configuration 81014 keeps 7, so it was not renumbered.
        assertEquals(7, run.row("bcm_bizruleentityconfig", 81014).getIntValue("uniqueid"));
    }
}
