/*
 * Evaluates the newrptinfo report-info function: the second parameter names a report property,
 * such as the entity, currency, scenario, modifier or modify time. The value for that property is
 * read from the calculation context or looked up from members and records. The first parameter's
 * text is put in front of the value, which is then set on the formula. For modify time, setPeriod
 * stores the period's due month and day and the model's period settings in the context once.
 * getModifyTime then formats a date from them using the third parameter.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.excelformula.ExcelFormulaCalculate;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.formula.rptformula.RptDateFormula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.fel.common.StringUtils;

public class NewRptInfoCalculate extends ExcelFormulaCalculate {

	@Override
	protected void calculateFormula(IFormula f){
        // Exactly three parameters are required even for properties that ignore the third. On any
        // other count the formula gets an exception and no value.
        ParamList pl = f.getParamList();
		// 判断参数个数,报表信息函数必须有3个参数。
		if (pl.size() != 3) {
            f.setException(new InvalidParamException(String.format(ResManager.loadKDString("newrptinfo函数只能有3个参数，但当前设置了%1$s个。", "NewRptInfoCalculate_0", "fi-bcm-business", new Object[0]), pl.size())));
            return;
        }
		Object propName = pl.get(1).getParam();
		String result = "";
		// Quotes and surrounding spaces are stripped, so "\"modifytime\"" and modifytime select
		// the same case. An unknown property leaves result empty, so no value is set.
		switch (propName.toString().trim().replace("\"", "")) {
		case "entity.name": 
			result = getEntityName();
			break;
		case "modifytime": 
			result = getModifyTime(f, pl);												
			// A null result means getModifyTime has already set an exception on the formula, so
			// the value step is skipped.
			if (result == null)
				return;
			break;
		case "template.data": 
			result = covertNumberToName();
			 break;
		case "currency.number": 
			result = _ctx.getCurrency();
			break;
		case "currency.name": 
			result = MemberReader.findCurrencyMemberByNum(_ctx.getCubeNumber(), _ctx.getCurrency()).getName();
			break;
		case "entity.number": 
			result = _ctx.getOrg();
			break;
		case "modifyname": 
			// When the context carries a nonzero current report id, the modifier is read from that
			// exact report record. Otherwise it is searched for by year, period, scenario, entity,
			// template and currency.
			if (LongUtil.toLong(_ctx.getProperty("currentRptId")) != 0L){
	        	DynamicObject dyn = QueryServiceHelper.queryOne("bcm_reportentity", "id,modifier.name",new QFilter("id", "=", LongUtil.toLong(_ctx.getProperty("currentRptId"))).toArray());
	        	if (dyn != null){
	        		result = dyn.getString("modifier.name");
	        	}
			} else{
				result = getModifyName();
			}		
			break;
		case "scenario.name": 
			result = MemberReader.findScenaMemberByNum(_ctx.getCubeNumber(), _ctx.getScenario()).getName();
			break;
		case "scenario.number":
			result = _ctx.getScenario();
			break;
		}
		if (!StringUtils.isEmpty(result)){			
			// Example: with first parameter "Unit: " and result "Yuan", the value set is "Unit:
			// Yuan"; quotes inside the result are removed.
			result = pl.get(0).toString() + result.replace("\"", ""); 
			f.setValue(result);
		}
	}

	
	private String getModifyTime(IFormula f, ParamList pl){
		setPeriod();
		// These casts depend on setPeriod having filled the context just above.
		int expmonth = (int) _ctx.getProperty("expmonth");
		int expday = (int)_ctx.getProperty("expday");
		int beginperiod = (int)_ctx.getProperty("beginperiod");
		String beginyearofmonth = (String)_ctx.getProperty("beginyearofmonth");
		// The year comes from the context year with the FY prefix removed, e.g. FY2017 gives 2017.
		int year = Integer.parseInt(_ctx.getYear().replace("FY",""));// 得到起始年 eg:2017
		//偏置月时换算到期日的实际年份
		if((_ctx.getProperty("isPeriodOffset") instanceof Boolean) && ((Boolean) _ctx.getProperty("isPeriodOffset"))){
			year = PeriodUtils.getRealYear(year, expmonth, beginyearofmonth, beginperiod);
		}
		int lastDay = getLastday(year, expmonth, expday);
		// The due day is capped at the month's last day as returned by getLastday.
		expday = expday < lastDay ? expday : lastDay;
		if (expmonth == 0 && expday == 0){
            f.setException(new InvalidParamException(String.format(ResManager.loadKDString("上下文取到期间参数（%1$s）不合法", "NewRptInfoCalculate_1", "fi-bcm-business", new Object[0]), _ctx.getPeriod())));
			return null;
		}
		Object dateFormat = pl.get(2).getParam();
		// Tokens are replaced on a copy of the format text. Example: YYYY-MM-DD with year 2017,
		// month 3 and day 31 gives 2017-03-31.
		String result = dateFormat.toString();
		if (dateFormat.toString().contains("YYYY")){
			result = dateFormat.toString().replace("YYYY", String.valueOf(year));
		} else if (dateFormat.toString().contains("yyyy")){ 
			// 此处为财年年份
			result = dateFormat.toString().replace("yyyy", String.valueOf(year));
		}if (dateFormat.toString().contains("MM")){
			result = result.replace("MM", expmonth < 10?"0" + expmonth: Integer.toString(expmonth));
		}if (dateFormat.toString().contains("Q") && expmonth != 0){
			int periodNum = 0;
			// The quarter is counted from the model's begin period. Example: begin 4 and month 6
			// give ceil(3/3)=1, written as 01. Begin 4 and month 2 wrap past the year end:
			// ceil(11/3)=4, written as 04. A month above 12 always counts as quarter 4.
			if(expmonth >= beginperiod){//处理偏置月情况
				periodNum = expmonth > 12 ? 4 : (int)Math.ceil((expmonth - beginperiod + 1)/3.0);	
			}else{
				periodNum = expmonth > 12 ? 4 : (int)Math.ceil((13 - beginperiod + expmonth)/3.0);		
			}
			if(_ctx.getPeriod().contains("Q_Q")){//周期为季的情况取Q_Q后的季度序号
				periodNum = Integer.parseInt(_ctx.getPeriod().replace("Q_Q", "").trim());
			}
			result = result.replace("Q", periodNum < 10? "0" + periodNum : Integer.toString(periodNum));														
		}if (dateFormat.toString().contains("DD")){
			result = result.replace("DD", expday < 10? "0" + expday: Integer.toString(expday));										
		}
		return result;
	}

	/**
	 * 取得主体名称
	 */
	private String getEntityName(){
		// The scenario id is stored in the context on first lookup so later calls reuse it.
		Long scenarioId =0L;
		if (_ctx.getProperty("scenarioId") == null){
			scenarioId = MemberReader.findScenaMemberByNum(_ctx.getCubeNumber(), _ctx.getScenario()).getId();
			_ctx.setProperty("scenarioId", scenarioId);
		}else {
			scenarioId= (Long) _ctx.getProperty("scenarioId");
		}
		// The entity name is looked up by year, period and scenario, so the name in force for that
		// period is returned.
		Map<String, String> names = EntityVersioningUtil.getOrgNameByFYAndPeriod(_ctx.getCubeNumber(),
                new ArrayList<>(Collections.singletonList(_ctx.getOrg())), _ctx.getYear(), _ctx.getPeriod(), scenarioId);
		return names.get(_ctx.getOrg());
	}

	/**
	 * 把币种编码转换成名称
	 */
	private String covertNumberToName() {

        IDNumberTreeNode memberByNum = MemberReader.findCurrencyMemberByNum(_ctx.getCubeNumber(),
                _ctx.getCurrency());
        String curname = memberByNum.getName();

        // Only when the currency member's name equals the localized renminbi text is it shown as
        // the localized yuan unit. Any other name is returned unchanged.
        if (ResManager.loadKDString("人民币", "NewRptInfoCalculate_2", "fi-bcm-business", new Object[0]).equals(curname))
			curname = ResManager.loadKDString("元", "NewRptInfoCalculate_3", "fi-bcm-business", new Object[0]);
		return curname;
	}

	/**
	 * 得到某个月的最后一天
	 */
	private Integer getLastday(int year, int month, int day) {
		// Passes the month minus one to the shared date helper.
		return RptDateFormula.getLastDay(year, month - 1, day);
	}
	
	/**
	 * 将期间的到期月、到期日及模型的起始期间、偏置月设置放入上下文
	 */
	private void setPeriod(){
		//查询期间维度上下文中是否存放期间所在的到期日
		if (_ctx.getProperty("expmonth") == null || _ctx.getProperty("expday") == null) {
			QFilter modelFilter = new QFilter("model.number", "=", _ctx.getCubeNumber());
			QFilter numberFilter = new QFilter("number", "=", this._ctx.getPeriod());
			DynamicObject periodDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", "id, expday, expmonth", new QFilter[] {numberFilter, modelFilter });
			_ctx.setProperty("expmonth", periodDy.getInt("expmonth"));
			_ctx.setProperty("expday", periodDy.getInt("expday"));
			DynamicObject modelDy = PeriodUtils.getModelFilter(_ctx.getModelId());
			String beginyearofmonth = modelDy.getString("beginyearofmonth");
			int beginperiod = modelDy.getInt("beginperiod");
			_ctx.setProperty("beginyearofmonth", beginyearofmonth);
			_ctx.setProperty("beginperiod", beginperiod);
			//获取是否偏置月
			boolean offect = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isPeriodOffset");
			_ctx.setProperty("isPeriodOffset", offect);  
		}
	}

	
	/**
	 * 取单据表内填报人的方法。
	 * 
	 * @return 填报人
	 */
	private String getModifyName() {		
		QFilter qf = QFilter.of("fyear.number=? and period.number=? and scene.number=? and entity.number=? and template =? and currency.number =?",
                new Object[] { this._ctx.getYear(), this._ctx.getPeriod(), this._ctx.getScenario(), this._ctx.getOrg(),
                        this._ctx.getProperty("templateId"), this._ctx.getCurrency() });
        DynamicObject doc = BusinessDataServiceHelper.loadSingle("bcm_reportentity", "modifier.name", qf.toArray());
		// The name defaults to a single space. It falls back to the context's intrModifyName when
		// no report record matches.
		String name = " ";
		if (doc == null) {
			if (_ctx.getProperty("intrModifyName") != null)
				name = (String) _ctx.getProperty("intrModifyName");
		} else {
			name = doc.getString("modifier.name");
		}
		// A non-blank name is also stored in the context under modifier.
		if (!StringUtils.isBlank(name))
			_ctx.setProperty("modifier", name);
		return name;
	}	
	

}
