/*
 * Holds two cell references and writes them as start:end; as a Functional node, a format's value
 * output can replace its whole text.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A rectangular cell area such as A1:B3.
 */
public class AreaExpr extends Expression implements Functional {

    private final ReferenceExpr start;

    private final ReferenceExpr end;

    public AreaExpr(ReferenceExpr start, ReferenceExpr end) {
        this.start = start;
        this.end = end;
    }

    public ReferenceExpr getStart() {
        return start;
    }

    public ReferenceExpr getEnd() {
        return end;
    }

    @Override
    protected void doOutput(StringBuffer sb, ICustomerFormat format) {
        // The corners are written with no format, so format hooks see only the area node.
        start.output(sb);
        sb.append(':');
        StringBuffer e = new StringBuffer();
        end.output(e);
        String text = e.toString();
        // The sheet is written once, before the start cell.
        int bang = text.lastIndexOf('!');
        // For Sheet1!B3 only B3 is appended.
        sb.append(bang >= 0 ? text.substring(bang + 1) : text);
    }
}
