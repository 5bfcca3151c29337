/*
 * Dvb computes amount × part ÷ total for each formula, reading the row fields through IntrRowData.
 * With three or more parameters the second names a weight; with fewer, the amount model's row
 * count is the divisor.
 */
package kd.fi.bcm.business.formula.calculate.innertrade;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collection;
import java.util.List;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.innertrade.DvbFormula;
import kd.fi.bcm.business.formula.util.FormulaUtils;

/**
 * Dvb(amount[, weight], row key): distributes an amount by proportion. The amount is the field of
 * its model's row; the share is the weight field of the weight model's row over the weight added
 * up over that model's rows. Without a weight the amount is split evenly over those rows. A zero
 * total gives 0.
 */
public class DvbCalculate extends AbstractCalculate<DvbFormula> {

    /**
     * The rows are on the context; nothing to prepare.
     */
    @Override
    protected void initFormula() {
        // the rows are on the context
    }

    @Override
    protected void execCalculate(List<DvbFormula> formulas) {
        for (DvbFormula f : formulas) {
            try {
                int n = f.getParamList().size();
                String amountRef = f.getParamList().get(0).toString();
                BigDecimal amount = IntrRowData.single(_ctx, f, amountRef);
                // With two parameters the weight falls back to the amount reference only so
                // rowCount can find that model's row list; part is then 1.
                String weightRef = n > 2 ? f.getParamList().get(1).toString() : amountRef;
                BigDecimal part = n > 2 ? IntrRowData.single(_ctx, f, weightRef) : BigDecimal.ONE;
                BigDecimal total = n > 2 ? IntrRowData.total(_ctx, f, weightRef) : BigDecimal.valueOf(rowCount(f, weightRef));
                // For example, amount 900 with weight 2 out of a total of 6 gives 300. DECIMAL128
                // keeps quotients such as 100/3 from throwing, and a zero total yields 0 instead
                // of a division error.
                f.setValue(total.signum() == 0 ? BigDecimal.ZERO : amount.multiply(part).divide(total, MathContext.DECIMAL128));
            } catch (Exception e) {
                f.setException(e);
            }
        }
    }

    private int rowCount(DvbFormula f, String ref) {
        int dot = ref.indexOf('.');
        Collection<?> rows = FormulaUtils.getModelData(_ctx, f.getParamList(),
                (dot > 0 ? ref.substring(0, dot) : ref) + "_list");
        // Without a row list the count is 1, so the amount stays whole. An empty list counts 0,
        // and the result is then 0.
        return rows == null ? 1 : rows.size();
    }
}
