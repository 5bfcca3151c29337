/*
 * Base of the tree nodes. output wraps each node's own doOutput in the format hooks and hands the
 * format down. toString uses no format, and outputEncodeExpr replaces whole operands with encoder
 * text.
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.function.Function;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A node of a parsed spreadsheet formula. toString gives the formula text of the node.
 */
public abstract class Expression {

    /**
     * The id of the formula a function or reference node was bound to when parsed for calculation.
     */
    private String uuid;

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public void output(StringBuffer sb) {
        output(sb, null);
    }

    public void output(StringBuffer sb, ICustomerFormat format) {
        if (format != null) {
            format.beforeOutput(this, sb);
        }
        // For a Functional node the format's value output takes the place of the node's text; the
        // after hook still runs.
        if (format != null && format.isOutputValueExpress() && this instanceof Functional) {
            format.outputValueOnNestExpress(this, sb);
        } else {
            doOutput(sb, format);
        }
        if (format != null) {
            format.afterOutput(this, sb);
        }
    }

    protected abstract void doOutput(StringBuffer sb, ICustomerFormat format);

    /**
     * Writes the expression with each operand that is not an operation replaced by the encoder's
     * text for it; operations keep their operators and brackets.
     */
    public void outputEncodeExpr(StringBuffer sb, Function<Expression, String> encoder) {
        // Leaves and any subclass that does not override this, FunctionExpr among them, are
        // replaced whole, parameters included.
        sb.append(encoder.apply(this));
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        output(sb);
        return sb.toString();
    }
}
