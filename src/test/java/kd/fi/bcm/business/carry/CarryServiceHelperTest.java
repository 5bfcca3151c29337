/*
 * Runs CarryServiceHelper's simple carry, year carry and rate carry through HostRun against a cube
 * rebuilt by CslCube.build. It then reads the carried figures of FY51/M51 back from the cube. Each
 * test rebuilds the cube first, so figures carried by an earlier test don't leak in. carried()
 * fixes process IRpt and the target year and period, leaving entity, account and currency to the
 * caller.
 */
package kd.fi.bcm.business.carry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.mergecontrol.CslCube;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/** The carry of the closing figures of FY50/M50 into FY51/M51 of model CS50. */
public class CarryServiceHelperTest {

    private static String carried(String entity, String account, String currency) {
        return CslCube.get(entity, account, currency, "IRpt", "FY51", "M51");
    }

    /**
     * Every account but the exchange-rate one is carried, R2 by the special carry from M49; asked
     * for the rate account alone, nothing is.
     */
    @Test
    public void simpleCarryCarriesAllButRateAccounts() throws Exception {
        CslCube.build();
        // Arguments are the model id and number, then source and target scenario/year/period, the
        // org list, the account list and a null last parameter. Strings are quoted so HostRun
        // reads them as JSON strings.
        String[] args = {"call", "kd.fi.bcm.business.carry.CarryServiceHelper#simpleCarry", "50001", "\"CS50\"", "\"S50\"", "\"FY50\"",
                "\"M50\"", "\"S50\"", "\"FY51\"", "\"M51\"", "[\"A50\",\"B50\"]", "[\"R3\"]", "null"};
        HostRun run = HostRun.of(args);
        assertEquals(run.out, 0, run.rc);
        // With only R3 requested, neither R3 nor R1 is carried.
        assertNull(carried("A50", "R3", "CNY"));
        assertNull(carried("A50", "R1", "CNY"));

        // Reuses the same arguments with an empty account list, which carries every account except
        // R3. The cube is not rebuilt, but the first run wrote nothing, so the expected figures
        // come from this run alone.
        args[args.length - 2] = "[]";
        run = HostRun.of(args);
        assertEquals(run.out, 0, run.rc);
        assertEquals("100", carried("A50", "R1", "CNY"));
        assertEquals("9", carried("A50", "R2", "CNY"));
        assertEquals("20", carried("B50", "R1", "USD"));
        assertNull(carried("A50", "R3", "CNY"));
    }

    /**
     * The year-begin carry takes its source periods from the carry settings and records each org's
     * carry with the special carry's source.
     */
    @Test
    public void carryYearFollowsTheCarrySettings() throws Exception {
        CslCube.build();
        // --dump makes HostRun capture the bcm_carryentity rows written by the call; run.rows
        // reads them back.
        HostRun run = HostRun.of("--dump", "bcm_carryentity",
                "call", "kd.fi.bcm.business.carry.CarryServiceHelper#carryYear", "50001", "50041", "50048", "50049", "[50022,50023]");
        assertEquals(run.out, 0, run.rc);
        assertEquals("100", carried("A50", "R1", "CNY"));
        assertEquals("9", carried("A50", "R2", "CNY"));
        // One carry record for each of the two orgs passed in the last argument.
        assertEquals(2, run.rows("bcm_carryentity").size());
        for (Object o : run.rows("bcm_carryentity")) {
            JSONObject row = (JSONObject) o;
            assertEquals(row.toString(), 50043L, row.getLongValue("lastperiod"));
            assertEquals(row.toString(), "1", row.getString("carrystatus"));
            // The first entry line of each record is expected to hold the special carry: account
            // 50032 taken from source period 50045.
            JSONObject special = row.getJSONArray("entryentity").getJSONObject(0);
            assertEquals(row.toString(), 50032L, special.getLongValue("account"));
            assertEquals(row.toString(), 50045L, special.getLongValue("sourceperiod"));
        }
    }

    /** The rate carry of the selected rate org leaves the other rate org's year-begin rate alone. */
    @Test
    public void rateCarryKeepsToTheSelectedOrgs() throws Exception {
        CslCube.build();
        // Creates the rate accounts in the cube and saves a closing rate for both orgs in
        // FY50/M50. Both orgs therefore have a rate, and only the org list decides whose rate is
        // carried.
        OlapServiceHelper.batchCreateDimensionSchemes("CS50", "Account", "A", new String[]{"ClosingRate", "BOYRate"});
        String[] dims = {"Entity", "Account", "Currency", "Period", "Scenario", "Year", "Process", "AuditTrail"};
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dims);
        info.setMeasures("FMoney");
        CellSet cells = new CellSet(dims, new String[]{"FMoney"});
        cells.set(new String[]{"A50", "ClosingRate", "CNY", "M50", "S50", "FY50", "IRpt", "EntityInput"}, "FMoney", new BigDecimal("6.9"));
        cells.set(new String[]{"B50", "ClosingRate", "CNY", "M50", "S50", "FY50", "IRpt", "EntityInput"}, "FMoney", new BigDecimal("7.2"));
        OlapServiceHelper.saveData(info, cells, "CS50", false, false);
        // Only A50 is selected and only BOYRate is requested; the extra seed file is loaded before
        // the call.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/carry-rate.sql", "call", "kd.fi.bcm.business.carry.CarryServiceHelper#simpleCarry",
                "50001", "\"CS50\"", "\"S50\"", "\"FY50\"", "\"M50\"", "\"S50\"", "\"FY51\"", "\"M51\"", "[\"A50\"]", "[\"BOYRate\"]", "null");
        assertEquals(run.out, 0, run.rc);
        assertEquals("6.9", carried("A50", "BOYRate", "CNY"));
        // B50 had 7.2 saved but gets no year-begin rate, since it was not selected.
        assertNull(carried("B50", "BOYRate", "CNY"));
    }
}
