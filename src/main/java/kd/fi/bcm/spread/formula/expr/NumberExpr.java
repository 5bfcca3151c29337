/*
 * Holds a decimal literal and writes it with toPlainString, so a value such as 1E+3 prints as 1000
 * rather than in exponent form; the format is unused.
 */
package kd.fi.bcm.spread.formula.expr;

import java.math.BigDecimal;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A decimal literal; the no-argument form is 0.
 */
public class NumberExpr extends Expression {

    private BigDecimal value;

    public NumberExpr() {
        this(BigDecimal.ZERO);
    }

    public NumberExpr(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    protected void doOutput(StringBuffer sb, ICustomerFormat format) {
        sb.append(value.toPlainString());
    }
}
