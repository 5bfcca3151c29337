/*
 * Seeds through HostRun and then calls the static helpers of MergeControlMonitorService directly
 * in the test JVM. The child map built by getOrgChildIdsMap for P60 is passed to
 * buildEntityCommitTableData, and the rows it fills are checked together with the return counts
 * from buildOrgReturnNums.
 */
package kd.fi.bcm.business.mergecontrol;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.MemberReader;

public class MergeControlMonitorServiceTest {

    /**
     * The monitor of P60 counts its direct children's flow commits and returns: A60, committed
     * after one return, makes the whole rate; B60 is not merged into P60 and counts nothing.
     */
    @Test
    public void countsCommitsAndReturnsOfTheChildren() throws Exception {
        // Only the three seeds matter here; the model lookup merely has to exit with 0.
        HostRun seed = HostRun.of("--seed", "src/test/resources/seed/merge-model.sql", "--seed", "src/test/resources/seed/merge-flow.sql",
                "--seed", "src/test/resources/seed/merge-monitor.sql", "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"MC60\"");
        assertEquals(seed.out, 0, seed.rc);
        FixedItem p60 = FixedItem.newOne(SimpleItem.newOne(60001L, "MC60"), SimpleItem.newOne(60120L, "S60"),
                SimpleItem.newOne(60130L, "FY60"), SimpleItem.newOne(60140L, "M60"), SimpleItem.newOne(60101L, "P60"));
        // the monitor form's commit table
        EntryType table = new EntryType("commitentity");
        for (String field : new String[]{"ecmemberid", "ecentitynumber", "ecentityname", "eccommitcount", "uncommit", "returned", "commited", "commitrate", "ecranking"}) {
            table.addProperty(new DynamicProperty(field, Object.class));
        }
        // The keys are P60 and the members below it. A60 (60102) is P60's direct child and maps to
        // itself, while B60 (60103) maps to an empty set.
        Map<Long, Set<Long>> children = MergeControlMonitorService.getOrgChildIdsMap(p60, MemberReader.findEntityMemberById(60001L, 60101L), "directlevel");
        assertEquals("{60101=[60102], 60102=[60102], 60103=[]}", children.toString());
        // Only A60 gets a row. One commit out of one gives commitrate 1.0000 and ranking 1, and
        // B60, with no member in its set, adds nothing.
        assertEquals("[commitentity{ecmemberid=60102, ecentitynumber=A60, ecentityname=A60, eccommitcount=1, uncommit=0, returned=0, commited=1,"
                + " commitrate=1.0000, ecranking=1}]", MergeControlMonitorService.buildEntityCommitTableData(table, p60, children, 0L).toString());
        // A60 counts one return before its commit, and B60 counts zero.
        assertEquals("{60102=1, 60103=0}", MergeControlMonitorService.buildOrgReturnNums(p60, Set.of(60102L, 60103L), 0L).toString());
    }
}
