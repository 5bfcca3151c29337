package kd.fi.bcm.business.extdata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.HostRun;

public class ExtDataLockServiceHelperTest {

    private static final String HELPER = ExtDataLockServiceHelper.class.getName();

    /** Locking stores one lock record of the extended model at the coordinates; unlocking turns it off. */
    @Test
    public void lockStoresARecordAndUnlockTurnsItOff() throws Exception {
        HostRun lock = HostRun.of("--seed", "src/test/resources/seed/extdata-lock.sql", "--dump", "bcm_extdatalock",
                "call", HELPER + "#lockExtData", "47001", "47410", "47101", "47120", "47130", "47140", "47111");
        assertEquals(lock.out, 1, lock.rows("bcm_extdatalock").size());
        JSONObject row = lock.rows("bcm_extdatalock").getJSONObject(0);
        assertEquals(lock.out, "47410|47101|47120|47130|47140|47111|true", row.getString("extmodel") + "|"
                + row.getString("entity") + "|" + row.getString("scenario") + "|" + row.getString("year") + "|"
                + row.getString("period") + "|" + row.getString("currency") + "|" + row.getString("islock"));

        HostRun unlock = HostRun.of("--dump", "bcm_extdatalock",
                "call", HELPER + "#unlockExtData", "47001", "47410", "47101", "47120", "47130", "47140", "47111");
        assertEquals(unlock.out, "false", unlock.rows("bcm_extdatalock").getJSONObject(0).getString("islock"));
    }
}
