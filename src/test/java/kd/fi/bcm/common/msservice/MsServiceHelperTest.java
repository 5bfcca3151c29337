/*
 * Calls the merge check, the top-level check and the outline cache invalidation as the
 * consolidation run does. The calls go through HostRun against a cube built by CslCube, and
 * results are read from the status tables and the cache helpers. The merge and check tests insert
 * their own rows on top of the built cube.
 */
package kd.fi.bcm.common.msservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.Test;

import kd.bos.db.impl.H2Store;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.mergecontrol.CslCube;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.ICache;

/** The calculation node's merge check and outline cache services, as the consolidation run calls them. */
public class MsServiceHelperTest {

    /** The merge check of B50 in USD (no check formula) passes it in USD alone. */
    @Test
    public void mergeCheckSetsTheOrgsCheckStatus() throws Exception {
        // Builds the cube and model rows the merge check reads.
        CslCube.build();
        try (Connection con = H2Store.getConnection(); Statement st = con.createStatement()) {
            // Two control rows for org B50, in USD and in CNY, both start at status B.
            st.execute("insert into t_bcm_mergecontrol (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgnumber, fcurrencynumber, fchkstatus)"
                    + " values (50101, 50001, 50041, 50042, 50043, 'B50', 'USD', 'B'), (50102, 50001, 50041, 50042, 50043, 'B50', 'CNY', 'B')");
        }
        // The context names model, org, year, period, scenario, parent org and currency USD, the
        // currency being checked.
        String ctx = "{\"model\":{\"id\":50001,\"number\":\"CS50\"},\"org\":{\"id\":50023,\"number\":\"B50\"},\"fy\":{\"id\":50042,\"number\":\"FY50\"},"
                + "\"period\":{\"id\":50043,\"number\":\"M50\"},\"scenario\":{\"id\":50041,\"number\":\"S50\"},"
                + "\"parentOrg\":{\"id\":50021,\"number\":\"P50\"},\"currencyNum\":\"USD\"}";
        // toJSONString wraps the context text in a JSON string literal, so the host receives it as
        // one string argument.
        HostRun run = HostRun.of("call", "kd.fi.bcm.common.msservice.MsServiceHelper#invokeMergeChkService", com.alibaba.fastjson.JSON.toJSONString(ctx));
        assertEquals(run.out, 0, run.rc);
        // Only the USD row moves from B to C; the CNY row keeps B.
        assertEquals(List.of("CNY|B", "USD|C"),
                HostRun.query("select fcurrencynumber, fchkstatus from t_bcm_mergecontrol where fmodelid = 50001 order by fcurrencynumber"));
    }

    /** Merge control's check of the top-level P50 (own and converted currency, formula R1 >= R2) checks it in CNY alone: no status in currency 0. */
    @Test
    public void topLevelOrgIsCheckedInItsCurrencyAlone() throws Exception {
        CslCube.build();
        // Drops the cached formula list of model CS50 so the formula inserted next is read.
        GlobalCacheServiceHelper.invalidateCacheByKey("chkcheckcache_mergeChk-allChkFormulaModel-CS50");
        try (Connection con = H2Store.getConnection(); Statement st = con.createStatement()) {
            // Check formula CHK25 compares R1 with R2 using >= and allows no difference.
            st.execute("insert into t_bcm_chkformulasetting (fid, fmodelid, fnumber, fleftformula, frightformula, fcomparetype, fstatus, fallowamount)"
                    + " values (25101, 50001, 'CHK25', 'V(\"A.R1\")', 'V(\"A.R2\")', '>=', '1', 0)");
            String fixed = "{\"model\":{\"id\":50001L,\"number\":\"CS50\"},\"scenario\":{\"id\":50041L,\"number\":\"S50\"},"
                    + "\"fy\":{\"id\":50042L,\"number\":\"FY50\"},\"period\":{\"id\":50043L,\"number\":\"M50\"},\"org\":{\"id\":50021L,\"number\":\"P50\"}}";
            // The parameter types in the signature pick one overload of checkUpChk. The arguments
            // follow it in order: the fixed item, the org, false, the quoted currency "0" and
            // false.
            HostRun run = HostRun.of("call", "kd.fi.bcm.business.mergecontrol.MergeControlService#checkUpChk(FixedItem,SimpleItem,boolean,String,boolean)",
                    fixed, "{\"id\":50021L,\"number\":\"P50\"}", "false", "\"0\"", "false");
            assertEquals(run.out, 0, run.rc);
            // Every status row of org 50021 has currency 50040, so nothing is stored under
            // currency 0.
            assertEquals(run.out, List.of("50040"), HostRun.query("select distinct fcurrencyid from t_bcm_status where forgid = 50021"));
            // Removes the formula again so the other tests run without it.
            st.execute("delete from t_bcm_chkformulasetting where fid = 25101");
        }
    }

    /** The run's values go, under its progress id alone: from the shared cache, then from the node's. */
    @Test
    public void outlineCacheInvalidationDropsTheRunsValues() throws Exception {
        // Two keys share the prefix 4711, but only "4711_a" belongs to progress id 4711.
        ICache common = GlobalCacheServiceHelper.getCommonCache();
        common.put("4711_a", 1);
        common.put("47110_a", 2);
        // Loads a node-cache entry of 3 under "4711_b".
        GlobalCacheServiceHelper.getOrLoadNode("4711_b", () -> 3);
        HostRun run = HostRun.of("call", "kd.fi.bcm.common.msservice.MsServiceHelper#invalidateAllCurrOutlineCache", "\"4711\"");
        assertEquals(run.out, 0, run.rc);
        assertNull(common.getIfPresent("4711_a"));
        // "47110_a" doesn't start with "4711_", so its value of 2 survives.
        assertEquals(2, common.getIfPresent("47110_a"));
        // invalidateAllCurrOutlineCache leaves the node cache alone: the old 3 is returned and the
        // loader's 4 isn't used.
        assertEquals(3, (int) GlobalCacheServiceHelper.getOrLoadNode("4711_b", () -> 4));

        run = HostRun.of("call", "kd.fi.bcm.common.msservice.MsServiceHelper#invokeInvalidateOutlineCache", "\"4711\"");
        assertEquals(run.out, 0, run.rc);
        // After invokeInvalidateOutlineCache the node entry is gone, so the loader runs and yields
        // 4.
        assertEquals(4, (int) GlobalCacheServiceHelper.getOrLoadNode("4711_b", () -> 4));
    }
}
