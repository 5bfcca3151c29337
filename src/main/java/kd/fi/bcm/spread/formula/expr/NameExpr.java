/*
 * Carries a bare identifier of a parsed formula and writes it back unchanged, ignoring the format,
 * so its case and spelling survive output.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A bare name, such as a formula's placeholder in a parsed expression, or true and false.
 */
public class NameExpr extends Expression {

    private final String name;

    public NameExpr(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    protected void doOutput(StringBuffer sb, ICustomerFormat format) {
        sb.append(name);
    }
}
