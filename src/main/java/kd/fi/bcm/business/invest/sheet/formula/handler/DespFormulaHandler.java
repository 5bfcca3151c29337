/*
 * Prepares DESP calls. dealFormula returns the expression unchanged. dealBeforeCalFormula
 * normalises the seven positional parameters in order: change type, relation type, scenario, year,
 * period, holding entity and invested entity. Blanks are filled from the context or the line, and
 * numeric codes become integer strings. Year and period are mapped through
 * InvestServiceHelper.cvtPeriodAndYear, and entity special signs are resolved. Last, the line's
 * unit entity number is prepended, so the calculation sees eight parameters.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.math.BigDecimal;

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

/** 
* @description 股权差额取数函数(DESP) 
*/
public class DespFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {

        return expr;
    }

    @Override
    public void dealBeforeCalFormula(ICalContext ctx, IFormula f, InvCalcLine line) {
        ParamList paramList = f.getParamList();
        // Only a list of exactly seven parameters is normalised. A null list or any other count is
        // left as is, with no entity prefix.
        if (paramList == null || paramList.size() != 7) {
            return;
        }

        //变动类型
        ParamItem changeTypeItem = paramList.get(0);
        // A numeric code parsed as BigDecimal becomes its integer text, e.g. 3 gives "3". intValue
        // truncates, so 3.7 would also give "3".
        if (changeTypeItem.getParam() instanceof BigDecimal) {
            changeTypeItem.fixParam(Integer.toString(((BigDecimal) changeTypeItem.getParam()).intValue()));
        } else if (StringUtils.isBlank(changeTypeItem.toString())) {
            //如果变动类型为空则取当前明细的股权明细类型或股权关系类型
            String catalog = line.getCatalog();
            // A blank change type is filled from the line's relation type only when the line's
            // catalog is empty or is the change_type catalog. Otherwise it stays blank.
            if (StringUtils.isEmpty(catalog) || InvRelationTypeConstant.CatalogEnum.change_type.getCode().equals(catalog)) {
                changeTypeItem.fixParam(line.getRelationType());
            }
        }

        //股权关系类型
        ParamItem typeItem = paramList.get(1);
        // Unlike change type, a blank relation type gets no fallback.
        if (typeItem.getParam() instanceof BigDecimal) {
            typeItem.fixParam(Integer.toString(((BigDecimal) typeItem.getParam()).intValue()));
        }

        //场景
        ParamItem sceneItem = paramList.get(2);
        if (StringUtils.isBlank(sceneItem.toString())) {
            sceneItem.fixParam(ctx.getScenario());
        }

        //年
        ParamItem fyItem = paramList.get(3);
        String fyNum = fyItem.toString();
        // A blank year falls back to the context year.
        if (StringUtils.isBlank(fyNum)) {
            fyNum = ctx.getYear();
            fyItem.fixParam(fyNum);
        }

        //期间
        ParamItem periodItem = paramList.get(4);
        String periodNum = periodItem.toString();
        // A blank period falls back to the context period.
        if (StringUtils.isBlank(periodNum)) {
            periodNum = ctx.getPeriod();
            periodItem.fixParam(periodNum);
        }

        // The conversion runs whether or not defaults were used, and its returned pair replaces
        // both the year and period items.
        Pair<String, String> yearAndPeriod = InvestServiceHelper.cvtPeriodAndYear(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(),
                fyNum, periodNum);

        fyNum = yearAndPeriod.p1;
        periodNum = yearAndPeriod.p2;
        fyItem.fixParam(fyNum);
        periodItem.fixParam(periodNum);

        //持有单位
        ParamItem holderItem = paramList.get(5);
        String holderNum = holderItem.toString();
        // A blank holder takes the line's holder number directly. A given value is resolved by the
        // helper from the line's holder and investee numbers.
        if (StringUtils.isBlank(holderNum)) {
            holderNum = line.getHolder();
        } else {
            holderNum = InvestFormulaParseHelper.getEntityNumBySpecialSign(line.getHolder(), line.getInvest(), holderNum);
        }
        holderItem.fixParam(holderNum);

        //投资单位
        ParamItem investItem = paramList.get(6);
        String investNum = investItem.toString();
        // A blank investee takes the line's investee number. Otherwise it is resolved the same way
        // as the holder.
        if (StringUtils.isBlank(investNum)) {
            investNum = line.getInvest();
        } else {
            investNum = InvestFormulaParseHelper.getEntityNumBySpecialSign(line.getHolder(), line.getInvest(), investNum);

        }
        investItem.fixParam(investNum);

        // 参数拼接单位维度
        paramList.add(0, new ParamItem(BcmThreadCache.findNodeById(ctx.getCubeNumber(),"Entity",Long.valueOf(line.getUnitId())).getNumber()));
    }

    @Override
    public String getName() {
        return "DESP";
    }
}
