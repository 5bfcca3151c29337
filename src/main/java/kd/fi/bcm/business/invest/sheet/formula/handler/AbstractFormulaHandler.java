/*
 * Base class for the investment-sheet formula handlers, which work with an InvestFormulaContext
 * and an InvCalcLine. Subclasses supply dealFormula and getName. engineExpr turns one parsed
 * formula argument into a value: a string literal gives its text, and any other expression is
 * first walked through InvestFormulaParseHelper and then evaluated by the context's Fel engine.
 * The walkExpress overloads pick the helper's floating or regular walk from a flag.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.formula.handler.IFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/** 
* @description 抽象表内取数公式基类
*/
public abstract class AbstractFormulaHandler implements IFormulaHandler<InvestFormulaContext, InvCalcLine> {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AbstractFormulaHandler.class);

    /**
     * 带字符型返回值的转换
     */
    protected Object engineExpr(InvestFormulaContext ctx, InvCalcLine line, Object expr) {
        // An argument that is neither a StringExpr nor an Expression is returned unchanged.
        Object val = expr;
        if (expr instanceof StringExpr) {
            return ((StringExpr) expr).getValue();
        }
        if (expr instanceof Expression) {
            // The forced-walk flag is on only while the expression is walked and evaluated, and it
            // is reset after a normal or caught evaluation.
            line.setForceWalkPass(true);
            Object valExpr = walkExpress(ctx, (Expression) expr, line);
            try {
                val = ctx.getFelEngine().calculate(valExpr.toString());

                // The engine can return a Throwable instead of throwing. In that case the walked
                // expression is returned, so callers get the unevaluated form and not an error
                // object.
                if (val instanceof Throwable) {
                    LOG.error(ResManager.loadKDString("公式解析异常 ： ", "AbstractFormulaHandler_4", "fi-bcm-business", new Object[0]) + val);
                    val = valExpr;
                }
            } catch (Throwable t) {
                // When evaluation throws, val still holds the original expr, not the walked one.
                LOG.error(ResManager.loadKDString("公式解析异常 ： ", "AbstractFormulaHandler_4", "fi-bcm-business", new Object[0]), t);
            }
            line.setForceWalkPass(false);
        }
        return val;
    }

    /**
     * 轮询
     */
    protected Expression walkFloatExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return walkExpress(ctx, expr, line, true);
    }

    /**
     * 轮询
     */
    protected Expression walkExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return walkExpress(ctx, expr, line, false);
    }

    /**
     * 轮询
     * 
     * @param isFloatWalk 是否浮动需求
     */
    protected Expression walkExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line, boolean isFloatWalk) {
        if (isFloatWalk) {
            return InvestFormulaParseHelper.walkFloatExpress(ctx, expr, line);
        }
        return InvestFormulaParseHelper.walkExpress(ctx, expr, line);
    }
}
