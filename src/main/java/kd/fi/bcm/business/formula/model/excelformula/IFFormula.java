/*
 * Supplies the name IF and spreadsheet support, with a per-parameter rule on which parameters may
 * carry exceptions.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * IF(condition, value if true[, value if false]). A failure in the branch that is not taken does
 * not fail the formula, so the formula is calculated even when a parameter failed.
 */
public class IFFormula extends Formula {

    @Override
    public String getName() {
        return "IF";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

    @Override
    public boolean iSParamCanAccExp(int index) {
        // The condition at index 0 returns false, so a failed condition still fails the formula.
        return index > 0;
    }
}
