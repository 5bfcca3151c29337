/*
 * For each formula that has no error yet, the calculation line of the formula's cell is looked up
 * in the pool and passed with the context and formula to
 * InvestFormulaParseHelper.walkBeforeCalExpress. Failures are stored on the formula rather than
 * thrown.
 */
package kd.fi.bcm.business.invest.elimination;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.model.CalcLinePool;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * Before an elimination formula is calculated, its registered handler fills the parameters from
 * the calculation line (relation, org, template) of its cell.
 */
public class InvestDefaultFormulaValueHandler implements IFormulaHandle {

    private final ICalContext _ctx;
    private final CalcLinePool<InvCalcLine> calcPool;

    public InvestDefaultFormulaValueHandler(ICalContext _ctx, CalcLinePool<InvCalcLine> calcPool) {
        this._ctx = _ctx;
        this.calcPool = calcPool;
    }

    @Override
    public void handle(IFormula f) {
        // A formula already carrying an exception is skipped, so its first error is kept.
        if (f.hasException()) {
            return;
        }
        try {
            // A null pool is allowed and is treated as having no line for any cell.
            InvCalcLine line = calcPool == null ? null : calcPool.searchById(f.getCellReference());
            // A cell without a line gets an empty one, so handlers see no relation data.
            line = line == null ? (InvCalcLine) ThreadCache.get("searchCalcLine_InvCalcLine", InvCalcLine::new) : line;
            // Parameters are filled here, before the formula is calculated, from the found or
            // empty line.
            InvestFormulaParseHelper.walkBeforeCalExpress(_ctx, f, line);
        } catch (Throwable t) {
            // One failing formula keeps its error and does not stop the others.
            f.setException(new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)), new Object[0]));
        }
    }
}
