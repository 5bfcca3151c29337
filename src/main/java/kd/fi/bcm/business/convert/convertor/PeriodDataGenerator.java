package kd.fi.bcm.business.convert.convertor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Generates the cells of one change type from cells of other change types and periods, within the
 * org, scenario, year and currency of the context: reads source cells, combines them by the cell's
 * other members and saves the results. Used by the generators of period data.
 */
abstract class PeriodDataGenerator extends AbstractConvertor {

    protected PeriodDataGenerator(ICvtContext ctx) {
        super(ctx);
    }

    /** Leaf stored accounts of the given account types (all types when none are given). */
    protected String[] accountsOfTypes(String... accountTypes) {
        QFBuilder qf = new QFBuilder("model", "=", _ctx.getModelVo().id).add("isleaf", "=", "1");
        if (accountTypes != null && accountTypes.length > 0) {
            qf.add("accounttype", "in", accountTypes);
        }
        return QueryServiceHelper.query("bcm_accountmembertree", "number", qf.toArray()).stream()
                .map(a -> a.getString("number")).toArray(String[]::new);
    }

    /** The period span periods before as [year, period], or null when it falls before the first of its year. */
    protected String[] previousPeriodInYear(int span) {
        String[] last = {_ctx.getCvtYearVo().number, _ctx.getCvtPeriodVo().number};
        for (int i = 0; i < span && last[1] != null; i++) {
            last = PeriodUtils.getLastPeriodIncludeYear(_ctx.getModelVo().number, last[0], last[1], false);
        }
        return last == null || !Objects.equals(last[0], _ctx.getCvtYearVo().number) ? null : last;
    }

    /** The previous period as [year, period], across years; null when there is none. */
    protected String[] previousPeriod() {
        String[] last = PeriodUtils.getLastPeriodIncludeYear(_ctx.getModelVo().number, _ctx.getCvtYearVo().number,
                _ctx.getCvtPeriodVo().number, false);
        return last == null || last[0] == null || last[1] == null ? null : last;
    }

    /**
     * The amounts of cells of a change type in a year and period, by the cell's members with year,
     * period and change type set to the context's and the given target change type.
     */
    protected Map<List<String>, BigDecimal> read(String[] accounts, String changeType, String year, String period,
                                                 String targetChangeType) {
        Map<List<String>, BigDecimal> cells = new LinkedHashMap<>(16);
        if (accounts.length == 0) {
            return cells;
        }
        SQLBuilder sql = new SQLBuilder(_ctx.getModelVo().number);
        String[] dims = _ctx.getSelectDimKes();
        sql.addSelectField(dims);
        sql.addMeasures(_ctx.getMeasures());
        sql.addFilter(PresetConstant.ENTITY_DIM, _ctx.getCvtOrgVo().number);
        sql.addFilter(PresetConstant.SCENE_DIM, _ctx.getScenarioVo().number);
        sql.addFilter(PresetConstant.FY_DIM, year);
        sql.addFilter(PresetConstant.PERIOD_DIM, period);
        sql.addFilter(PresetConstant.CURRENCY_DIM, _ctx.getCvtCurrencyVo().number);
        sql.addFilter(PresetConstant.ACCOUNT_DIM, accounts);
        sql.addFilter(PresetConstant.CHANGETYPE_DIM, changeType);
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        while (rs.next()) {
            Row row = rs.getRow();
            List<String> key = new ArrayList<>(dims.length);
            for (String dim : dims) {
                if (PresetConstant.FY_DIM.equals(dim)) {
                    key.add(_ctx.getCvtYearVo().number);
                } else if (PresetConstant.PERIOD_DIM.equals(dim)) {
                    key.add(_ctx.getCvtPeriodVo().number);
                } else if (PresetConstant.CHANGETYPE_DIM.equals(dim)) {
                    key.add(targetChangeType);
                } else {
                    key.add(row.getString(dim));
                }
            }
            BigDecimal amount = row.getBigDecimal(_ctx.getMeasures()[0]);
            cells.merge(key, amount == null ? BigDecimal.ZERO : amount, BigDecimal::add);
        }
        return cells;
    }

    /** Saves the generated cells; tells whether there were any. */
    protected boolean save(Map<List<String>, BigDecimal> cells) {
        if (cells.isEmpty()) {
            return false;
        }
        List<Pair<String[], Object>> values = new ArrayList<>(cells.size());
        cells.forEach((key, value) -> values.add(Pair.onePair(key.toArray(new String[0]), value)));
        saveCvtValues2CubeDb(values, OlapSourceEnum.T1);
        return true;
    }

    protected boolean hasChangeType() {
        return MemberReader.isExistChangeTypeDimension(_ctx.getModelVo().number);
    }

    /** a + sign * b over the union of both cells. */
    protected static Map<List<String>, BigDecimal> combine(Map<List<String>, BigDecimal> a, Map<List<String>, BigDecimal> b,
                                                           int sign) {
        Map<List<String>, BigDecimal> result = new LinkedHashMap<>(a);
        b.forEach((key, value) -> result.merge(key, sign < 0 ? value.negate() : value, BigDecimal::add));
        return result;
    }

    protected static List<String> list(String... values) {
        return Arrays.asList(values);
    }
}
