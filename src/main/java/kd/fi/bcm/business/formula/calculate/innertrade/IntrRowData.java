/*
 * Helpers for the inner-trade formulas. They look up context data with FormulaUtils.getModelData,
 * keyed by the formula's parameters plus a model name or a stored-row key, and turn fields into
 * BigDecimal, treating missing rows and fields as zero.
 */
package kd.fi.bcm.business.formula.calculate.innertrade;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.util.FormulaUtils;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.fel.exception.EvalException;

/**
 * Reads the row data that the inner-trade merge puts on the context for each merged row. The row
 * key is the formula's last parameter; a field is written "model.field", the model being the
 * extension model whose row (or, with "_list", rows) holds it.
 */
final class IntrRowData {

    /**
     * Key of the last-year merge row, read by Lyv through lastValue.
     */
    static final String LAST_YEAR_ROW = "INTR_FORMULA_LAST_MERGEROW";

    /**
     * Key of the last-period merge row, read by Lpv through lastValue.
     */
    static final String LAST_PERIOD_ROW = "INTR_FORMULA_LAST_P_MERGEROW";

    private IntrRowData() {
    }

    /**
     * A field of the previous merge row stored under the key, or null without such a row.
     */
    static Object lastValue(ICalContext ctx, IFormula f, String rowKey) {
        IntrRow row = FormulaUtils.getModelData(ctx, f.getParamList(), rowKey);
        // The field name is the part of the first parameter after its dot, so "m.amt" reads "amt".
        return row == null || row.getData() == null ? null : row.getData().get(field(f.getParamList().get(0).toString()));
    }

    private static String field(String ref) {
        int dot = ref.indexOf('.');
        // A reference without a dot is used whole as the field name.
        return dot < 0 ? ref : ref.substring(dot + 1);
    }

    /**
     * The field of the model's single row.
     */
    static BigDecimal single(ICalContext ctx, IFormula f, String ref) {
        int dot = ref.indexOf('.');
        // The model part must be non-empty, so both "amt" and ".amt" are rejected.
        if (dot <= 0) {
            throw new EvalException(String.format("\"%s\" must be written model.field.", ref));
        }
        Map<?, ?> row = FormulaUtils.getModelData(ctx, f.getParamList(), ref.substring(0, dot));
        // A missing row gives 0, and so does a missing field through number.
        return row == null ? BigDecimal.ZERO : number(row.get(ref.substring(dot + 1)));
    }

    /**
     * The field added up over the model's rows; without a row list, the single row's field.
     */
    static BigDecimal total(ICalContext ctx, IFormula f, String ref) {
        int dot = ref.indexOf('.');
        if (dot <= 0) {
            throw new EvalException(String.format("\"%s\" must be written model.field.", ref));
        }
        Collection<?> rows = FormulaUtils.getModelData(ctx, f.getParamList(), ref.substring(0, dot) + "_list");
        // Without a "_list" entry the model's single row is used.
        if (rows == null) {
            return single(ctx, f, ref);
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (Object row : rows) {
            // Entries that are not maps are skipped, and missing fields add 0.
            if (row instanceof Map) {
                sum = sum.add(number(((Map<?, ?>) row).get(ref.substring(dot + 1))));
            }
        }
        return sum;
    }

    static BigDecimal number(Object v) {
        if (v == null || (v instanceof String && ((String) v).trim().isEmpty())) {
            return BigDecimal.ZERO;
        }
        try {
            return NumberUtil.toBigDecimal(v);
        } catch (NumberFormatException e) {
            throw new EvalException(String.format("\"%s\" is not a number.", v));
        }
    }
}
