/*
 * Node for a two-operand operation. Formatted output and encoded output both write left operand,
 * operator, right operand, and both use bracket to decide per operand whether brackets are needed.
 * Either operand can be replaced through its setter before writing.
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.function.Function;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * left operator right. Brackets are written where an operand's operator binds looser than this
 * one, and around a right operand of equal priority, so the text keeps the tree's grouping.
 */
public class BinaryOperationExpr extends OperationExpr {

    private Expression left;

    private Expression right;

    public BinaryOperationExpr(String operation, Expression left, Expression right) {
        super(operation, OperationType.getType(operation, false));
        this.left = left;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public void setLeft(Expression left) {
        this.left = left;
    }

    public Expression getRight() {
        return right;
    }

    public void setRight(Expression right) {
        this.right = right;
    }

    /**
     * Only a binary child can need brackets; other operands, unary ones included, are written
     * bare.
     */
    private boolean bracket(Expression child, boolean isRight, ICustomerFormat format) {
        if (!(child instanceof BinaryOperationExpr)) {
            return false;
        }
        BinaryOperationExpr b = (BinaryOperationExpr) child;
        int cmp = OperationType.comparePRI(operationType, b.getOperationType());
        // A right operand of the same priority keeps its brackets, so 1-(2-3) stays distinct from
        // (1-2)-3, which is written 1-2-3.
        if (isRight && cmp == 0) {
            return true;
        }
        // With a format, the format decides; without one, only a child whose operator binds looser
        // gets brackets.
        return format != null ? format.needBracket(this, b) : cmp > 0;
    }

    @Override
    protected void doOutput(StringBuffer sb, ICustomerFormat format) {
        writeOperand(sb, left, false, format);
        // A format may rewrite the operator text, and it is passed on to each operand.
        sb.append(format == null ? operation : format.formatOP(operation));
        writeOperand(sb, right, true, format);
    }

    private void writeOperand(StringBuffer sb, Expression child, boolean isRight, ICustomerFormat format) {
        boolean b = bracket(child, isRight, format);
        if (b) {
            sb.append('(');
        }
        child.output(sb, format);
        if (b) {
            sb.append(')');
        }
    }

    /**
     * Writes the raw operator and always uses the default bracket rule, never a format.
     */
    @Override
    public void outputEncodeExpr(StringBuffer sb, Function<Expression, String> encoder) {
        encodeOperand(sb, left, false, encoder);
        sb.append(operation);
        encodeOperand(sb, right, true, encoder);
    }

    private void encodeOperand(StringBuffer sb, Expression child, boolean isRight, Function<Expression, String> encoder) {
        boolean b = bracket(child, isRight, null);
        if (b) {
            sb.append('(');
        }
        child.outputEncodeExpr(sb, encoder);
        if (b) {
            sb.append(')');
        }
    }
}
