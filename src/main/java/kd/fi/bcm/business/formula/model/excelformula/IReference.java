/*
 * Lets the calculation ask a formula whether all the cells it reads are calculated before it runs.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;

/**
 * A formula that reads other cells; it waits until their expressions are calculated.
 */
public interface IReference {

    boolean hasCalcAllRefCell(ICalContext ctx);
}
