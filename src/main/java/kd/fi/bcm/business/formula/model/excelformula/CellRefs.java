/*
 * Shared helpers for the reference formulas: one builds the key a cell is stored under, the other
 * checks whether that cell's queued expression is done.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.refrence.CalcQueue;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;

/**
 * Keys and readiness of referenced cells.
 */
final class CellRefs {

    private CellRefs() {
    }

    /**
     * The key a cell's expression is stored under: the cell without "$" or sheet, e.g. "B3".
     */
    static String key(int row, int col) {
        // Rows are zero-based here, hence the plus one: row index 2 becomes "3" in the key.
        return ReferenceExpr.colName(col) + (row + 1);
    }

    /**
     * A cell whose expression is queued counts once it is calculated; other cells count at once.
     */
    static boolean isCalculated(ICalContext ctx, String key) {
        // Without a context or a calculation service, every cell counts as calculated, so
        // references never wait.
        if (ctx == null || ctx.getCalculateService() == null) {
            return true;
        }
        Object v = ctx.getCalculateService().getResultMap().get(key);
        // A result that is not a queue entry is already a value, so it counts as ready.
        return !(v instanceof CalcQueue) || ((CalcQueue) v).isHasCalc();
    }
}
