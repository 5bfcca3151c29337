/*
 * Builds cube MC60 from the seeded model, with an Entity tree of P60 over A60 and B60, then saves
 * figures with saveData and reads them back with queryData. Every test calls buildCube first, and
 * buildCube drops an existing cube, so each test starts from an empty cube whatever ran before.
 * saveInfo and query fix the same five dimensions to their single members, so a cell is named by
 * its Entity and Currency alone. Result keys read like P60|CNY. The tests cover roll-up onto the
 * parent and saves refused by a submitted merge flow or a closed period.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.HostRun;

public class OlapServiceHelperTest {

    /**
     * Both the model number and the cube name.
     */
    private static final String CUBE = "MC60";

    /** Builds the cube of model MC60 with its member trees, the way the model's forms do. */
    private static void buildCube() throws Exception {
        // The host run only has to succeed; it loads the model and merge-status seeds that the
        // model query and the saves below depend on.
        HostRun seed = HostRun.of("--seed", "src/test/resources/seed/merge-model.sql",
                "--seed", "src/test/resources/seed/merge-status.sql", "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"MC60\"");
        assertEquals(seed.out, 0, seed.rc);
        // Dropping an existing cube keeps members and figures from an earlier build out of this
        // test.
        if (OlapServiceHelper.isExistCube(CUBE)) {
            OlapServiceHelper.dropCubeSchemes(CUBE);
        }
        // Reads the model row by number with the fields createCubeSchemes is given.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id,number,name,shownumber,issourcemeasure,islockmeasure,datasource.id",
                new QFilter("number", "=", CUBE).toArray());
        OlapServiceHelper.createCubeSchemes(model);
        // Each pair is a dimension name and its short code, passed to createDimensionSchemes.
        String[][] dims = {{"Entity", "E"}, {"Currency", "C"}, {"Scenario", "S"}, {"Year", "Y"}, {"Period", "P"}, {"Account", "A"}, {"Process", "R"}};
        for (String[] dim : dims) {
            OlapServiceHelper.createDimensionSchemes(CUBE, dim[0], dim[1]);
        }
        // P60 sits under the Entity root and A60 and B60 under P60; this shape is what makes P60
        // hold the sum of its two children.
        OlapServiceHelper.createMember(CUBE, "Entity", "P60", 1, "Entity");
        OlapServiceHelper.createMember(CUBE, "Entity", "A60", 1, "P60");
        OlapServiceHelper.createMember(CUBE, "Entity", "B60", 1, "P60");
        OlapServiceHelper.batchCreateDimensionMembers(CUBE, "Currency", new String[]{"CNY", "USD"});
        OlapServiceHelper.batchCreateDimensionMembers(CUBE, "Scenario", new String[]{"S60"});
        OlapServiceHelper.batchCreateDimensionMembers(CUBE, "Year", new String[]{"FY60"});
        OlapServiceHelper.batchCreateDimensionMembers(CUBE, "Period", new String[]{"M60"});
        OlapServiceHelper.batchCreateDimensionMembers(CUBE, "Account", new String[]{"ACC60"});
        OlapServiceHelper.batchCreateDimensionMembers(CUBE, "Process", new String[]{"IRpt"});
    }

    /**
     * Entity and Currency vary per cell, matching the CellSet's dimension names in the same order;
     * the other five are fixed, and FMoney is the one measure.
     */
    private static SaveCommandInfo saveInfo() {
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions("Entity", "Currency");
        String[][] fixed = {{"Scenario", "S60"}, {"Year", "FY60"}, {"Period", "M60"}, {"Account", "ACC60"}, {"Process", "IRpt"}};
        for (String[] dim : fixed) {
            info.addfixedDimension(dim);
        }
        info.setMeasures("FMoney");
        return info;
    }

    /**
     * Asks for all six Entity and Currency pairs under the fixed members; a pair with no figure
     * comes back null.
     */
    private static Map<String, Object> query() {
        SelectCommandInfo query = new SelectCommandInfo();
        query.addDims("Entity", "Currency");
        query.addMeasures(new String[]{"FMoney"});
        query.addFilter("Entity", "P60", "A60", "B60");
        query.addFilter("Currency", "CNY", "USD");
        String[][] fixed = {{"Scenario", "S60"}, {"Year", "FY60"}, {"Period", "M60"}, {"Account", "ACC60"}, {"Process", "IRpt"}};
        for (String[] dim : fixed) {
            query.addFilter(dim[0], dim[1]);
        }
        return OlapServiceHelper.queryData(query, CUBE);
    }

    /**
     * compareTo ignores scale, so a stored 150.00 matches an expected 150; the failure message
     * shows the actual value.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(String.valueOf(actual), 0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))));
    }

    /**
     * Saved leaf figures add up on their parent; B60's own-currency (USD) figure is dropped because
     * its merge flow is submitted, while its CNY figure for the parent goes through.
     */
    @Test
    public void savedFiguresSumOnTheParentUnlessTheFlowIsSubmitted() throws Exception {
        buildCube();
        CellSet cells = new CellSet(new String[]{"Entity", "Currency"}, new String[]{"FMoney"});
        // Marked as not from a query, the set goes through with the refused cell dropped; the form
        // below keeps the default and is refused as a whole.
        cells.setFromQuery(false);
        cells.set(new String[]{"A60", "CNY"}, new BigDecimal("100"));
        cells.set(new String[]{"B60", "CNY"}, new BigDecimal("50"));
        cells.set(new String[]{"B60", "USD"}, new BigDecimal("7"));
        OlapServiceHelper.saveData(saveInfo(), cells, CUBE);

        Map<String, Object> data = query();
        // 150 is A60's 100 plus B60's 50.
        assertAmount("150", data.get("P60|CNY"));
        assertAmount("50", data.get("B60|CNY"));
        // B60's USD figure of 7 is refused because its merge flow is submitted, so nothing is
        // stored.
        assertEquals(null, data.get("B60|USD"));

        // a form's save (cells from a query) of a refused figure fails as a whole
        CellSet form = new CellSet(new String[]{"Entity", "Currency"}, new String[]{"FMoney"});
        form.set(new String[]{"A60", "CNY"}, new BigDecimal("1"));
        form.set(new String[]{"B60", "USD"}, new BigDecimal("7"));
        try {
            OlapServiceHelper.saveData(saveInfo(), form, CUBE);
            // Reached only if the save did not throw.
            fail("saved a figure of a submitted flow");
        } catch (KDBizException e) {
            // The exception message names B60, the entity whose figure was refused.
            assertTrue(e.getMessage(), e.getMessage().contains("B60"));
        }
        // A60 still holds 100, not 1, so the refused form saved nothing, not even its allowed
        // cell.
        assertAmount("100", query().get("A60|CNY"));
    }

    /** With period control on, a closed period drops its org's figures; the parent sums what was saved. */
    @Test
    public void aClosedPeriodRefusesTheSave() throws Exception {
        buildCube();
        // Loads the closed-period seed on top of the model built above before the save.
        HostRun closed = HostRun.of("--seed", "src/test/resources/seed/merge-period-closed.sql",
                "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"MC60\"");
        assertEquals(closed.out, 0, closed.rc);
        CellSet cells = new CellSet(new String[]{"Entity", "Currency"}, new String[]{"FMoney"});
        cells.setFromQuery(false);
        cells.set(new String[]{"A60", "CNY"}, new BigDecimal("100"));
        cells.set(new String[]{"B60", "CNY"}, new BigDecimal("50"));
        OlapServiceHelper.saveData(saveInfo(), cells, CUBE);

        Map<String, Object> data = query();
        // A60's figure is dropped by the closed period, so P60 sums only B60's 50.
        assertEquals(null, data.get("A60|CNY"));
        assertAmount("50", data.get("P60|CNY"));
    }
}
