/*
 * Builds the EG90 cube once per JVM, and on every call puts the cells back into a known state, so
 * tests that share the cube start from the same figures. set writes one FMoney cell and get reads
 * one back. Both address the cell by entity, account and currency, with the other dimensions fixed
 * to their single members M90, S90, FY90 and IRpt.
 */
package kd.fi.bcm.computing;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;

/**
 * Model 90001 (engine-model.sql) with its cube, built through the code's own OLAP commands; each
 * reset sets R1 of A90 to 10 and of B90 to 20 (FY90, M90, S90, CNY, IRpt) and clears the rest.
 */
public final class EngineCube {

    /**
     * The order here is the coordinate order: the member array in set and the select fields in get
     * follow it.
     */
    static final String[] DIMS = {"Entity", "Account", "Currency", "Period", "Scenario", "Year", "Process"};
    /**
     * This is set only after every scheme exists, so a reset that fails part way seeds and builds
     * again on its next call.
     */
    private static boolean built;

    private EngineCube() {
    }

    public static synchronized void reset() throws Exception {
        if (!built) {
            HostRun run = HostRun.of("--seed", "src/test/resources/seed/engine-model.sql",
                    "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"EG90\"");
            // The message is the host run's output, shown on failure, and the check ensures the id
            // loaded on the next line is really EG90.
            assertEquals(run.out, 90001, ((Number) run.value("result")).intValue());
            OlapServiceHelper.createCubeSchemes(BusinessDataServiceHelper.loadSingle(90001L, "bcm_model"));
            // shorts and members run in parallel with DIMS, so index i of each belongs to the same
            // dimension.
            String[] shorts = {"E", "A", "C", "P", "S", "FY", "BP"};
            String[][] members = {{"Entity", "P90", "A90", "B90"}, {"Account", "R1", "R2"}, {"CNY", "USD"}, {"M90"}, {"S90"}, {"FY90"}, {"IRpt"}};
            for (int i = 0; i < DIMS.length; i++) {
                OlapServiceHelper.batchCreateDimensionSchemes("EG90", DIMS[i], shorts[i], members[i]);
            }
            built = true;
        }
        // Writes all nine entity and account pairs: A90/R1 gets 10 and B90/R1 gets 20, while
        // P90/R1 and every Account or R2 cell gets null.
        for (String e : new String[]{"P90", "A90", "B90"}) {
            for (String a : new String[]{"Account", "R1", "R2"}) {
                set(e, a, "R1".equals(a) && !"P90".equals(e) ? new BigDecimal("A90".equals(e) ? 10 : 20) : null);
            }
        }
    }

    static void set(String entity, String account, BigDecimal value) {
        set(entity, account, "CNY", value);
    }

    public static void set(String entity, String account, String currency, BigDecimal value) {
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(DIMS);
        info.setMeasures("FMoney");
        CellSet cells = new CellSet(DIMS, new String[]{"FMoney"});
        cells.set(new String[]{entity, account, currency, "M90", "S90", "FY90", "IRpt"}, "FMoney", value);
        OlapServiceHelper.saveData(info, cells, "EG90", false, false);
    }

    /** The figure of the cell, null when it holds none. */
    public static String get(String entity, String account) {
        return get(entity, account, "CNY");
    }

    /**
     * The filters pin only entity, account and currency, yet one cell results, because the other
     * four dimensions each hold a single member; only the first row is read.
     */
    public static String get(String entity, String account, String currency) {
        SQLBuilder sql = new SQLBuilder("EG90");
        sql.addSelectField(DIMS);
        sql.addMeasures("FMoney");
        sql.addFilter("Entity", entity);
        sql.addFilter("Account", account);
        sql.addFilter("Currency", currency);
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        BigDecimal v = rs.next() ? rs.getBigDecimal("FMoney") : null;
        // For example, a stored 10.00 gives "10": stripTrailingZeros alone would print it as 1E+1,
        // and toPlainString avoids that.
        return v == null ? null : v.stripTrailingZeros().toPlainString();
    }
}
