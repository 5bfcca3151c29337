package kd.fi.bcm.business.formula.calculate.fidm;

import kd.fi.bcm.business.formula.model.fidm.VDsFormula;

/**
 * V_DS: a value of a data set, from the formula service.
 */
public class VDsCalculate extends DataModelCalculate<VDsFormula> {
}
