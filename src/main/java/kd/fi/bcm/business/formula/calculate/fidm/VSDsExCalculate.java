package kd.fi.bcm.business.formula.calculate.fidm;

import kd.fi.bcm.business.formula.model.fidm.VSDsExFormula;

/**
 * VS_DS_EX: values of a data set with extended dimensions, from the formula service.
 */
public class VSDsExCalculate extends DataModelCalculate<VSDsExFormula> {
}
