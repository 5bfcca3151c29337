/*
 * Base of operator nodes: it keeps the operator text as written, which output prints, next to the
 * OperationType code that subclasses derive from that text.
 */
package kd.fi.bcm.spread.formula.expr;

/**
 * An operator applied to operands.
 */
public abstract class OperationExpr extends Expression {

    protected String operation;

    protected int operationType;

    protected OperationExpr(String operation, int operationType) {
        this.operation = operation;
        this.operationType = operationType;
    }

    public String getOperation() {
        return operation;
    }

    public int getOperationType() {
        return operationType;
    }
}
