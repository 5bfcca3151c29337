/*
 * Prepares ESP calls in two stages. At parse time, dealFormula checks the function's argument
 * count and can fill a blank period argument from the line. Before calculation,
 * dealBeforeCalFormula normalises the seven parameters: relation, relation type, scenario, year,
 * period, holding entity and invested entity. It fills blanks from the context or line, converts
 * numeric codes to integer text and maps year and period through
 * InvestServiceHelper.cvtPeriodAndYear. It then prepends the line's unit entity number, giving
 * eight parameters.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/** 
* @description 股权投资原值取数函数(ESP)：
* 股权变动原值：ESP(@change_type ,@relation_type,[InvGroup_InvPeriod],[RD07],[Rpt],@POrganization,@SOrganization)
*/
public class EspFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {

        // The expression is handled as a function call, and its argument list is changed in place.
        List<Object> params = ((FunctionExpr) expr).getParameters();
        // With any count other than seven, the whole call is replaced by a string expression
        // carrying a localised format message.
        if (params == null || params.size() != 7) {
            return new StringExpr(ResManager.loadKDString("参数格式不满足要求", "EspFormulaHandler_0", "fi-bcm-business", new Object[0]));
        }

        // The fifth argument is the period. It is overwritten only when the line has an ESP
        // last-period value and the given argument is blank.
        if (line.getLaspPeriod4Esp() != null && isBlank(params.get(4))) {
            params.set(4, new StringExpr(line.getLaspPeriod4Esp()));
        }

        return expr;
    }

    @Override
    public void dealBeforeCalFormula(ICalContext ctx, IFormula f, InvCalcLine line) {
        ParamList paramList = f.getParamList();
        // Any list other than exactly seven items is left untouched and gets no entity prefix.
        if (paramList == null || paramList.size() != 7) {
            return;
        }

        ParamItem relationItem = paramList.get(0);
        if (relationItem.getParam() instanceof BigDecimal) {
            // A BigDecimal code is truncated to integer text, e.g. 2 gives "2".
            relationItem.fixParam(Integer.toString(((BigDecimal) relationItem.getParam()).intValue()));
        } else if (StringUtils.isBlank(relationItem.toString())) {
            String catalog = line.getCatalog();
            // A blank first parameter is filled from the line's relation type only for an empty
            // catalog or the relation catalog. Note that this differs from DESP, which checks
            // change_type.
            if (StringUtils.isEmpty(catalog) || InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(catalog)) {
                relationItem.fixParam(line.getRelationType());
            }
        }

        ParamItem typeItem = paramList.get(1);
        // The relation type is only normalised when numeric and has no blank fallback.
        if (typeItem.getParam() instanceof BigDecimal) {
            typeItem.fixParam(Integer.toString(((BigDecimal) typeItem.getParam()).intValue()));
        }

        ParamItem sceneItem = paramList.get(2);
        // A blank scenario, year or period takes the context's current value.
        if (StringUtils.isBlank(sceneItem.toString())) {
            sceneItem.fixParam(ctx.getScenario());
        }

        ParamItem fyItem = paramList.get(3);
        String fyNum = fyItem.toString();
        if (StringUtils.isBlank(fyNum)) {
            fyNum = ctx.getYear();
            fyItem.fixParam(fyNum);
        }

        ParamItem periodItem = paramList.get(4);
        //期间
        String periodNum = periodItem.toString();
        if (StringUtils.isBlank(periodNum)) {
            periodNum = ctx.getPeriod();
            periodItem.fixParam(periodNum);
        }

        // The converted pair overwrites the year and period even when both were given explicitly.
        Pair<String, String> yearAndPeriod =
                InvestServiceHelper.cvtPeriodAndYear(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(), fyNum, periodNum);
        fyNum = yearAndPeriod.p1;
        periodNum = yearAndPeriod.p2;
        fyItem.fixParam(fyNum);
        periodItem.fixParam(periodNum);

        ParamItem holderItem = paramList.get(5);
        //持有单位
        String holderItemStr = holderItem.toString();
        // A blank holder becomes the line's holder number. Any other text goes through
        // special-sign resolution using the line's holder and investee.
        if (StringUtils.isBlank(holderItemStr)) {
            holderItem.fixParam(line.getHolder());
        } else {
            holderItem.fixParam(InvestFormulaParseHelper.getEntityNumBySpecialSign(line.getHolder(), line.getInvest(), holderItemStr));
        }

        //投资单位
        ParamItem investItem = paramList.get(6);
        String investItemStr = investItem.toString();
        // The investee is resolved by the same rule as the holder.
        if (StringUtils.isBlank(investItemStr)) {
            investItem.fixParam(line.getInvest());
        } else {
            investItem.fixParam(InvestFormulaParseHelper.getEntityNumBySpecialSign(line.getHolder(), line.getInvest(), investItemStr));
        }

        // 参数拼接单位维度尺寸
        paramList.add(0, new ParamItem(BcmThreadCache.findNodeById(ctx.getCubeNumber(),"Entity",Long.valueOf(line.getUnitId())).getNumber()));
    }

    @Override
    public String getName() {
        return "ESP";
    }
}
