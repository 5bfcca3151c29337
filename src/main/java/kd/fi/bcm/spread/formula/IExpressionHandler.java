/*
 * ExcelFormulaPaserHelper.walk calls handle once per node, each parent before its children.
 */
package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * Visitor of the nodes of an expression tree.
 */
@FunctionalInterface
public interface IExpressionHandler {

    void handle(Expression expr);
}
