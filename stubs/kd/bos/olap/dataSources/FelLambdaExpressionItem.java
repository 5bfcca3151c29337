/*
 * Stand-in for the OLAP server's arithmetic computing expression (kd.bos.olap): numbers, v('Dim@member,...') cell references, + - * / and brackets.
 */
package kd.bos.olap.dataSources;

public class FelLambdaExpressionItem extends AbstractLambdaExpressionItem {
}
