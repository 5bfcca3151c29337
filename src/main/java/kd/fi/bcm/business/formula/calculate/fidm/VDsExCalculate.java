package kd.fi.bcm.business.formula.calculate.fidm;

import kd.fi.bcm.business.formula.model.fidm.VDsExFormula;

/**
 * V_DS_EX: a value of a data set with extended dimensions, from the formula service.
 */
public class VDsExCalculate extends DataModelCalculate<VDsExFormula> {
}
