package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;

/**
 * Floats area references (A1:B3). Inside the relation data area an area moves with the relation
 * row (or column) like a single reference. Outside it, the end moves by the number of relations
 * less one when it lies on or after the template's relation row (or column), the start when it lies
 * after it: an area over the relation rows grows with them, one after them moves, one before them stays.
 */
public class AreaFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFloatFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        AreaExpr area = (AreaExpr) expr;
        ReferenceExpr start = area.getStart();
        ReferenceExpr end = area.getEnd();
        boolean flowRow = ctx.isFlowRow();
        if (ctx.isRefInDataPos(line.getRow(), line.getCol())) {
            shift(start, flowRow, line.getOffset());
            shift(end, flowRow, line.getOffset());
        } else {
            int floatCount = (int) ctx.getSheet().getBook().getSheet(0).getUserObject("inv_relation_count");
            int relation = (int) ctx.getSheet().getBook().getSheet(0).getUserObject(flowRow ? "startRow" : "startCol") + 1;
            if ((flowRow ? start.row : start.col) > relation) {
                shift(start, flowRow, floatCount - 1);
            }
            if ((flowRow ? end.row : end.col) >= relation) {
                shift(end, flowRow, floatCount - 1);
            }
        }
        return area;
    }

    private static void shift(ReferenceExpr ref, boolean flowRow, int count) {
        if (flowRow) {
            if (ref.isRowRel()) {
                ref.setRow(ref.row + count);
            }
        } else if (ref.isColRel()) {
            ref.setCol(ref.col + count);
        }
    }

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return expr;
    }

    @Override
    public String getName() {
        return "AREA";
    }
}
