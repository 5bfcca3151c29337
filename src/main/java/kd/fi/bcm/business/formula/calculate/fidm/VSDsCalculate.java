package kd.fi.bcm.business.formula.calculate.fidm;

import kd.fi.bcm.business.formula.model.fidm.VSDsFormula;

/**
 * VS_DS: values of a data set, from the formula service.
 */
public class VSDsCalculate extends DataModelCalculate<VSDsFormula> {
}
