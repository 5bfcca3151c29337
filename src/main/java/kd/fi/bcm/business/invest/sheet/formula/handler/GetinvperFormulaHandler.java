/*
 * Prepares GETINVPER formulas, which read a share ratio over a period, for calculation.
 * dealFormula keeps a function only when it has exactly seven parameters and otherwise returns a
 * localized error-string expression. dealBeforeCalFormula changes the parameter items in place. It
 * fills a blank change type at index 1 and resolves the holder at 3 and the investee at 4 from the
 * current line. It also turns the date keywords at 5 and 6 into concrete date strings using the
 * context's model, year and period.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.Date;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvChangeType;
import kd.fi.bcm.common.enums.invest.InvDateType;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * <p>期间股比取数处理</p>
 */
public class GetinvperFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        // 参数个数必须为7
        List<Object> params = ((FunctionExpr) expr).getParameters();
        // A null parameter list, or any count other than seven, gives the error text instead of
        // the expression.
        if (params != null && params.size() == 7) {
            return expr;
        }
        return new StringExpr(ResManager.loadKDString( "参数格式不满足要求", "EspFormulaHandler_0", "fi-bcm-business"));
    }

    @Override
    public void dealBeforeCalFormula(ICalContext ctx, IFormula f, InvCalcLine line) {
        ParamList paramList = f.getParamList();
        // Lists of seven or more items are processed, since index 6 is the highest read; shorter
        // lists are skipped.
        if(paramList != null && paramList.size() > 6){
            ParamItem changeTypeItem = paramList.get(1);
            // A blank change type takes the line's relation type only when the line's catalog is
            // the change-type catalog; otherwise it takes InvChangeType.None.
            if(StringUtils.isBlank(changeTypeItem.toString())){
                String catalog = line.getCatalog();
                if (InvRelationTypeConstant.CatalogEnum.change_type.getCode().equals(catalog)) {
                    changeTypeItem.fixParam(line.getRelationType());
                } else {
                    changeTypeItem.fixParam(InvChangeType.None.name());
                }
            }

            ParamItem holderItem = paramList.get(3);
            String holderItemStr = holderItem.toString();
            // A blank holder becomes the line's holder. Otherwise special signs are resolved
            // against the line's holder and investee.
            if(StringUtils.isBlank(holderItemStr)){
                holderItem.fixParam(line.getHolder());
            }else{
                holderItem.fixParam(InvestFormulaParseHelper.getEntityNumBySpecialSign(line.getHolder(), line.getInvest(), holderItemStr));
            }

            ParamItem investItem = paramList.get(4);
            String investItemStr = investItem.toString();
            // The investee is handled the same way, defaulting to the line's investee.
            if(StringUtils.isBlank(investItemStr)){
                investItem.fixParam(line.getInvest());
            }else{
                investItem.fixParam(InvestFormulaParseHelper.getEntityNumBySpecialSign(line.getHolder(), line.getInvest(), investItemStr));
            }
            // Dates are cached per model, year and period. The model record, under ThreadCache key
            // "model", is used only for BeginYear.
            Date[] startAndEndDate = (Date[])BcmThreadCache.get("StartAndEndDate",ctx.getModelId(),ctx.getYearId(),ctx.getPeriodId(),() -> {
                return PeriodUtils.calcStartAndEndDate(ctx.getModelId(), ctx.getYearId(), ctx.getPeriodId());
            });
            DynamicObject model = (DynamicObject) ThreadCache.get("model", () -> {
                return BusinessDataServiceHelper.loadSingle(ctx.getModelId(), "bcm_model");
            });
            ParamItem startDateItem = paramList.get(5);
            String begin = startDateItem.toString();
            // PeriodBegin becomes the formatted start date when dates exist, None becomes empty,
            // and other text is kept.
            if (InvDateType.PeriodBegin.name().equalsIgnoreCase(begin)) {
                if(startAndEndDate != null){
                    begin = PeriodUtils.formatDate(startAndEndDate[0]);
                }
            }else if(InvDateType.BeginYear.name().equalsIgnoreCase(begin)){
                int beginPeriod = model.getInt("beginperiod");
                String year = ctx.getYear().replace("FY","");
                // The month is zero-padded to two digits. FY2024 with beginperiod 1 gives
                // 2024-01-01.
                String month = beginPeriod < 10 ? "0" + beginPeriod : String.valueOf(beginPeriod);
                begin = year.concat("-").concat(month).concat("-01");
            }else if(InvDateType.None.name().equalsIgnoreCase(begin)){
                begin = "";
            }
            startDateItem.fixParam(begin);

            ParamItem endDateItem = paramList.get(6);
            String end = endDateItem.toString();
            // Only PeriodEnd and None are translated for the end date; any other value is kept as
            // written.
            if (InvDateType.PeriodEnd.name().equalsIgnoreCase(end)) {
                if(startAndEndDate != null){
                    end = PeriodUtils.formatDate(startAndEndDate[1]);
                }
            }else if(InvDateType.None.name().equalsIgnoreCase(end)){
                end = "";
            }
            endDateItem.fixParam(end);
        }
    }

    @Override
    public String getName() {
        return "GETINVPER";
    }
}
