/*
 * Seeds model CK84's statuses and reports, then calls dealChkStsAfterChangeReport for the two
 * changed reports 84401 and 84402, passed as entity-and-id JSON. It reads the orgs' rows back from
 * the dumped bcm_status table.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

/** The org check statuses of model CK84 (chk-status-change.sql) after its check reports changed. */
public class ChkCheckStatusHelperTest {

    /** A84's unpassed report fails A84, and B84, whose reports all pass now, still gets its pass. */
    @Test
    public void changedReportsUpdateEveryOrg() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/chk-status-change.sql", "--dump", "bcm_status",
                "call", ChkCheckStatusHelper.class.getName() + "#dealChkStsAfterChangeReport", "84001", "84041", "84042", "84043", "0",
                "[{\"@entity\":\"bcm_chkreport\",\"id\":84401},{\"@entity\":\"bcm_chkreport\",\"id\":84402}]");
        assertEquals(run.out, 0, run.rc);
        // Checked status 2 on row 84511 and 1 on row 84512 are the two outcomes the method comment
        // describes.
        assertEquals(run.out, 2, run.row("bcm_status", 84511L).getIntValue("checkedstatus"));
        assertEquals(run.out, 1, run.row("bcm_status", 84512L).getIntValue("checkedstatus"));
    }
}
