/*
 * Rewrites the parameters of an exchange rate formula into one "shortnum.member" item for each
 * parsed or scheme dimension. The existing items are parsed into a map. Missing dimensions get
 * defaults, the year and period are turned into actual ones, currency keywords are resolved
 * against the line's organization, and an "Entity" entity value becomes the organization's rate
 * schema number. The list is then cleared and rebuilt from that map.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.ModelRate;
import kd.fi.bcm.business.convert.query.RateSchema;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;

public class ExcRateFormulaHandler extends AbstractFormulaHandler {
	@Override
	public void dealBeforeCalFormula(ICalContext _ctx, IFormula f, CalcLine line) {
		ParamList params = f.getParamList();
		// Insertion order is kept, so the rebuilt list holds the parsed parameters first, in their
		// order, and the defaults after them in scheme dimension order.
		Map<String, String> paramMap = new LinkedHashMap<>(16);
		for (ParamItem item : params) {
			if (item != null) {
				String[] splitArr = VFormula.splitDimAndMemb(handelParam(item.getParam()));
				// Items that do not split into exactly two parts are dropped, because the list is
				// cleared and rebuilt. If a dimension appears twice, the later value wins.
				if (splitArr.length == 2) {
					paramMap.put(splitArr[0], handelParam(splitArr[1]));
				}
			}
		}

		params.clear();
		// 未填的维度补默认成员
		SchemeContext _sctx = AdjustFormulaParseHelper.getSctx(_ctx.getModelId());
		_sctx.getDimensions().forEach(dim -> {
			// computeIfAbsent fills only the dimensions the formula left out; values it gave
			// explicitly are kept.
			paramMap.computeIfAbsent(dim.getShortnum(),
					dimShortnum -> getCurEntryDimMemStr(_ctx, _sctx, line, dim.getShortnum()));
		});

		// The node for the line's organization is what dealCurrency resolves the currency keywords
		// against.
		IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(_ctx.getModelId()),
				"Entity", line.getOrgId());
		String fyNum = paramMap.get(DimTypesEnum.YEAR.getShortNumber());
		String periodNum = paramMap.get(DimTypesEnum.PERIOD.getShortNumber());
		String entityNum = paramMap.get(DimTypesEnum.ENTITY.getShortNumber());
		String processNum = paramMap.get(DimTypesEnum.PROCESS.getShortNumber());
		String currencyNum = paramMap.get(DimTypesEnum.CURRENCY.getShortNumber());
		// 将年、期间转换为实际年、期间
			Pair<String, String> yearAndPeriod = InvestServiceHelper.cvtPeriodAndYear(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getYearId(), _ctx.getPeriodId(), fyNum, periodNum);
			// p1 is the actual year and p2 the actual period; both are written back and also used
			// for the rate schema lookup below.
			fyNum = yearAndPeriod.p1;
			periodNum = yearAndPeriod.p2;
			paramMap.put(DimTypesEnum.YEAR.getShortNumber(), fyNum);
			paramMap.put(DimTypesEnum.PERIOD.getShortNumber(), periodNum);

		// A process left out defaults to "CURENTITYEC", so here it becomes the organization's
		// currency. The same keyword rules apply to the currency dimension.
		paramMap.put(DimTypesEnum.PROCESS.getShortNumber(), dealCurrency(processNum, orgNode));
		paramMap.put(DimTypesEnum.CURRENCY.getShortNumber(), dealCurrency(currencyNum, orgNode));

		// 实体取值为Entity时，取组织的汇率方案，无方案时用RatePreset
		if ("Entity".equals(entityNum)) {
			String modelNumber = MemberReader.findModelNumberById(_ctx.getModelId());
			IDNumberTreeNode fyMember = MemberReader.findFyMemberByNum(modelNumber, yearAndPeriod.p1);
			IDNumberTreeNode periodMember = MemberReader.findPeriodMemberByNum(modelNumber, yearAndPeriod.p2);
			ModelRate modelRate = ExchangeQueryHelper.getModeRate(new BaseData(_ctx.getModelId(), _ctx.getScenarioId(), fyMember.getId(), periodMember.getId()));

			// The rate schema is looked up by the context property orgUnitNumber, not by the
			// line's organization.
			RateSchema rateSchema = modelRate.getRateSchemaByOrgNum((String) _ctx.getProperty("orgUnitNumber"));
			// EMPTY_RATE_SCHEMA is compared by identity and maps to an empty number. An empty or
			// NotFoundTreeNode number then falls back to "RatePreset".
			String rateSchemaNumber = RateSchema.EMPTY_RATE_SCHEMA == rateSchema ? "" : rateSchema.getRateSchemaNumber();
			if (StringUtils.isEmpty(rateSchemaNumber) || IDNumberTreeNode.NotFoundTreeNode.getNumber().equals(rateSchemaNumber)) {
				rateSchemaNumber = "RatePreset";
			}
			paramMap.put(DimTypesEnum.ENTITY.getShortNumber(), rateSchemaNumber);
		}

		paramMap.forEach((dimShortNum, memNum) -> params.add(new ParamItem(dimShortNum+ '.'+memNum)));
	}

	// CURENTITYEC取组织币别，CURENTITYPC取父节点币别，否则为原值
	private String dealCurrency(String currencyNum, IDNumberTreeNode orgNode) {
		// contains is used, not equals, so any value holding the keyword is replaced in whole by
		// the organization's currency.
		if (currencyNum.contains("CURENTITYEC")) {
			return orgNode.getCurrency();
		} else if (currencyNum.contains("CURENTITYPC")) {
			// The parent must exist and have a non-empty currency; otherwise the error is logged
			// and a KDBizException stops the preprocessing.
			if (orgNode.getParent() != null && StringUtils.isNotEmpty(orgNode.getParent().getCurrency())) {
				return orgNode.getParent().getCurrency();
			} else {
				log.error(String.format("ExcRateFormula CURENTITYPC for orgNode [%s] parent Node currency is empty!", orgNode.getLongNumber()));
				throw new KDBizException(String.format("ExcRateFormula CURENTITYPC for orgNode [%s] parent Node currency is empty!", orgNode.getLongNumber()));
			}
		} else {
			return currencyNum;
		}
	}

	/**
	 * Returns the default member for a dimension the formula omitted: fixed keywords for most
	 * built-in types, and context values for year, period and scenario. A custom dimension known
	 * to the scheme gets its short number plus "None" (short number X gives "XNone"), and an
	 * unknown one gets "".
	 */
	private String getCurEntryDimMemStr(ICalContext ctx, SchemeContext _sctx, CalcLine line, String dimShortNum) {
		DimTypesEnum dimTypesEnum = DimTypesEnum.getDimTypesEnumByShowNumber(dimShortNum);
		if (dimTypesEnum == null) {
			Dimension dim = _sctx.getDimensionByShortNum(dimShortNum);
			if (dim != null) {
				return dim.getShortnum() + "None";
			}
			return "";
		}
		switch (dimTypesEnum) {
			case ENTITY:
				// "Entity" is a marker that later triggers the rate schema substitution in
				// dealBeforeCalFormula.
				return "Entity";
			case YEAR:
				return ctx.getYear();
			case PERIOD:
				return ctx.getPeriod();
			case PROCESS:
				// The keyword is resolved to the organization's currency by dealCurrency.
				return "CURENTITYEC";
			case CHANGETYPE:
				return "EndingBalance";
			case SCENARIO:
				return ctx.getScenario();
			case CURRENCY:
				return getDefaultCurrency(ctx,line);
			case DATASORT:
				return "Actual";
			case MYCOMPANY:
				return "MCNone";
			case AUDITTRIAL:
				return "ATNone";
			case INTERCOMPANY:
				return "ICNone";
			case MULTIGAAP:
				return "MGNone";
			default:
				Dimension dim = _sctx.getDimensionByShortNum(dimShortNum);
				if (dim != null) {
					return dim.getShortnum() + "None";
				}
		}
		return "";
	}

	@Override
	public String getName() {
		return "EXCRATE";
	}

	/**
	 * For a process that OrgRelaProcessMembPool treats as a relation process, the unit
	 * organization's currency is used. Otherwise the line's own organization is passed to
	 * TransMemberUtil with "DC", and the p2 part of the result is used. When the needed node is
	 * missing the result is "".
	 */
	private String getDefaultCurrency(ICalContext ctx, CalcLine line) {
		if (OrgRelaProcessMembPool.isRelaProcess(line.getTmp().getProcess())) {
			// 取单位组织的币别参与计算
			IDNumberTreeNode unitOrgTreeNode = line.getUnitOrgTreeNode();
			if (unitOrgTreeNode != null && unitOrgTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
				return unitOrgTreeNode.getCurrency();
			}
		} else {
			// 取line绑定的组织
			IDNumberTreeNode lineOrgNode = MemberReader.findEntityMemberById(ctx.getModelId(), LongUtil.toLong(line.getOrgId()));
			if (lineOrgNode != IDNumberTreeNode.NotFoundTreeNode) {
				return TransMemberUtil.getTransOrgAndCurbyOrgId(lineOrgNode,ctx.getModelId(),line.getTmp().getProcess(),"DC").p2;
			}
		}
		return "";
	}
}
