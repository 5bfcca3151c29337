/*
 * Prepares INV formulas, which read equity data, for calculation. The parsed expression is kept
 * unchanged. Before calculation, a seven-parameter list gets a default investee at index 0 and a
 * currency at index 3, resolved against the line's unit entity.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * <p>股权取数公式</p>
 */
public class InvFormulaHandler extends AbstractFormulaHandler {
    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        // 不需要特别处理
        return expr;
    }

    @Override
    public void dealBeforeCalFormula(ICalContext ctx, IFormula f, InvCalcLine line) {
        // The shared base handling runs before these INV-specific defaults.
        super.dealBeforeCalFormula(ctx, f, line);
        ParamList paramList = f.getParamList();
        // Parameter lists of any other size are left as the base step leaves them.
        if(paramList != null && paramList.size() == 7){
            ParamItem investItem = paramList.get(0);
            if(StringUtils.isBlank(investItem.toString())){
                investItem.fixParam(line.getInvest());
            }
            IDNumberTreeNode unitOrgNode = BcmThreadCache.findNodeById(ctx.getCubeNumber(), "Entity", line.getUnitId());
            ParamItem curItem = paramList.get(3);
            // A missing currency item is replaced by one built from null, and no default is
            // applied to it.
            if (curItem == null) {
                paramList.set(3, new ParamItem(null));
            } else {
                String currencyNum;
                if (StringUtils.isBlank(currencyNum = curItem.toString())) {
                    // A blank currency defaults to the currency of the line's unit entity.
                    curItem.fixParam(unitOrgNode.getCurrency());
                } else {
                    // 名称转换
                    IDNumberTreeNode parentNode = unitOrgNode.getParent() == null || "Entity".equals(unitOrgNode.getParent().getNumber()) ? unitOrgNode : unitOrgNode.getParent();
                    currencyNum = InvestFormulaParseHelper.getCurrencyNumBySpecSign(ctx, currencyNum, line, null);
                    currencyNum = InvestFormulaParseHelper.getTransOrgAndCurbyOrgId(parentNode, unitOrgNode, line.getProcess(), currencyNum);
                    curItem.fixParam(currencyNum);
                }
            }
        }
    }

    @Override
    public String getName() {
        return "INV";
    }
}
