/*
 * Functional callback that receives a whole list of formulas at once, so one lambda handles them
 * as a batch.
 */
package kd.fi.bcm.business.formula.model.value;

import java.util.List;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * Keeps the values of formulas whose result does not depend on the member combination.
 */
@FunctionalInterface
public interface ICollectStableResultHandle {

    void handle(List<IFormula> formulaList);
}
