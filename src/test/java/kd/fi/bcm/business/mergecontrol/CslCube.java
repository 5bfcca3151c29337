/*
 * Test fixture that seeds model CS50 and creates its OLAP cube the first time build() is called in
 * the JVM. Later calls only delete the cube's cells before the figures are written again. set()
 * writes through OlapServiceHelper.saveData and get() reads through SQLBuilder and queryData. Both
 * build their coordinates in the dimension order of DIMS.
 */
package kd.fi.bcm.business.mergecontrol;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;

import kd.bos.db.impl.H2Store;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;

/**
 * Model 50001 (csl-model.sql) with its cube, built through the code's own OLAP commands, with the
 * figures of S50/FY50/M50 in IRpt, set anew by each build: A50 R1 100, R2 30, R3 7 (CNY); B50 R1 20, R2 5 (USD);
 * and A50 R2 9 in M49.
 */
public final class CslCube {

    /**
     * This order fixes the position of each member in the coordinate arrays of set and get, and
     * also lines up the shorts and members arrays in cube().
     */
    static final String[] DIMS = {"Entity", "Account", "Currency", "Period", "Scenario", "Year", "Process", "AuditTrail"};

    /**
     * Static, so it is shared by every test in the JVM; build() is synchronized because it both
     * reads and sets this flag.
     */
    private static boolean built;

    private CslCube() {
    }

    /** Seeds the model anew and sets the figures, the cube holding no others. */
    public static synchronized void build() throws Exception {
        // The seed runs on every build. Looking up CS50 proves it produced model id 50001, which
        // cube() then loads.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/csl-model.sql",
                "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"CS50\"");
        assertEquals(run.out, 50001, ((Number) run.value("result")).intValue());
        // Once the cube exists, only its cells are deleted, straight in the H2 store, and its
        // schemes and factors stay in place. The first build creates them instead.
        if (built) {
            try (Connection con = H2Store.getConnection(); Statement st = con.createStatement()) {
                st.execute("delete from olap_cell where cube = 'CS50'");
            }
        } else {
            cube();
            built = true;
        }
        set("A50", "R1", "CNY", 100);
        set("A50", "R2", "CNY", 30);
        set("A50", "R3", "CNY", 7);
        set("B50", "R1", "USD", 20);
        set("B50", "R2", "USD", 5);
        set("A50", "R2", "CNY", 9, "M49");
    }

    /**
     * Creates the cube scheme from model 50001, then each dimension with its members, then the
     * aggregation factors.
     */
    private static void cube() {
        OlapServiceHelper.createCubeSchemes(BusinessDataServiceHelper.loadSingle(50001L, "bcm_model"));
        String[] shorts = {"E", "A", "C", "P", "S", "FY", "BP", "AT"};
        String[][] members = {{"Entity", "P50", "A50", "B50"}, {"Account", "R1", "R2", "R3"}, {"CNY", "USD"}, {"M49", "M50", "M51"},
                {"S50"}, {"FY50", "FY51"}, {"Process", "Rpt", "IRpt", "ADJ", "SRPT", "ADJT", "EJET", "CSTE", "EIRpt", "ERAdj", "RAdj"}, {"ATTotal", "EntityInput"}};
        for (int i = 0; i < DIMS.length; i++) {
            OlapServiceHelper.batchCreateDimensionSchemes("CS50", DIMS[i], shorts[i], members[i]);
        }
        // IRpt and ADJ each roll into Rpt with factor 1, and EntityInput rolls into ATTotal. This
        // is why get() can read ATTotal although set() writes to EntityInput.
        OlapServiceHelper.createAggFactor("CS50", "Process", "IRpt", 1, "Rpt");
        OlapServiceHelper.createAggFactor("CS50", "Process", "ADJ", 1, "Rpt");
        OlapServiceHelper.createAggFactor("CS50", "AuditTrail", "EntityInput", 1, "ATTotal");
    }

    private static void set(String entity, String account, String currency, int value) {
        set(entity, account, currency, value, "M50");
    }

    /**
     * Writes one FMoney cell. Scenario S50, year FY50, process IRpt and audit trail EntityInput
     * are fixed, and the other coordinates come from the arguments.
     */
    private static void set(String entity, String account, String currency, int value, String period) {
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(DIMS);
        info.setMeasures("FMoney");
        CellSet cells = new CellSet(DIMS, new String[]{"FMoney"});
        cells.set(new String[]{entity, account, currency, period, "S50", "FY50", "IRpt", "EntityInput"}, "FMoney", new BigDecimal(value));
        OlapServiceHelper.saveData(info, cells, "CS50", false, false);
    }

    /** The figure of the cell in S50, null when it holds none. */
    public static String get(String entity, String account, String currency, String process, String year, String period) {
        SQLBuilder sql = new SQLBuilder("CS50");
        sql.addSelectField(DIMS);
        sql.addMeasures("FMoney");
        // The filter array lines up with DIMS. The scenario is fixed to S50 and the audit trail to
        // ATTotal, the total that EntityInput rolls into.
        String[] filter = {entity, account, currency, period, "S50", year, process, "ATTotal"};
        for (int i = 0; i < DIMS.length; i++) {
            sql.addFilter(DIMS[i], filter[i]);
        }
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        // Only the first row is read, because a filter on every dimension names a single cell.
        BigDecimal v = rs.next() ? rs.getBigDecimal("FMoney") : null;
        // stripTrailingZeros turns 142.00 into 142 and 35.50 into 35.5, and toPlainString keeps
        // 100 from showing as 1E+2.
        return v == null ? null : v.stripTrailingZeros().toPlainString();
    }

    /**
     * Reads in FY50 and M50, the year and period that build() fills.
     */
    public static String get(String entity, String account, String currency, String process) {
        return get(entity, account, currency, process, "FY50", "M50");
    }
}
