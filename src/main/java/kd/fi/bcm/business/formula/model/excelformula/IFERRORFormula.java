/*
 * Extends IF but lets every parameter, the first included, carry an exception without stopping the
 * calculation.
 */
package kd.fi.bcm.business.formula.model.excelformula;

/**
 * IFERROR(value, value if error): calculated like IF even when its first parameter failed.
 */
public class IFERRORFormula extends IFFormula {

    @Override
    public String getName() {
        return "IFERROR";
    }

    @Override
    public boolean iSParamCanAccExp(int index) {
        return true;
    }
}
