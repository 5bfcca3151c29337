/*
 * Builds the cube of PS46 with a scheme for each dimension and its members, stores four cells of
 * L1, then runs both loss/cash-flow generators with a span of three and reads back what they
 * saved. set and get write and read one FMoney value through the OLAP service; ctx fixes entity,
 * year, period, scenario and currency for a generator.
 */
package kd.fi.bcm.business.convert.convertor;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.convert.ctx.FixScopeParameter;
import kd.fi.bcm.business.convert.ctx.GeneratorContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.enums.DimTypesEnum;

/** Model 46001 (period-span.sql): account L1 of E46 in S46, FY2026, CNY, IRpt, with data entered every three months. */
public class PeriodDataGeneratorTest {

    /**
     * The member arrays in set and in the test are positional against this order, so all three
     * must change together.
     */
    private static final String[] DIMS = {"Entity", "Currency", "Scenario", "Year", "Period", "Account", "ChangeType", "Process"};

    private static void set(String period, String changeType, String value) {
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(DIMS);
        info.setMeasures("FMoney");
        CellSet cells = new CellSet(DIMS, new String[]{"FMoney"});
        cells.set(new String[]{"E46", "CNY", "S46", "FY2026", period, "L1", changeType, "IRpt"}, "FMoney", new BigDecimal(value));
        OlapServiceHelper.saveData(info, cells, "PS46", false, false);
    }

    private static String get(String period, String changeType) {
        SQLBuilder sql = new SQLBuilder("PS46");
        sql.addSelectField(DIMS);
        sql.addMeasures("FMoney");
        sql.addFilter("Period", period);
        sql.addFilter("ChangeType", changeType);
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        // Only period and change type are filtered; the first row's amount is stripped of trailing
        // zeros so a stored 130.00 compares as "130", and null means no cell.
        return rs.next() ? rs.getBigDecimal("FMoney").stripTrailingZeros().toPlainString() : null;
    }

    private static GeneratorContext ctx(long periodId, String period) {
        FixScopeParameter scope = new FixScopeParameter();
        scope.addFixScope(DimTypesEnum.ENTITY, SimpleVo.newOne("E46", 46020L));
        scope.addFixScope(DimTypesEnum.YEAR, SimpleVo.newOne("FY2026", 46023L));
        scope.addFixScope(DimTypesEnum.PERIOD, SimpleVo.newOne(period, periodId));
        scope.addFixScope(DimTypesEnum.SCENARIO, SimpleVo.newOne("S46", 46022L));
        scope.addFixScope(DimTypesEnum.CURRENCY, SimpleVo.newOne("CNY", 46021L));
        return new GeneratorContext(SimpleVo.newOne("PS46", 46001L), SimpleVo.newOne("CNY", 46021L), scope);
    }

    /**
     * With a span of three periods, the YTD of M06 carries the YTD of M03, and the current period of M03 takes away
     * nothing, as no period of the year lies three before it; the YTD of M02 and M05, entered by mistake, count for neither.
     */
    @Test
    public void theSpanPicksThePeriodBefore() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/period-span.sql",
                "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"PS46\"");
        assertEquals(run.out, 46001, ((Number) run.value("result")).intValue());
        OlapServiceHelper.createCubeSchemes(BusinessDataServiceHelper.loadSingle(46001L, "bcm_model"));
        String[][] members = {{"E46"}, {"CNY"}, {"S46"}, {"FY2026"}, {"M01", "M02", "M03", "M04", "M05", "M06"}, {"L1"},
                {"CurrentPeriod", "YTD"}, {"IRpt"}};
        String[] shorts = {"E", "C", "S", "FY", "P", "A", "CT", "BP"};
        for (int i = 0; i < DIMS.length; i++) {
            OlapServiceHelper.batchCreateDimensionSchemes("PS46", DIMS[i], shorts[i], members[i]);
        }
        set("M02", "YTD", "7");
        set("M03", "YTD", "100");
        set("M05", "YTD", "9");
        set("M06", "CurrentPeriod", "30");
        // previousPeriodInYear(3) steps M05, M04, M03, all in FY2026, so M06 YTD = CurrentPeriod
        // 30 + M03 YTD 100 = 130; the M05 YTD of 9 is never read.
        new LossOrCashFlowCurrPeriodGenYDT(ctx(46036L, "M06"), 3).generate();
        // Stepping back three from M03 passes M01 and leaves FY2026, so previousPeriodInYear gives
        // null, nothing is subtracted and M03 CurrentPeriod = its YTD 100, leaving the M02 YTD of
        // 7 out.
        new LossOrCashFlowYDTGenCurrPeriod(ctx(46033L, "M03"), 3).generate();
        assertEquals("130", get("M06", "YTD"));
        assertEquals("100", get("M03", "CurrentPeriod"));
    }
}
