/*
 * Stand-in for the OLAP server's computing expression (kd.bos.olap): the target cell reference (left) and the expression whose value it gets.
 */
package kd.bos.olap.dataSources;

public abstract class AbstractLambdaExpressionItem {

    private String expressLeft;
    private String expression;

    public String getExpressLeft() {
        return expressLeft;
    }

    public void setExpressLeft(String expressLeft) {
        this.expressLeft = expressLeft;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public String toString() {
        return expressLeft + "=" + expression;
    }
}
