package kd.fi.bcm.business.formula.calculate.fidm;

import kd.fi.bcm.business.formula.model.fidm.VDmExFormula;

/**
 * V_DM_EX: a value of a data model with extended dimensions, from the formula service.
 */
public class VDmExCalculate extends DataModelCalculate<VDmExFormula> {
}
