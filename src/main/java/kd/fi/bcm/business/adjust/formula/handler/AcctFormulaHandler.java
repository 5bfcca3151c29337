/*
 * Fills blank arguments of an account formula from the calculation context before it is evaluated.
 * The entity comes from the line's organization, the book type from a default read through
 * ThreadCache, and the year and period from the context's members. Nothing is changed when the
 * formula has fewer than seven parameters, and getName ties the handler to the ACCT account type
 * name.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import kd.bos.cache.ThreadCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.enums.AcctTypeEnum;

public class AcctFormulaHandler extends AbstractFormulaHandler {


	@Override
	public void dealBeforeCalFormula(ICalContext _ctx, IFormula f,CalcLine line) {
		// The list is changed in place with set, so the formula itself sees the filled values.
		ParamList params = f.getParamList();
		// 参数不少于7个时，为空的第0、1、4、5个参数补上下文默认值
		if(params.size()>=7){
			// The cube number serves as the model number for every member lookup below.
			String modelNum = _ctx.getCubeNumber();
			if (StringUtils.isBlank(params.get(0).toString())) {
				params.set(0, new ParamItem(BcmThreadCache.findNodeById(modelNum, "Entity", line.getOrgId()).getNumber()));
			}
			if (StringUtils.isBlank(params.get(1).toString())) {
				// The default book type is fetched through ThreadCache under the key
				// BookTypeDefaultValue, with FormulaAnalyze::setBookTypeDefaultValue as its
				// supplier.
				params.set(1, new ParamItem(ThreadCache.get("BookTypeDefaultValue", FormulaAnalyze::setBookTypeDefaultValue)));
			}
			String item4 = params.get(4).toString();
			// For indexes 4 and 5 a value of "0" counts as unset, just like a blank value; indexes
			// 0 and 1 are replaced only when blank.
			if (StringUtils.isBlank(item4) || "0".equals(item4)) {
				params.set(4, new ParamItem(FormulaAnalyze.setFYOrPeriodDefaultValue(BcmThreadCache.findNodeById(modelNum, "Year", _ctx.getYearId()).getNumber())));
			}
			String item5 = params.get(5).toString();
			if (StringUtils.isBlank(item5) || "0".equals(item5)) {
				params.set(5, new ParamItem(FormulaAnalyze.setFYOrPeriodDefaultValue(BcmThreadCache.findNodeById(modelNum, "Period", _ctx.getPeriodId()).getNumber())));
			}
		}
	}

	@Override
	public String getName() {
		return AcctTypeEnum.ACCT.name;
	}

}
