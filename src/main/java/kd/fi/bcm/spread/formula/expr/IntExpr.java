/*
 * Holds a whole-number literal of a parsed formula and writes it back as its decimal digits; the
 * format argument plays no part in the output.
 */
package kd.fi.bcm.spread.formula.expr;

import java.math.BigInteger;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * An integer literal; the no-argument form is 0.
 */
public class IntExpr extends Expression {

    private BigInteger value;

    public IntExpr() {
        this(BigInteger.ZERO);
    }

    public IntExpr(BigInteger value) {
        // A null value is accepted and StringBuffer.append then prints the text null.
        this.value = value;
    }

    public BigInteger getValue() {
        return value;
    }

    public void setValue(BigInteger value) {
        this.value = value;
    }

    @Override
    protected void doOutput(StringBuffer sb, ICustomerFormat format) {
        sb.append(value);
    }
}
