package kd.fi.bcm.business.formula.calculate.fidm;

import kd.fi.bcm.business.formula.model.fidm.VDmvFormula;

/**
 * V_DM_V: a value of a data model, from the formula service.
 */
public class VDmvCalculate extends DataModelCalculate<VDmvFormula> {
}
