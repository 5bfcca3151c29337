/*
 * Binds each formula of an investment paper to the relation of its own cell before the formula is
 * calculated. It finds the sheet cell from the formula's cell reference and builds an InvCalcLine
 * from that cell, the context properties and the sheet. It then walks the formula expression with
 * that line, and any failure is stored on the formula instead of thrown.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.common.util.Point;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Before a formula of an investment paper is calculated, its registered handler fills the
 * parameters from the relation heads of the formula's cell on the paper.
 */
public class InvestDefaultSpreadFormulaValueHandler implements IFormulaHandle {

    private final ICalContext _ctx;
    private final Sheet sheet;

    public InvestDefaultSpreadFormulaValueHandler(ICalContext _ctx, Sheet sheet) {
        this._ctx = _ctx;
        this.sheet = sheet;
    }

    @Override
    public void handle(IFormula f) {
        // A formula that already carries an exception is not processed again; this also means a
        // failure stored below is not overwritten.
        if (f.hasException()) {
            return;
        }
        try {
            InvCalcLine line = new InvCalcLine();
            Point p = ExcelUtils.pos2Point(f.getCellReference());
            // The point is read as p.y for the row and p.x for the column, matching the
            // getCell(row, col) order.
            Cell cell = sheet.getCell(p.y, p.x);
            InvFormulaParam param = _ctx.getProperty("InvFormulaParam");
            // Organisation ids are read from the context with a non-throwing conversion, so
            // missing or odd values do not abort the handler here.
            long mergeOrgId = LongUtil.toLongNoThrow(_ctx.getProperty("orgId"));
            long executeOrgId = LongUtil.toLongNoThrow(_ctx.getProperty("executeOrgId"));
            InvestFormulaParseHelper.resetInvCalcLine(_ctx.getCubeNumber(), mergeOrgId, executeOrgId, sheet, line, cell,
                    param);
            // The row and column are set after resetInvCalcLine, so the line carries the formula
            // cell's own position when walkBeforeCalExpress reads it.
            line.setRow(cell.getRow());
            line.setCol(cell.getCol());
            InvestFormulaParseHelper.walkBeforeCalExpress(_ctx, f, line);
        } catch (Throwable t) {
            // Every Throwable, errors included, is wrapped into a KDBizException whose message is
            // the throwable's text, so one bad formula does not stop the others from being
            // handled.
            f.setException(new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)), new Object[0]));
        }
    }
}
