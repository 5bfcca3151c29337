/*
 * Collects the values of the area's cell keys through CellValues.read in key order. Missing cells
 * stay in the list as null, and the first cell holding an Exception becomes the formula's
 * exception with no value set.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.excelformula.AreaRefFormula;

/**
 * AreaRef: the list of the area's cell values, row by row; a failed cell fails the area.
 */
public class AreaRefCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        List<Object> values = new ArrayList<>();
        for (String key : ((AreaRefFormula) f).getCellKeys()) {
            Object v = CellValues.read(_ctx, key);
            if (v instanceof Exception) {
                f.setException((Exception) v);
                return;
            }
            values.add(v);
        }
        f.setValue(values);
    }
}
