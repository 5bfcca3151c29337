/*
 * Prepares one formula for calculation by finding the calc line whose id matches the formula's
 * cell reference and passing both to AdjustFormulaParseHelper.walkBeforeCalExpress. Any failure is
 * stored on the formula as a KDBizException instead of being thrown, so a batch of formulas keeps
 * going.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.model.CalcLinePool;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.common.util.ThrowableHelper;

public class AdjustDefaultFormulaValueHandler implements IFormulaHandle {
    /**
     * Context and pool are fixed at construction; the pool may be null, in which case no line
     * lookup is made.
     */
    private final ICalContext _ctx;
    private final CalcLinePool<CalcLine> calcPool;

    public AdjustDefaultFormulaValueHandler(ICalContext _ctx,CalcLinePool<CalcLine> calcPool) {
        this._ctx = _ctx;
        this.calcPool = calcPool;
    }

    @Override
    public void handle(IFormula f) {
        // 公式已有异常时不再处理
        if (f.hasException()) {
            return;
        }
        try {
            CalcLine line = calcPool == null ? null : calcPool.searchById(f.getCellReference());// 获取以行为维度的对象

            // When no line matches, a CalcLine built by CalcLine::new and read through ThreadCache
            // under key searchCalcLine_CalcLine is used instead.
            line = line == null ? (CalcLine) ThreadCache.get("searchCalcLine_CalcLine", CalcLine::new) : line; // 避免NPE
            AdjustFormulaParseHelper.walkBeforeCalExpress(_ctx, f, line);
        } catch (Throwable t) {
            // The error code is empty and its message is the throwable's text from
            // ThrowableHelper.
            f.setException(new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)), new Object[0]));
        }
    }


}
