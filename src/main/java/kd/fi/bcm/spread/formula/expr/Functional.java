package kd.fi.bcm.spread.formula.expr;

/**
 * Marks expression nodes that calculation turns into formulas: function calls and cell or area
 * references.
 */
public interface Functional {
}
