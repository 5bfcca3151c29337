/*
 * Calls ExtDataLockServiceHelper.lockExtData through HostRun and reads t_bcm_extdatalock. It
 * checks that locks are written once, only on a cube with the lock measure, and that a shared
 * entity's lock lands on its storage member.
 */
package kd.fi.bcm.business.extdata;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class ExtDataLockServiceHelperTest {

    private static void lock(String... seedAndModel) throws Exception {
        // The array holds the seed arguments, then "call", the method, the model id and six member
        // ids. That is length − 1 + 9, which equals length + 8.
        String[] args = new String[seedAndModel.length + 8];
        // Everything but the last argument is copied; with the model id alone nothing is copied
        // and the run reuses the current data.
        System.arraycopy(seedAndModel, 0, args, 0, seedAndModel.length - 1);
        // Judging by the query columns, the fixed ids are extended model 76410, then entity,
        // scenario, year, period and currency.
        System.arraycopy(new String[]{"call", ExtDataLockServiceHelper.class.getName() + "#lockExtData", seedAndModel[seedAndModel.length - 1],
                "76410", "76102", "76120", "76130", "76140", "76111"}, 0, args, seedAndModel.length - 1, 9);
        HostRun run = HostRun.of(args);
        assertEquals(run.out, 0, run.rc);
    }

    /**
     * Locking extended model EM76 for A76/S76/FY76/M76/CNY on a cube with the FLock measure writes one
     * locked record, and locking it again keeps that one; on a cube without FLock nothing is written.
     */
    @Test
    public void locksOnlyOnACubeWithTheLockMeasure() throws Exception {
        // Only this first call seeds, and the next two calls run on the data it left.
        lock("--seed", "src/test/resources/seed/misc-model.sql", "76001");
        lock("76001");
        // Model 76002 locks the same members, but nothing may be written for it.
        lock("76002");
        // A single row proves the repeated lock did not add a second record.
        assertEquals(List.of("76001|76410|76102|76120|76130|76140|76111|1"), HostRun.query("select fmodelid, fextmodelid, fentityid,"
                + " fscenarioid, fyearid, fperiodid, fcurrencyid, fislock from t_bcm_extdatalock where fmodelid in (76001, 76002)"));
    }

    /** Locking the share 76105 of A76 twice stores one locked record, under A76 itself, where reads of the share look. */
    @Test
    public void lockOfASharedEntityIsStoredUnderItsStorageMember() throws Exception {
        String lock = ExtDataLockServiceHelper.class.getName() + "#lockExtData";
        // These calls do not check the exit code; only the stored rows are asserted.
        HostRun.of("--seed", "src/test/resources/seed/misc-model.sql", "--seed", "src/test/resources/seed/misc-entity-share.sql",
                "call", lock, "76001", "76410", "76105", "76120", "76130", "76140", "76111");
        HostRun.of("call", lock, "76001", "76410", "76105", "76120", "76130", "76140", "76111");
        // 76102 is the entity id that the first test locks directly.
        assertEquals(List.of("76102|1"), HostRun.query("select fentityid, fislock from t_bcm_extdatalock where fmodelid = 76001"));
    }
}
