/*
 * Turns a cell reference inside an adjustment formula into an expression read from the first sheet
 * of the line's workbook. A referenced cell with a formula is parsed and walked again through
 * walkExpress with a cloned line moved to that cell. Otherwise the cell's member number, an empty
 * NumberExpr, a number or its text is returned. A false answer from the context's reference
 * position pool becomes a circular-reference message.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.NumberExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * description: 引用类公式处理器
 */
public class RefFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {

        ReferenceExpr newRef = (ReferenceExpr) expr;

        Sheet sheet = line.getSpreadManager().getBook().getSheet(0);
        Cell refCell = sheet.getCell(newRef.row, newRef.col);
        Expression result;
        if (refCell.hasFormula()) {
            //原公式单元格是否存在循环引用
            if (line.getCol() == null || ctx.addExrToRefPosPool(ExcelUtils.xy2Pos(line.getCol(), line.getRow()), ExcelUtils.xy2Pos(newRef.col, newRef.row))) {
                // The clone lets the nested walk treat the referenced cell as its own position
                // while the caller's line keeps its row and col; with no column set, the pool
                // check is skipped.
                CalcLine newSrcLine = line.clone();
                newSrcLine.setCol(newRef.col);
                newSrcLine.setRow(newRef.row);
                result = walkExpress(ctx, parseFormula(refCell.getFormula()), newSrcLine);
            } else {
                // The error is returned as a string expression rather than thrown, so the message
                // becomes the calculated result.
                result = new StringExpr(ResManager.loadKDString("单元格存在循环引用，请检查公式。", "RefFormulaHandler_2", "fi-bcm-business", new Object[0]));
            }
        } else if (refCell.getUserObject().containsKey("membnumber")) {
            result = new StringExpr(refCell.getUserObject("membnumber", ""));
        } else if (refCell.getValue() == null) {
            result = new NumberExpr();
        } else {
            BigDecimal refBic;
            // A null from convertToBigDecimal means the value is not numeric, so its text is kept
            // as a string.
            if ((refBic = InvestUtils.convertToBigDecimal(refCell.getValue())) == null) {
                result = new StringExpr(refCell.getValue().toString());
            } else {
                // toPlainString avoids exponent notation, e.g. 1E+3 is parsed as "1000".
                result = parseFormula(refBic.toPlainString());
            }
        }
        return result;
    }

    @Override
    public String getName() {
        return "Ref";
    }
}
