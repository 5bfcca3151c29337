/*
 * Represents a rectangular cell area whose first parameter holds the area expression. It expands
 * the area into cell keys and, as an IReference, reports ready only when every cell in it has been
 * calculated. It resolves its parameter itself and is written back as the area text.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.spread.formula.expr.AreaExpr;

/**
 * AreaRef: the values of a cell area such as A1:B3, row by row; written as the area.
 */
public class AreaRefFormula extends Formula implements IReference {

    @Override
    public String getName() {
        return "AreaRef";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

    /**
     * The keys of the area's cells, row by row, e.g. A1, B1, A2, B2.
     */
    public List<String> getCellKeys() {
        List<String> keys = new ArrayList<>();
        // Without an area expression as the first parameter, the list is empty. hasCalcAllRefCell
        // is then true, because allMatch over nothing is true.
        Object p = getParamList().isEmpty() ? null : getParamList().get(0).getParam();
        if (p instanceof AreaExpr) {
            AreaExpr area = (AreaExpr) p;
            // Taking min and max makes the order of the corners irrelevant, so B3:A1 yields the
            // same keys in the same order as A1:B3.
            int r1 = Math.min(area.getStart().getRow(), area.getEnd().getRow());
            int r2 = Math.max(area.getStart().getRow(), area.getEnd().getRow());
            int c1 = Math.min(area.getStart().getCol(), area.getEnd().getCol());
            int c2 = Math.max(area.getStart().getCol(), area.getEnd().getCol());
            for (int r = r1; r <= r2; r++) {
                for (int c = c1; c <= c2; c++) {
                    keys.add(CellRefs.key(r, c));
                }
            }
        }
        return keys;
    }

    @Override
    public boolean hasCalcAllRefCell(ICalContext ctx) {
        return getCellKeys().stream().allMatch(k -> CellRefs.isCalculated(ctx, k));
    }

    @Override
    public boolean hasHandleParamItemBySelf(ParamItem item, int index) {
        return true;
    }

    @Override
    public String toString() {
        return getParamList().isEmpty() ? "" : getParamList().get(0).toString();
    }
}
