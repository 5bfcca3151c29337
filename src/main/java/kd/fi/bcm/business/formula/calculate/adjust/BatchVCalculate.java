/*
 * Fills batch V formulas from one cube query instead of one query per formula. execCalculate
 * merges the parameter members and float scopes of every usable formula into per-dimension
 * filters. It then runs a single query on the money measure that selects every dimension, and
 * routes each result row back to formulas. Routing uses two lookups: formulas are grouped by
 * float-dimension key, then by a key joined from their fixed-dimension members. A row that falls
 * inside a formula's float scope becomes a child value keyed by its float-dimension members. A
 * message attached in initFormula keeps that formula out of execCalculate, and both methods do
 * nothing while the context flags batch-calc collection.
 */
package kd.fi.bcm.business.formula.calculate.adjust;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.formula.model.DimFloatPackKey;
import kd.fi.bcm.business.adjust.formula.model.DimFloatScopePackage;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.adjust.BatchVFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.util.FormulaUtils;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.CollectionUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Results are written into each BatchVFormula as child values and valid float keys; nothing is
 * returned.
 */
public class BatchVCalculate extends AbstractCalculate<BatchVFormula> {

    @Override
    protected void initFormula() {
        // Boolean.TRUE.equals treats a missing (null) or false flag as a normal run, so only an
        // explicit TRUE skips initialization.
        boolean isBatchCalc = Boolean.TRUE.equals(_ctx.getProperty(ICalContext.IS_BATCHCALC_COLLECT));
        if (isBatchCalc) {
            return;
        }
        // Conversion results keyed by convert key; a non-empty set for a formula's key becomes
        // that formula's exception message below.
        Map<String, Set<String>> convertResultMap = ConvertServiceHelper.convert4ProcessSpilt(_ctx, true);
        // The callback runs for each formula checked by checkAndInitVFormulas and only attaches
        // conversion messages.
        FormulaUtils.checkAndInitVFormulas(_ctx, originalFormulas, true, (ctx, f, paramItemMap) -> {
            // An empty result map gives null here, so no lookup is done and no message is set.
            Set<String> childResult = convertResultMap.isEmpty() ? null : convertResultMap.get(((BatchVFormula) f).getConvertKey());
            if (!CollectionUtil.isEmpty(childResult)) {
                // The message is the set's toString form, e.g. a set of two entries becomes "[a,
                // b]".
                f.setExceptionMsg(childResult.toString());
            }
        });
    }

