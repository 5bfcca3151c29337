/*
 * SUMIF pairs the criteria area with the sum area cell by cell and adds the numeric sum cells
 * whose criteria cell passes matches. matches splits text criteria into an operator and a target,
 * then compares as numbers or as text.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.fel.common.NumberUtil;

/**
 * SUMIF(area, criteria[, sum area]): sums the cells of the sum area (or of the area) whose cell in
 * the area meets the criteria. A criteria is a value, or a comparison such as ">10", "<>0" or
 * "=abc"; text compares without case.
 */
public class SumIfCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        checkParamCount(f, 2, 3);
        List<?> range = asList(paramValue(f, 0));
        Object criteria = paramValue(f, 1);
        List<?> sumRange = paramCount(f) > 2 ? asList(paramValue(f, 2)) : range;
        BigDecimal sum = BigDecimal.ZERO;
        // Cells are paired by index only up to the shorter list, so extra cells in either area are
        // ignored.
        for (int i = 0; i < range.size() && i < sumRange.size(); i++) {
            if (matches(range.get(i), criteria)) {
                Object v = sumRange.get(i);
                // Only numbers and numeric text are added; other matching cells are skipped.
                if (v instanceof Number || (v instanceof String && NumberUtil.isNumeric((String) v))) {
                    sum = sum.add(toNumber(v));
                }
            }
        }
        f.setValue(sum);
    }

    /**
     * A single value is treated as a one-cell area.
     */
    private static List<?> asList(Object v) {
        return v instanceof List ? (List<?>) v : Collections.singletonList(v);
    }

    static boolean matches(Object cell, Object criteria) {
        String op = "=";
        Object target = criteria;
        if (criteria instanceof String) {
            String c = ((String) criteria).trim();
            // Two-character operators are tried first so ">=10" is not read as ">" with target
            // "=10". Criteria that are not text keep the operator "=".
            for (String o : new String[]{"<>", ">=", "<=", "=", ">", "<"}) {
                if (c.startsWith(o)) {
                    op = o;
                    c = c.substring(o.length()).trim();
                    break;
                }
            }
            target = c;
        }
        int cmp;
        String targetText = toText(target);
        String cellText = toText(cell);
        // For example, ">=10" against 12 compares 12 with 10 as numbers and passes. "10" equals
        // "10.0" here because compareTo ignores scale.
        if (NumberUtil.isNumeric(targetText) && NumberUtil.isNumeric(cellText)) {
            cmp = new BigDecimal(cellText).compareTo(new BigDecimal(targetText));
        } else if (NumberUtil.isNumeric(targetText) && !"=".equals(op) && !"<>".equals(op)) {
            return false;
        } else {
            cmp = cellText.compareToIgnoreCase(targetText);
        }
        switch (op) {
            case "<>":
                return cmp != 0;
            case ">=":
                return cmp >= 0;
            case "<=":
                return cmp <= 0;
            case ">":
                return cmp > 0;
            case "<":
                return cmp < 0;
            default:
                return cmp == 0;
        }
    }
}
