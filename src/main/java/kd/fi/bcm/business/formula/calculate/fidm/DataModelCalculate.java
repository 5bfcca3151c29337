/*
 * Subclasses only fix the formula type. Each formula is sent as its toString text to
 * VDataFormulaUtils.getDataResult, and the result is normalized before it is stored.
 */
package kd.fi.bcm.business.formula.calculate.fidm;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.util.VDataFormulaUtils;
import kd.fi.bcm.fel.common.NumberUtil;

/**
 * Base of the data-model and data-set formulas (V_DM_V, VS_DM_V, V_DS, ...): the formula service
 * evaluates the formula text and returns its value; numeric text becomes a number, rows of a
 * multi-value formula stay a list.
 */
public abstract class DataModelCalculate<T extends Formula> extends AbstractCalculate<T> {

    /**
     * The service reads the data itself; nothing to prepare.
     */
    @Override
    protected void initFormula() {
        // the formula text carries everything the service needs
    }

    @Override
    protected void execCalculate(List<T> formulas) {
        for (T f : formulas) {
            // A failure is recorded on that formula alone, so the remaining formulas are still
            // evaluated.
            try {
                f.setValue(normalize(VDataFormulaUtils.getDataResult(f.toString())));
            } catch (Exception e) {
                f.setException(e);
            }
        }
    }

    /**
     * Numeric text becomes a BigDecimal of the trimmed text and keeps its scale, so " 12.50 "
     * gives 12.50. Other non-BigDecimal numbers go through NumberUtil.toBigDecimal, and everything
     * else, lists included, is returned unchanged.
     */
    static Object normalize(Object v) {
        if (v instanceof String && NumberUtil.isNumeric((String) v)) {
            return new BigDecimal(((String) v).trim());
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return NumberUtil.toBigDecimal(v);
        }
        return v;
    }
}
