package kd.fi.bcm.business.formula.calculate.fidm;

import kd.fi.bcm.business.formula.model.fidm.VSDmvFormula;

/**
 * VS_DM_V: values of a data model, from the formula service.
 */
public class VSDmvCalculate extends DataModelCalculate<VSDmvFormula> {
}
