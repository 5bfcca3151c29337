/*
 * Calls resyncShareNodeStructure on model 76001's user-defined tree, one dimension at a time, then
 * checks the copied share members and the leaf flags. sync() puts one --seed pair per seed file
 * first and the five call arguments after them. The second call therefore has no seeds and works
 * on the data the first call seeded.
 */
package kd.fi.bcm.business.dimension.struct;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class ShareNodeStructSyncHelperTest {

    private static void sync(String dimension, String... seeds) throws Exception {
        // Two slots per seed file plus five for the call.
        String[] args = new String[seeds.length * 2 + 5];
        for (int i = 0; i < seeds.length; i++) {
            args[2 * i] = "--seed";
            args[2 * i + 1] = seeds[i];
        }
        System.arraycopy(new String[]{"call", ShareNodeStructSyncHelper.class.getName() + "#resyncShareNodeStructure",
                "\"bcm_userdefinedmembertree\"", "76001", dimension}, 0, args, seeds.length * 2, 5);
        HostRun run = HostRun.of(args);
        assertEquals(run.out, 0, run.rc);
    }

    /**
     * The children of G7 are copied, with their custom values, under G7's share as share members, which
     * makes the share a parent; the share of the leaf R7 gets nothing.
     */
    @Test
    public void copiesTheStructureUnderTheShareOfAParentOnly() throws Exception {
        sync("76022", "src/test/resources/seed/misc-model.sql", "src/test/resources/seed/misc-share.sql");
        // Dimension 76023 is synced as well, yet only dimension 76022's copies appear below.
        sync("76023");
        // Copies are the rows with ids above 1000000000000. Each copy records its source id in
        // fcopyfromid, and G7a carries the custom value red.
        assertEquals(List.of("76022|G7a|Product!H7!G7!G7a|76225|4|3|76222|red", "76022|G7b|Product!H7!G7!G7b|76225|4|3|76223|null"),
                HostRun.query("select m.fdimensionid, m.fnumber, m.flongnumber, m.fparentid, m.flevel, m.fstoragetype, m.fcopyfromid, v.fvalue"
                        + " from t_bcm_structofdefined m left join t_bcm_dimcustompro_value v on v.fmember = m.fid"
                        + " where m.fmodelid = 76001 and m.fid > 1000000000000 order by m.fnumber"));
        // 76225 stops being a leaf once it has copies; 76233 stays a leaf.
        assertEquals(List.of("76225|0", "76233|1"),
                HostRun.query("select fid, fisleaf from t_bcm_structofdefined where fid in (76225, 76233) order by fid"));
    }
}
