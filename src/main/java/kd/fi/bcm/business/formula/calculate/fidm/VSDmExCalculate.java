package kd.fi.bcm.business.formula.calculate.fidm;

import kd.fi.bcm.business.formula.model.fidm.VSDmExFormula;

/**
 * VS_DM_EX: values of a data model with extended dimensions, from the formula service.
 */
public class VSDmExCalculate extends DataModelCalculate<VSDmExFormula> {
}
