/*
 * Holds a text literal and writes it as a double-quoted formula string. A null value is stored as
 * empty text, so output never prints null.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A text literal, written in double quotes with inner quotes doubled.
 */
public class StringExpr extends Expression {

    private String value;

    public StringExpr(String value) {
        this.value = value == null ? "" : value;
    }

    public String getValue() {
        return value;
    }

    @Override
    protected void doOutput(StringBuffer sb, ICustomerFormat format) {
        sb.append('"').append(value.replace("\"", "\"\"")).append('"');
    }
}
