/*
 * Runs the rule distribution upgrade on its seed and checks the success result and the allocation
 * rows of model 40601 joined to their sort rows.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class BizRuleDistributionUpgradeServiceTest {

    /**
     * Old allocations move to the new tables per object, process and execution, only for processes
     * the rule's type allows; an allocation already moved isn't added again.
     */
    @Test
    public void movesAllocationsOfQualifyingProcesses() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/bizrule-distribution-upgrade.sql",
                "upgrade", BizRuleDistributionUpgradeService.class.getName());
        assertEquals(run.out, "{\"success\":true}", String.valueOf(run.value("result")));
        // Only three rows exist: object 40651 with process 40611 for exec types 3 and 4, and
        // object 40661 with process 40612 for exec type 6. Any other process and the already-moved
        // allocation add no row.
        assertEquals("[bcm_templateentity|40651|40611|3|7|2|40621, bcm_templateentity|40651|40611|4|0|2|40621, "
                        + "bcm_papertemplate_inv|40661|40612|6|8|1|40622]", HostRun.query(
                "select a.fobjecttype, a.fobjectid, a.fprocessid, a.fexectype, a.fcreater, b.fseq, b.fbizruleid"
                        + " from t_bcm_bizruleallocation a join t_bcm_bizrulessort b on a.fid = b.fid"
                        + " where a.fmodelid = 40601 order by a.fobjectid, a.fexectype").toString());
    }
}
