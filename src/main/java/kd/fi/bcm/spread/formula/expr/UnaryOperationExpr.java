/*
 * Represents a prefix operator on one operand and writes both back out. Its type code comes from
 * OperationType.getType in unary mode. The two output paths differ only in how the operand is
 * written and whether the symbol may be formatted.
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.function.Function;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * A sign (- or +) or negation (!) before one operand; a binary operand is bracketed.
 */
public class UnaryOperationExpr extends OperationExpr {

    private Expression operand;

    public UnaryOperationExpr(String operation, Expression operand) {
        super(operation, OperationType.getType(operation, true));
        this.operand = operand;
    }

    public Expression getOperand() {
        return operand;
    }

    public void setOperand(Expression operand) {
        this.operand = operand;
    }

    @Override
    protected void doOutput(StringBuffer sb, ICustomerFormat format) {
        // When a format is given it may rewrite the operator symbol; with null the symbol prints
        // as parsed.
        sb.append(format == null ? operation : format.formatOP(operation));
        // Any operator operand is bracketed, unary ones included, so - applied to -x prints -(-x)
        // and never --x.
        boolean b = operand instanceof OperationExpr;
        if (b) {
            sb.append('(');
        }
        operand.output(sb, format);
        if (b) {
            sb.append(')');
        }
    }

    @Override
    public void outputEncodeExpr(StringBuffer sb, Function<Expression, String> encoder) {
        // Encoded output always uses the raw operator; a format is never applied here.
        sb.append(operation);
        boolean b = operand instanceof OperationExpr;
        if (b) {
            sb.append('(');
        }
        operand.outputEncodeExpr(sb, encoder);
        if (b) {
            sb.append(')');
        }
    }
}
