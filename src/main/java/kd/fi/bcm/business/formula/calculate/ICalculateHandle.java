/*
 * Formulas of one kind arrive together with the context through initEvn, which VFormulaReaders
 * calls before calculate.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.List;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;

/**
 * Calculates all formulas of one name together.
 */
public interface ICalculateHandle<T extends IFormula> {

    void initEvn(ICalContext ctx, List<T> formulas);

    void calculate();
}
