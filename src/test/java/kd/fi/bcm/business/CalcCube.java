/*
 * Builds, once per JVM, the cube fixture for model 70001. It seeds both scripts through the host
 * and confirms that CM70 maps to id 70001. It then switches on the model parameter and creates the
 * cube and one member per dimension, plus EIRpt. Finally it makes IRpt aggregate into EIRpt and
 * saves a single FMoney value. Because build is synchronized and checks the flag first, several
 * test classes can call it without building twice.
 */
package kd.fi.bcm.business;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/**
 * Model 70001 (calc-model.sql, calc-chk.sql) with its cube, built once a run through the code's own
 * OLAP commands: one figure, account R1 of A70 in FY70, M70, S70, CNY, stored under IRpt, which EIRpt adds up.
 */
public final class CalcCube {

    /**
     * Set only after the save has succeeded, so a build that throws is tried again by the next
     * caller.
     */
    private static boolean built;

    private CalcCube() {
    }

    public static synchronized void build() throws Exception {
        if (built) {
            return;
        }
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/calc-model.sql", "--seed", "src/test/resources/seed/calc-chk.sql",
                "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"CM70\"");
        assertEquals(run.out, 70001, ((Number) run.value("result")).intValue());
        // CM006: the model's cube takes aggregation factors
        ParamSettingServiceHelper.save(70001L, "CM006", p -> true);
        OlapServiceHelper.createCubeSchemes(BusinessDataServiceHelper.loadSingle(70001L, "bcm_model"));
        // The three arrays line up by index: a dimension, its short number, and the one member the
        // stored cell uses.
        String[] dims = {"Account", "Currency", "Entity", "Period", "Scenario", "Year", "Process"};
        String[] shortNumbers = {"A", "C", "E", "P", "S", "FY", "BP"};
        String[] members = {"R1", "CNY", "A70", "M70", "S70", "FY70", "IRpt"};
        for (int i = 0; i < dims.length; i++) {
            OlapServiceHelper.batchCreateDimensionSchemes("CM70", dims[i], shortNumbers[i], new String[]{members[i]});
        }
        // EIRpt is created on its own in Process, so it exists before createAggFactor links IRpt
        // to it.
        OlapServiceHelper.batchCreateDimensionSchemes("CM70", "Process", "BP", new String[]{"EIRpt"});
        OlapServiceHelper.createAggFactor("CM70", "Process", "IRpt", 1, "EIRpt");
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dims);
        info.setMeasures("FMoney");
        CellSet cells = new CellSet(dims, new String[]{"FMoney"});
        // members doubles as the cell's coordinates, in the same order as dims.
        cells.set(members, "FMoney", new BigDecimal("120.5"));
        OlapServiceHelper.saveData(info, cells, "CM70", false, false);
        built = true;
    }
}
