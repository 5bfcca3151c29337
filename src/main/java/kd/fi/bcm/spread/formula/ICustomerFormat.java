/*
 * Lets a caller change how Expression.output writes a tree: hooks around each node, the operator
 * text, the bracket choice and, for Functional nodes, the whole node's text.
 */
package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.OperationType;

/**
 * Hooks into the writing of an expression as text.
 */
public interface ICustomerFormat {

    /**
     * Called before an expression node is written.
     */
    void beforeOutput(Expression ex, StringBuffer sb);

    /**
     * Called after an expression node is written.
     */
    void afterOutput(Expression ex, StringBuffer sb);

    /**
     * The operator text to write.
     */
    String formatOP(String op);

    /**
     * When true, functions and references are written through outputValueOnNestExpress instead of
     * as their text.
     */
    default boolean isOutputValueExpress() {
        return false;
    }

    default void outputValueOnNestExpress(Expression ex, StringBuffer sb) {
        // Appending the node calls its toString, which writes it with no format.
        sb.append(ex);
    }

    /**
     * Whether a binary operation written as an operand of another needs brackets; by default when
     * the outer operator binds tighter.
     */
    default boolean needBracket(BinaryOperationExpr myself, BinaryOperationExpr expression) {
        // BinaryOperationExpr puts brackets around an equal-priority right operand before asking,
        // so an override cannot remove those.
        return OperationType.comparePRI(myself.getOperationType(), expression.getOperationType()) > 0;
    }
}