    /**
     * 批量V取数设计
     * 1. 构建取数查询sql，包括Dimension、筛选项、查询字段
     * 2. 合并相同参数的公式sql，存入Multimap
     * 3. 循环查询结果，匹配Multimap中的BatchVFormula，将sql查询结果中的值填到子公式，并记录公式对应向上浮动的子公式key
     */
    @Override
    protected void execCalculate(List<BatchVFormula> formulas) {
        // Same guard as initFormula, so a batch-calc collection run leaves formulas without child
        // values.
        boolean isBatchCalc = Boolean.TRUE.equals(_ctx.getProperty(ICalContext.IS_BATCHCALC_COLLECT));
        if (isBatchCalc) {
            return;
        }
        // The scheme context maps short numbers to dimensions and supplies the full dimension list
        // used for select fields and the fixed/float split.
        SchemeContext sctx = SchemeContext.getInstanceThreadCahce(_ctx.getModelId());
        // Union of the members needed per dimension across all formulas; it becomes the query
        // filters.
        Map<Dimension, Set<String>> dim2MembMap = new HashMap<>(16);
        // Formulas bucketed by float-dimension key; a HashMultimap drops a repeated (key, formula)
        // pair.
        HashMultimap<String, BatchVFormula> scope2BatchVFormulaMap = HashMultimap.create();
        // Float scope packages already merged, so a package shared by several formulas has its
        // scopes resolved only once; this relies on the package's equals and hashCode.
        Set<DimFloatScopePackage> floatPackCache = new HashSet<>(16);
        formulas.forEach(f -> {
            // Formulas carrying an exception or message add no filters and are never matched, so
            // they receive no child values.
            if (f.getException() == null && StringUtils.isEmpty(f.getExceptionMsg())) {
                for (ParamItem p : f.getParamList()) {
                    // Index 0 of the split parameter is the dimension short number and index 1 is
                    // the member added to that dimension's filter.
                    String[] arrays = BatchVFormula.splitStr(p.toString());
                    dim2MembMap.computeIfAbsent(sctx.getDimensionByShortNum(arrays[0]), key -> Sets.newHashSet()).add(arrays[1]);
                }
                // 获取子公式向下浮动维度
                if (floatPackCache.add(f.getFloatScopePackage())) {
                    // Adds each float dimension's resolved scope, resolved against the package's
                    // own version parameter.
                    f.getFloatScopePackage().getFloatScope().forEach((dim, scope) -> dim2MembMap.computeIfAbsent(dim, key -> Sets.newHashSet()).addAll(scope.getResolveScopes(f.getFloatScopePackage().getVersionParam())));
                }
                // The float-dimension key is the first grouping level used when rows are matched.
                scope2BatchVFormulaMap.put(f.getFloatScopePackage().getFloatDimKey(), f);
            }
        });
        // A single query on this cube replaces per-formula queries; includeNull false keeps null
        // values out of the result.
        SQLBuilder sql = new SQLBuilder(_ctx.getCubeNumber());
        sql.setIncludeNull(false);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        // Every dimension is selected so each row carries a member for each one, which buildDimKey
        // and buildDimFloatPackKey read; only dimensions with collected members get a filter, the
        // rest stay unrestricted.
        for (Dimension dimension : sctx.getDimensions()) {
            sql.addSelectField(dimension.getNumber());
            Set<String> scopeSet;
            if ((scopeSet = dim2MembMap.get(dimension)) != null) {
                sql.addFilter(dimension.getNumber(), scopeSet.toArray(new String[0]));
            }
        }
        log.info("开始计算批量V公式");
        // try-with-resources closes the result set even if matching throws.
        try (MDResultSet rs = OlapServiceHelper.queryData(sql)) {
            if (!rs.isEmpty()) {
                // Valid dimensions reported by the result set are handed to every matched
                // formula's package before its hit test.
                Map<String, Set<String>> dim2ValidDim = rs.getValidDim();
                Map<String, Collection<BatchVFormula>> scope2FormulaMap = scope2BatchVFormulaMap.asMap();
                scope2FormulaMap.forEach((dimKey, formulaList) -> {
                    // The first formula of a group decides which dimensions float; formulas
                    // sharing a float-dimension key are treated as floating on the same
                    // dimensions.
                    BatchVFormula tempFormula = formulaList.iterator().next();
                    // Partitions the scheme's dimensions: TRUE holds dimensions in the float
                    // package, FALSE holds the fixed ones.
                    Map<Boolean, List<Dimension>> fixedDimMap = sctx.getDimensions().stream().collect(Collectors.groupingBy(tempFormula.getFloatScopePackage()::containDimension));
                    List<Dimension> fixedDimList = fixedDimMap.get(Boolean.FALSE);
                    List<Dimension> floatDimList = fixedDimMap.get(Boolean.TRUE);
                    // Each formula's fixed key must use the same order and "|" format that
                    // buildDimKey gives a row, or rows will not match.
                    Map<String, List<BatchVFormula>> formulaMap = formulaList.stream()
                            .collect(Collectors.groupingBy(f -> f.getFixedDimKey(sctx, fixedDimList)));
                    // A row is looked up by its fixed-dimension members; rows with no formulas
                    // under that key are ignored.
                    rs.forEachRemaining(row -> {
                        List<BatchVFormula> batchVFormulaList = formulaMap.get(buildDimKey(row, fixedDimList));
                        if (CollectionUtils.isNotEmpty(batchVFormulaList)) {
                            // One float key per row, shared by every formula matched to that row.
                            DimFloatPackKey dimFloatPackKey = buildDimFloatPackKey(row, floatDimList);
                            batchVFormulaList.forEach(formula -> {
                                formula.getFloatScopePackage().setValidDim(dim2ValidDim);
                                // isHit decides whether the row's float members lie inside this
                                // formula's scope; rows outside it are dropped for this formula.
                                if (formula.getFloatScopePackage().isHit(dimFloatPackKey)) {
                                    // The stored value is the row's original measure value under
                                    // the float key, so each distinct float member combination
                                    // becomes its own child.
                                    formula.putChildValue(dimFloatPackKey.getKey(), row.getOriginalValue(rs.getMeasure()));
                                    // Records the float key as valid so the formula knows which
                                    // child keys exist.
                                    formula.getFloatScopePackage().addValidFloatDimKey(dimFloatPackKey);
                                }
                            });
                        }
                    });
                });
            }
        }
        // Logs the elapsed time of the calculation under this label.
        log.debugEnd("计算批量V公式耗时 ： ");
    }

    /**
     * Entries follow the order of floatDimList, each holding the row's member for that dimension.
     */
    private DimFloatPackKey buildDimFloatPackKey(Row row, List<Dimension> floatDimList) {
        DimFloatPackKey dimFloatPackKey = new DimFloatPackKey();
        for (Dimension dim : floatDimList) {
            dimFloatPackKey.put(dim, row.getString(dim.getNumber()));
        }
        return dimFloatPackKey;
    }

    /**
     * Joins the row's members in list order with "|", e.g. members A and B give "A|B"; an empty
     * list gives "".
     */
    private String buildDimKey(Row row, List<Dimension> dimensionList) {
        StringJoiner joiner = new StringJoiner("|");
        for (Dimension dim : dimensionList) {
            joiner.add(row.getString(dim.getNumber()));
        }
        return joiner.toString();
    }

}
