/*
 * Checks the public member mapping importer in append mode, in a host run on the MM36 seed. It
 * reuses MemberMappingImportImplTest.book() for the workbook and reads back t_bcm_issinglemap for
 * mapping 36311.
 */
package kd.fi.bcm.business.integrationnew.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class PubMemberMapImportImpTest {

    /**
     * Appended (deleteBeforeSave false) to ORGMAP36, which holds E36A <- ORG-1 at dseq 3, a file of E36A <- ORG-1 and
     * E36B <- ORG-2 adds only the row the mapping lacks, numbered after the highest dseq.
     */
    @Test
    public void appendAddsTheRowsTheMappingLacks() throws Exception {
        // Four columns, with each group header repeated over its code and name pair. The second
        // row gives Entity and organisation field names.
        String url = MemberMappingImportImplTest.book(new String[]{"ORGMAP36"}, new String[][]{{"目标系统", "目标系统", "源系统", "源系统"},
                {"Entity成员编码", "Entity成员名称", "组织成员编码", "组织成员名称"}, {"E36A", "", "ORG-1", ""}, {"E36B", "", "ORG-2", ""}});
        // The url is wrapped in quotes so it is passed as a string. The list, the false flag, the
        // model id and the final null follow in the order the method takes them.
        HostRun run = HostRun.of("--seed", MemberMappingImportImplTest.SEED, "call", PubMemberMapImportImp.class.getName() + "#importData",
                "\"" + url + "\"", "[36311]", "false", "36001L", "null");
        assertEquals(run.out, 0, run.rc);
        // E36A keeps dseq 3 and is not added twice; E36B is numbered 4, one above the highest
        // existing dseq.
        assertEquals("[E36A|ORG-1|3|36021, E36B|ORG-2|4|36022]", HostRun.query("select ftargmembnumber, fsrcmembnumber, fdseq, ftargmembid"
                + " from t_bcm_issinglemap where fpubmappingid = 36311 order by fdseq").toString());
    }
}
