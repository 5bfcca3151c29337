/*
 * Gives adjustment formula handlers a default dealFormula that returns the expression unchanged,
 * and a helper that passes an expression back to AdjustFormulaParseHelper.walkExpress, so a
 * subclass can rework its own arguments and still have nested expressions walked the usual way.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * Base of the formula functions of adjustment templates. A function that only fills parameters
 * before calculation keeps its expression as it is.
 */
public abstract class AbstractFormulaHandler implements IFormulaHandler<AdjustOperationContext, CalcLine> {

    /**
     * Built per instance from the runtime class, so log lines name the concrete handler rather
     * than this base.
     */
    protected final WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());

    @Override
    public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        return expr;
    }

    /** Walks an expression through the registered functions, as the template formulas are. */
    protected Expression walkExpress(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        return AdjustFormulaParseHelper.walkExpress(ctx, expr, line);
    }
}
