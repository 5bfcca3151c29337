/*
 * Fetches outside-source data for each VS_DATA formula from its six positional parameters through
 * VDataFormulaUtils. The parameters are parsed into a query object, checked with hasPermission and
 * fetched, and the rows are then either stored as they are or added up by sum over the measure
 * fields. Each formula is handled in its own try block, so one failure does not stop the others.
 */
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.util.VDataFormulaUtils;
import kd.fi.bcm.business.vo.VDataFormulaVo;
import kd.fi.bcm.fel.common.NumberUtil;

/**
 * VS_DATA(source, model, condition, measure fields, text fields, aggregate): rows of an outside
 * data source. With aggregate the measure fields of the returned rows are added up into one value;
 * otherwise the rows are the value.
 */
public class VSDataCalculate extends AbstractCalculate<VSDataFormula> {

    /**
     * Each formula names its own source; nothing to prepare.
     */
    @Override
    protected void initFormula() {
        // the source is read from each formula's parameters
    }

    @Override
    protected void execCalculate(List<VSDataFormula> formulas) {
        for (VSDataFormula f : formulas) {
            try {
                String source = f.getParamList().get(0).toString();
                String model = f.getParamList().get(1).toString();
                String condition = f.getParamList().get(2).toString();
                String measures = f.getParamList().get(3).toString();
                String texts = f.getParamList().get(4).toString();
                // Only the text "true", in any case, turns aggregation on; "1" or "yes" leave it
                // off.
                boolean agg = Boolean.parseBoolean(f.getParamList().get(5).toString());
                VDataFormulaVo vo = VDataFormulaUtils.parseVSDataParam(source, model, condition, measures, texts, agg);
                VDataFormulaUtils.hasPermission(vo);
                Object res = VDataFormulaUtils.getDataResult(vo.toFetchDataString());
                f.fillBack(agg ? sum(res, Arrays.asList(measures.split(","))) : res);
            } catch (Exception e) {
                f.setException(e);
                log.error(String.format("VS_DATA formula: %s, error: %s", f, e.getMessage()));
            }
        }
    }

    /**
     * Adds the measure fields of every row; a plain value is taken as it is.
     */
    private static BigDecimal sum(Object res, List<String> measures) {
        // Example with measures "amt, qty": the rows {amt=1, qty="2"} and {amt="x"} give 1 + 2 + 0
        // + 0 = 3, since field names are trimmed and missing or non-numeric values count as 0.
        BigDecimal total = BigDecimal.ZERO;
        if (res instanceof List) {
            for (Object row : (List<?>) res) {
                if (row instanceof Map) {
                    for (String field : measures) {
                        total = total.add(number(((Map<?, ?>) row).get(field.trim())));
                    }
                } else {
                    total = total.add(number(row));
                }
            }
            return total;
        }
        return number(res);
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return NumberUtil.toBigDecimal(v);
        }
        if (v instanceof String && NumberUtil.isNumeric((String) v)) {
            return new BigDecimal(((String) v).trim());
        }
        // Null, booleans and non-numeric text all become zero.
        return BigDecimal.ZERO;
    }
}
