/*
 * Static helpers that carry out the built-in functions of business-rule scripts: reading, saving
 * and deleting equity ratios, listing investment records and ownership paths, reporting template
 * compile status and merge flow status, renumbering extended-data rows, and running currency
 * translation, reclassification and journal-entry formulas against the cube. Every public method
 * receives the script's IOutline, whose computing context supplies the current scenario, year,
 * period, entity, currency and process, and script arguments that omit a dimension fall back to
 * these members. Arguments arrive as loosely typed objects and are checked before any query, with
 * bad input raised as BizRuleException carrying a localized message. Shared state is limited to
 * the lookup tables filled once in the static block, while getDelOwnership, getOwnershipMap and
 * FTrans reuse query results through thread, common and global caches.
 */
package kd.fi.bcm.business.bizrule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.AbstractLambdaExpressionItem;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.fi.bcm.business.adjust.model.bizrule.AdjustBeanResultSet;
import kd.fi.bcm.business.allinone.model.MergeControlStatus;
import kd.fi.bcm.business.allinone.service.thread.define.BCMThreadPoolDefEnum;
import kd.fi.bcm.business.bizrule.convert.ConvertTypeUtil;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.check.bizrule.CheckRecordInfo;
import kd.fi.bcm.business.check.helper.CheckLinkQueryHelper;
import kd.fi.bcm.business.check.helper.CheckRecordBizRuleHelper;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.ModelRate;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.query.RateSchema;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.helper.InvShareCaseSetHelper;
import kd.fi.bcm.business.invest.invratio.InvRelationScaleHelper;
import kd.fi.bcm.business.invest.invratio.model.InvRelationScaleInfo;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.shareholder.model.HoldingCalcContext;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeEntityService;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.ChangeEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.ConvertFormulaEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleReportStatusEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.LambdaParser;
import kd.fi.bcm.computing.ScopeInfo;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.adjust.JLScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.member.ScriptCell;
import kd.fi.bcm.computing.member.ScriptCellSet;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 脚本内建函数的执行帮助类
 */
public class ScriptBuiltinInvokeHelper {
	/**
	 * Wildcard accepted for either side of an investor_investee pair by checkParameter,
	 * getOwnership and getInvestInfo, where the match is case-sensitive; delOwnership instead
	 * compares its own all marker in any case.
	 */
	public static final String ALL = "All";
	
	/**
	 * Only static methods; no instances are created.
	 */
	private ScriptBuiltinInvokeHelper() {

	}
	/**
	 * Script ownership codes mapped to InvRelaTypeEnum type values, filled by the static block. A
	 * code found here is a static ownership type; setOwnership and getDelOwnership treat any other
	 * code as a dynamic ratio (change type) number, and getInvRelations uses the mapped value to
	 * filter bcm_invrelation.invrelatype.
	 */
	public static final Map<String, String> OWNER_TYPE_MAP = new HashMap<>(8);
	/**
	 * Static ownership codes accepted by scripts; createJsonArray adds the EQMethod and INVPL
	 * fields only for D.
	 */
	public static final String OWNER_TYPE_D = "D";
	public static final String OWNER_TYPE_A = "A";
	public static final String OWNER_TYPE_M = "M";
	public static final String OWNER_TYPE_SLU = "SLU";
	public static final String OWNER_TYPE_DLU = "DLU";
	public static final String OWNER_TYPE_UD1 = "UD1";
	public static final String OWNER_TYPE_UD2 = "UD2";
	public static final String OWNER_TYPE_UD3 = "UD3";
	public static final String OWNER_TYPE_UD4 = "UD4";
	public static final String OWNER_TYPE_UD5 = "UD5";
	public static final String OWNER_TYPE_UD6 = "UD6";
	public static final String OWNER_TYPE_UD7 = "UD7";
	public static final String OWNER_TYPE_UD8 = "UD8";
	public static final String OWNER_TYPE_UD9 = "UD9";
	public static final String OWNER_TYPE_UD10 = "UD10";
	public static final String OWNER_TYPE_UD11 = "UD11";
	public static final String OWNER_TYPE_UD12 = "UD12";
	public static final String OWNER_TYPE_UD13 = "UD13";
	public static final String OWNER_TYPE_UD14 = "UD14";
	public static final String OWNER_TYPE_UD15 = "UD15";
	public static final String OWNER_TYPE_UD16 = "UD16";
	public static final String OWNER_TYPE_UD17 = "UD17";
	public static final String OWNER_TYPE_UD18 = "UD18";
	public static final String OWNER_TYPE_UD19 = "UD19";
	public static final String OWNER_TYPE_UD20 = "UD20";
	/**
	 * These four strings equal the confirmed-ratio keys that createJsonArray writes: FinPOWN for
	 * static rows, and FinBegPOWN, FinEndPOWN and FinMovPOWN for dynamic rows.
	 */
	public static final String STATIC_STATE_FIELD = "FinPOWN";
	public static final String DYNAMIC_STATE_FIELD_BOP = "FinBegPOWN";
	public static final String DYNAMIC_STATE_FIELD_ENDING_BALANCE = "FinEndPOWN";
	public static final String DYNAMIC_STATE_FIELD_CHANGE = "FinMovPOWN";
	/**
	 * Function name substituted into the getConFlowStatus error messages.
	 */
	public static final String GET_CONFLOWSTATUS = "getConFlowStatus";
	/**
	 * Dimensions allowed in the getOwnership scope string; getInvRelations also requires scenario,
	 * year and period to carry at most one member, while entity may carry several.
	 */
	public static final List<String> OWNER_SHIP_DIM_LIST = Arrays.asList(DimTypesEnum.ENTITY.getNumber(),
			DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.SCENARIO.getNumber());

	/**
	 * Dimensions getDelOwnership accepts in its dimension string; the set matches
	 * OWNER_SHIP_DIM_LIST in another order.
	 */
	public static final List<String> DEL_SHIP_DIM_LIST = Arrays.asList(DimTypesEnum.YEAR.getNumber(), 
			DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.SCENARIO.getNumber(),DimTypesEnum.ENTITY.getNumber());
	/**
	 * Dimensions sortXDMRows accepts, which adds currency to the ownership set.
	 */
	public static final List<String> SORT_SHIP_DIM_LIST = Arrays.asList(DimTypesEnum.ENTITY.getNumber(),
			DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.SCENARIO.getNumber(),
			DimTypesEnum.CURRENCY.getNumber());

	/**
	 * Dimensions accepted by the report status and flow status functions; getConFlowStatus walks
	 * this list in order to fill every missing member from context.
	 */
	public static final List<String> RPT_STAT_DIM_LIST = Arrays.asList(DimTypesEnum.ENTITY.getNumber(),DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.SCENARIO.getNumber(),  DimTypesEnum.CURRENCY.getNumber());
	/**
	 * Separator for multiple report codes in the input and for the joined result of getRptStats;
	 * codes are split without trimming.
	 */
	public static final String SPLIT = ",";
	/**
	 * Upper bound on the cells FReclass may load; a larger cell set throws
	 * IllegalArgumentException before any cell is processed.
	 */
	public static final int cellSet_max_count = 1000000;

	static {
		// Code-to-type pairs for the five built-in relation kinds and the twenty custom ones,
		// twenty-five entries in all.
		OWNER_TYPE_MAP.put(OWNER_TYPE_D, InvRelaTypeEnum.DirectRelaType.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_A, InvRelaTypeEnum.INDirectRelaType.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_M, InvRelaTypeEnum.MultiRelaType.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_SLU, InvRelaTypeEnum.SameLevelRelaType.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_DLU, InvRelaTypeEnum.MinRelaType.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_UD1, InvRelaTypeEnum.CustomRelaType1.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_UD2, InvRelaTypeEnum.CustomRelaType2.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_UD3, InvRelaTypeEnum.CustomRelaType3.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_UD4, InvRelaTypeEnum.CustomRelaType4.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_UD5, InvRelaTypeEnum.CustomRelaType5.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_UD6, InvRelaTypeEnum.CustomRelaType6.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_UD7, InvRelaTypeEnum.CustomRelaType7.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_UD8, InvRelaTypeEnum.CustomRelaType8.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_UD9, InvRelaTypeEnum.CustomRelaType9.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_UD10, InvRelaTypeEnum.CustomRelaType10.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_UD11, InvRelaTypeEnum.CustomRelaType11.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_UD12, InvRelaTypeEnum.CustomRelaType12.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_UD13, InvRelaTypeEnum.CustomRelaType13.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_UD14, InvRelaTypeEnum.CustomRelaType14.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_UD15, InvRelaTypeEnum.CustomRelaType15.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_UD16, InvRelaTypeEnum.CustomRelaType16.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_UD17, InvRelaTypeEnum.CustomRelaType17.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_UD18, InvRelaTypeEnum.CustomRelaType18.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_UD19, InvRelaTypeEnum.CustomRelaType19.getType());
		OWNER_TYPE_MAP.put(OWNER_TYPE_UD20, InvRelaTypeEnum.CustomRelaType20.getType());
	}

	/**
	 * Returns the ownership ratios for the context as a JSON array. customParams[0] is the
	 * ownership code, [1] an optional dimension scope (string or ScopeInfo), [2] an optional
	 * investor_investee pair and [3] an optional true/false flag selecting dynamic ratios. Rows
	 * come from getInvRelations and are shaped by createJsonArray. When a pair is given, rows are
	 * first filtered by shareholder and investee number, with All as a wildcard on either side. An
	 * empty result is an empty array.
	 */
	public static JSONArray getOwnership(IOutline outline, Object[] customParams) {
		boolean isDynamic = false;
		// Only the literal strings true and false are accepted; null or empty keeps static mode,
		// and the flag is read only when four or more arguments are passed.
		if(customParams.length > 3 && customParams[3] != null && StringUtils.isNotEmpty(customParams[3].toString())) {
			if(!"false".equals(customParams[3].toString()) && !"true".equals(customParams[3].toString())) {
				throw new BizRuleException(ResManager.loadKDString("请在第四个参数中填入布尔类型。", "ScriptBuiltinInvokeHelper_0", "fi-bcm-business", new Object[0]));
			}
			isDynamic = Boolean.parseBoolean(customParams[3].toString());
		}
		Object ownType = customParams[0];
		// In static mode the code must be a string key of OWNER_TYPE_MAP; in dynamic mode any
		// string passes here and is checked against the model's change types inside
		// getInvRelations.
		if (!(ownType instanceof String) || !(isDynamic || OWNER_TYPE_MAP.containsKey(ownType.toString()))) {
			throw new BizRuleException(
					ResManager.loadKDString("getOwnership函数必须指定股权数据类型参数，且只能是“D”（获取直接持股）、“A”（等效持股加法）、“M”（等效持股乘法）、“SLU”（本级联合持股）、“DLU”（跨级联合持股）、“UD1~UD20”（自定义股权1~20）、或动态股比类型编码。", "ScriptBuiltinInvokeHelper_1","fi-bcm-business", new Object[0]));

		}
		Pair<String, String> investAndInvestedPair;
		DynamicObjectCollection invRelations;
		//获取参数投资方和被投资方
		if (customParams.length == 1) {
			// With one argument the scope comes entirely from the computing context and the pair
			// stays empty, so no filtering happens later.
			investAndInvestedPair = Pair.onePair("","");
			//直接通过维度上下文获取股比数据
			invRelations = getInvRelations(ownType.toString(), null, outline, false);
		} else if (customParams.length == 2) {
			// With two arguments the second is the dimension scope; the dynamic flag cannot be set
			// with fewer than four arguments, so false is passed.
			investAndInvestedPair = Pair.onePair("","");
			//通过维度上下文获取股比数据
			invRelations = getInvRelations(ownType.toString(), customParams[1], outline, false);
		}else {
			//校验并获取投资公司编码和被投资公司编码
			investAndInvestedPair = checkParameter(customParams[2] == null ? "" : customParams[2].toString(), outline,
					"getOwnership");
			//通过维度上下文获取股比数据
			invRelations = getInvRelations(ownType.toString(), customParams[1], outline, isDynamic);
		}
		//没有指定投资方和被投资方
		if (customParams.length == 1 || customParams.length == 2 || customParams[2] == null
				|| StringUtils.isEmpty(customParams[2].toString())) {
			// No pair (fewer than three arguments, or a null or empty third one) returns every
			// relation found for the scope.
			return createJsonArray(ownType.toString(), invRelations, isDynamic);
		} else {
			// Each side of the validated pair is a member number or All; for example All_E02 keeps
			// every shareholder of investee E02, and C01_All keeps every company C01 invests in.
			String filterInvestOrg = investAndInvestedPair.p1;
			String filterInvestedOrg = investAndInvestedPair.p2;
			//过滤投资方和被投资方
			DynamicObjectCollection filterInvestAndInvestedOrg = invRelations.stream().filter(invrelation -> {
				// Static and dynamic rows both select shareholder.number and
				// investeecompany.number, so the same filter serves either mode.
				String investOrg = invrelation.getString("shareholder.number");
				String investedOrg = invrelation.getString("investeecompany.number");
				return ("All".equals(filterInvestOrg) || filterInvestOrg.equals(investOrg))
						&& ("All".equals(filterInvestedOrg) || filterInvestedOrg.equals(investedOrg));
			}).collect(Collectors.toCollection(DynamicObjectCollection::new));
			return createJsonArray(ownType.toString(), filterInvestAndInvestedOrg, isDynamic);
		}
	}

	/**
	 * Wraps the journal query into an AdjustBeanResultSet returned to the script; isBatchQuery
	 * counts as true only when it is the Boolean true, so a string such as "true" gives false.
	 */
	public static ScriptObject queryJournal(IOutline outline, JLScopeInfo queryParam, Object isBatchQuery) 	{
		boolean isBatchQueryR = isBatchQuery instanceof Boolean && (boolean) isBatchQuery;
		return new AdjustBeanResultSet(outline, queryParam,isBatchQueryR);
	}

    /**
     * Saves ownership ratios for the current model, scenario, year, period and entity. Two call
     * shapes are accepted: when params[1] is a plain value, the params are scale, ownership code,
     * investor pair and optional pown, forming one relation; when params[1] is a map or array,
     * params[0] is the code and every map, passed directly or inside an array, is one relation.
     * The builtin arg calcTypeWay decides whether static or dynamic codes are saved in this run,
     * and calcType is passed on to InvRelationScaleHelper.batchSaveScale.
     */
    public static void setOwnership(IOutline outline, Object[] params) {
		String ownType = "";
		// A HashSet of maps, so relations with equal keys and values are saved once.
		Set<Map<String, Object>> invRelations = new HashSet<>(16);
        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        // Ids for scenario, year and period and the entity number come from the scope items of the
        // current computing context.
        Long scenarioId = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1;
        Long yearId = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1;
        Long periodId = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1;
        String entity = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2;
        // Run options supplied by the caller of the rule; when calcTypeWay is null, no relation is
        // skipped.
        Object calcType = outline.getBuiltin().getArgs().get("calcType");
        Object calcTypeWay = outline.getBuiltin().getArgs().get("calcTypeWay");

        // Selects the call shape: a map or array as the second argument means the first holds the
        // ownership code.
        if (!(params[1] instanceof Map) && !(params[1].getClass().isArray())) {
			ownType = String.valueOf(params[1]);
			// A code absent from OWNER_TYPE_MAP is handled as a dynamic ratio type.
			boolean isDynamic=!OWNER_TYPE_MAP.containsKey(ownType);
			//根据本次持股方式判断是否要做
			if (calcTypeWay != null && ((isDynamic && "0".equals(calcTypeWay.toString())) ||
					(!isDynamic && "1".equals(calcTypeWay.toString())))) {
				// calcTypeWay 0 skips dynamic codes and 1 skips static codes; on a mismatch in
				// this shape nothing is saved and batchSaveScale is not called.
				return;
			}
			// Keys invest, pown and scale form the relation map consumed by batchSaveScale; pown
			// is null unless exactly four arguments were passed.
			Map<String, Object> invRelation = new HashMap<>(3);
			invRelation.put("invest", params[2]);
			invRelation.put("pown", params.length == 4 ? params[3] : null);
			invRelation.put("scale", params[0]);
			invRelations.add(invRelation);
		} else {
			// params[0], the code string, is neither a map nor an array and so is passed over by
			// the loop below.
			ownType = String.valueOf(params[0]);
			for (Object p : params) {
				if (p instanceof Map) {
				    // The decision depends only on ownType, so within one call either every map is
				    // kept or every map is skipped.
				    boolean isDynamic=!OWNER_TYPE_MAP.containsKey(ownType);
					//根据本次持股方式判断是否要做
					if (calcTypeWay != null && ((isDynamic && "0".equals(calcTypeWay.toString())) ||
							(!isDynamic && "1".equals(calcTypeWay.toString())))) {
						continue;
					}
					invRelations.add((Map<String, Object>) p);
				}
				else if (p.getClass().isArray()) {
					// java.lang.reflect.Array reads any array type; elements that are not maps are
					// ignored.
					int length = Array.getLength(p);
					for(int i=0;i<length;i++) {
					    Object childP = Array.get(p, i);
						if (childP instanceof Map) {
						    boolean isDynamic=!OWNER_TYPE_MAP.containsKey(ownType);
							//根据本次持股方式判断是否要做
							if (calcTypeWay != null && ((isDynamic && "0".equals(calcTypeWay.toString())) ||
									(!isDynamic && "1".equals(calcTypeWay.toString())))) {
								continue;
							}
							invRelations.add((Map<String, Object>) childP);
						}
					}
				}
			}
		}
		// In the map-or-array shape this call runs even when every relation was skipped, passing
		// an empty set.
		InvRelationScaleHelper.batchSaveScale(modelId, scenarioId, yearId, periodId,ownType, entity, invRelations,calcType);
    }

	/**
	 * Deletes stored ratios of one type for the context scenario, year, period and entity.
	 * params[0] is the type code, params[1] an optional investor_investee pair defaulting to
	 * all_all, and params[2] an optional true/false flag for dynamic types. Static codes are
	 * checked against InvRelationTypeConstant, dynamic codes against bcm_invrelatype rows of the
	 * model in the change-type category. The request is then packed into an InvRelationScaleInfo
	 * for InvRelationScaleHelper.deleteScale.
	 */
	public static void delOwnership(IOutline outline, Object[] params) {
		boolean isDynamic = false;
		// The flag is read only with exactly three arguments and accepts true or false in any
		// case; anything else throws.
		if(params.length == 3 && params[2] != null) {
			if(!params[2].toString().equalsIgnoreCase("true") && !params[2].toString().equalsIgnoreCase("false")) {
				throw new BizRuleException(ResManager.loadKDString("第3个参数请填入布尔类型。", "ScriptBuiltinInvokeHelper_12", "fi-bcm-business", new Object[0]));
			}
			isDynamic = Boolean.parseBoolean(params[2].toString());
		}
		Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();
		Object type = params[0];
		// Static codes must be keys of the code-to-enum map; dynamic codes skip this test and are
		// checked by the query that follows.
		if (!isDynamic && !code2InvRelaTypeEnum.containsKey(type)) {
			throw new BizRuleException(ResManager.loadKDString("delOwnership函数未指定正确的股比类型编码，请前往合并所有权设置页面查看。", "ScriptBuiltinInvokeHelper_13", "fi-bcm-business", new Object[0]));
		}
		if (isDynamic) {
			Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
			QFilter qFilter = new QFilter("model", "=", modelId);
			qFilter.and("number", "=", type);
			qFilter.and("categorized", "=",  InvRelationTypeConstant.CatalogEnum.change_type.getCode());
			// A dynamic code must exist in bcm_invrelatype for this model with the change-type
			// category, otherwise the same invalid-code error is raised.
			if (!QueryServiceHelper.exists("bcm_invrelatype",new QFilter[]{qFilter})) {
				throw new BizRuleException(ResManager.loadKDString("delOwnership函数未指定正确的股比类型编码，请前往合并所有权设置页面查看。", "ScriptBuiltinInvokeHelper_13", "fi-bcm-business", new Object[0]));
			}
		}
		// Without a pair, all_all widens the delete to every shareholder and investee.
		Object invest = params.length == 1 ? "all_all" : params[1];
		// Throws unless the pair splits on _ into exactly two parts and each part other than all
		// names a leaf member.
		checkInvestAndInvested(outline, invest, "delOwnership");
		InvRelationScaleInfo invRelationScaleInfo = new InvRelationScaleInfo();
		invRelationScaleInfo.setModel(MemberReader.findModelIdByNum(outline.getModelNum()));
		invRelationScaleInfo.setScenario(outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1);
		invRelationScaleInfo.setYear(outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1);
		invRelationScaleInfo.setPeriod(outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1);
		invRelationScaleInfo.setRelationType(type.toString());
		// Categorized 1 marks dynamic ratios and 0 static ones.
		invRelationScaleInfo.setCategorized(isDynamic ? "1" : "0");
		invRelationScaleInfo.setOrgUnit(outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2);
		// A side equal to all in any case leaves that field unset on the info object; for example
		// C01_all sets only the shareholder, to C01.
		String shareHolder = invest.toString().split("_")[0];
		if (!shareHolder.equalsIgnoreCase("all")) {
			invRelationScaleInfo.setShareholder(shareHolder);
		}
		String investCompany = invest.toString().split("_")[1];
		if (!investCompany.equalsIgnoreCase("all")) {
			invRelationScaleInfo.setInvestCompany(investCompany);
		}
		InvRelationScaleHelper.deleteScale(invRelationScaleInfo);
	}

	/**
	 * Validates an investor_investee pair: it must contain _ and split into exactly two parts, so
	 * C01_E02 passes while C01_E02_X or C01_ fails on format, because split drops the trailing
	 * empty part. Member checks run only when method is delOwnership: the investor must be a leaf
	 * of the intercompany dimension and the investee a leaf entity, and a side equal to all in any
	 * case is not looked up.
	 */
	private static void checkInvestAndInvested(IOutline outline, Object invest, String method) {
		if (invest != null && invest.toString().contains("_") && invest.toString().split("_").length == 2) {
			String[] splits = invest.toString().split("_");
			// 校验投资公司
			if ("delOwnership".equals(method)) {
				if (!"all".equalsIgnoreCase(splits[0])) {
					IDNumberTreeNode investOrg = MemberReader.findMemberByNumber(outline.getModelNum(),DimEntityNumEnum.INTERCOMPANY.getNumber(), splits[0]);
					if (investOrg == IDNumberTreeNode.NotFoundTreeNode || !investOrg.isLeaf()) {
						throw new BizRuleException(ResManager.loadKDString("无效的投资单位编码或被投资单位编码。", "ScriptBuiltinInvokeHelper_10", "fi-bcm-business", new Object[0]));
					}
				}
			}
			// 校验被投资公司
			if ("delOwnership".equals(method)) {
				if (!"all".equalsIgnoreCase(splits[1])) {
					IDNumberTreeNode investedOrg = MemberReader.findEntityMemberByNum(outline.getModelNum(),splits[1]);
					if (investedOrg == IDNumberTreeNode.NotFoundTreeNode || !investedOrg.isLeaf()) {
						throw new BizRuleException(ResManager.loadKDString("无效的投资单位编码或被投资单位编码。", "ScriptBuiltinInvokeHelper_10", "fi-bcm-business", new Object[0]));
					}
				}
			}

		} else {
			// The format error names the calling function through %s.
			throw new BizRuleException(String.format(ResManager.loadKDString("函数未指定正确的股比类型编码，%s函数指定的投资对参数格式必须是”投资公司编码_被投资公司编码”。",
					"ScriptBuiltinInvokeHelper_14", "fi-bcm-business", new Object[0]), method));

		}
	}

	/**
	 * Parses an optional investor_investee pair for getOwnership and getInvestInfo. Empty input
	 * gives a pair of empty strings, which callers treat as no filter. The split is limited to two
	 * parts, so A_B_C gives investor A and investee B_C. Each side must be All (exact case) or
	 * resolve to a member, the investor in the intercompany dimension and the investee in the
	 * entity dimension; unlike checkInvestAndInvested, non-leaf members pass. Any failure throws
	 * with the method name and the raw text.
	 */
	private static Pair<String, String> checkParameter(String investAndInvestedPair, IOutline outline, String methodName) {
		if (StringUtils.isEmpty(investAndInvestedPair)) {
			return Pair.onePair("", "");
		} else {
			//按照_切分,结果长度为2
			String[] pair = investAndInvestedPair.split("_", 2);
			boolean valid = pair.length == 2 && isValidInternalCompany(outline, pair[0]) && isValidOrg(outline, pair[1]);
			if (!valid) {
				throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptfunctionParameterError"), methodName, investAndInvestedPair);
			}
			return Pair.onePair(pair[0], pair[1]);
		}
	}

	/**
	 * True for All or any intercompany member number known to the model.
	 */
	private static boolean isValidInternalCompany(IOutline outline, String org) {
		return ALL.equals(org) || MemberReader.findMemberByNumber(outline.getModelNum(), DimEntityNumEnum.INTERCOMPANY.getNumber(),org) != IDNumberTreeNode.NotFoundTreeNode;
	}

	/**
	 * True for All or any entity member number known to the model.
	 */
	private static boolean isValidOrg(IOutline outline, String org) {
		return ALL.equals(org) || MemberReader.findEntityMemberByNum(outline.getModelNum(), org) != IDNumberTreeNode.NotFoundTreeNode;
	}

	/**
	 * Turns relation rows into JSON objects, one per row in row order. Ratios are stored as
	 * percentages and divided by 100 with trailing zeros stripped, so 51.00 becomes 0.51 and 100
	 * becomes 1; a division by 100 always ends in a finite decimal, so divide without a scale
	 * cannot fail on a non-terminating result. Static rows give Entity, Invest, Invested,
	 * CalcPOWN, FinPOWN and PMIN, plus EQMethod and INVPL for code D; dynamic rows take Entity
	 * from merge.number and add begin, end and movement ratios, raw and confirmed.
	 */
	private static JSONArray createJsonArray(String ownType, DynamicObjectCollection invrelations, boolean isDynamic) {
		JSONArray array = new JSONArray();
		//生成jsonarray
		if (CollectionUtils.isEmpty(invrelations)) {
			// Null or empty input gives an empty array, never null.
			return array;
		}
		BigDecimal divide = new BigDecimal("100");
		if (!isDynamic) {
			invrelations.forEach(e -> {
				JSONObject jsonOb = new JSONObject();
				jsonOb.put("Entity", e.get("orgunit.number"));
				jsonOb.put("Invest", e.get("shareholder.number"));
				jsonOb.put("Invested", e.get("investeecompany.number"));
				//股比单位是百分比，除以100，去除末尾0
				jsonOb.put("CalcPOWN", e.getBigDecimal("equvscale").divide(divide).stripTrailingZeros());
				jsonOb.put("FinPOWN", e.getBigDecimal("confirmscale").divide(divide).stripTrailingZeros());
				jsonOb.put("PMIN", e.getBigDecimal("minconfirmscale").divide(divide).stripTrailingZeros());
				if (OWNER_TYPE_D.equals(ownType)) {
					jsonOb.put("EQMethod", e.get("isusedinvrule"));
					jsonOb.put("INVPL", e.get("isconfirmed"));
				}
				array.add(jsonOb);
			});
		} else {
			invrelations.forEach(e -> {
				JSONObject jsonOb = new JSONObject();
				jsonOb.put("Entity", e.get("merge.number"));
				jsonOb.put("Invest", e.get("shareholder.number"));
				jsonOb.put("Invested", e.get("investeecompany.number"));
				//股比单位是百分比，除以100，去除末尾0
				jsonOb.put("BegPOWN", e.getBigDecimal("openscale").divide(divide).stripTrailingZeros());
				jsonOb.put("EndPOWN", e.getBigDecimal("sharescale").divide(divide).stripTrailingZeros());
				jsonOb.put("MovPOWN", e.getBigDecimal("changescale").divide(divide).stripTrailingZeros());
				jsonOb.put("FinBegPOWN", e.getBigDecimal("confirmopenscale").divide(divide).stripTrailingZeros());
				jsonOb.put("FinEndPOWN", e.getBigDecimal("confirmsharescale").divide(divide).stripTrailingZeros());
				jsonOb.put("FinMovPOWN", e.getBigDecimal("confirmchangescale").divide(divide).stripTrailingZeros());
				array.add(jsonOb);
			});
		}

		return array;
	}

	/**
	 * Queries the relation rows behind getOwnership. The scope is read either from a dimension
	 * string, one member per dimension and limited to OWNER_SHIP_DIM_LIST, or from a ScopeInfo
	 * that is not an XDMScopeInfo, whose filters may list several members; any other non-empty
	 * scope throws. Entity, scenario, year and period default to the computing context when
	 * absent. Dynamic mode reads bcm_dynamicstockratio by merge organization, change type number,
	 * group change-type level and status 0, newest seqnum first; static mode reads bcm_invrelation
	 * by organization, mapped relation type and isdelete 0, newest relaseq first.
	 */
	private static DynamicObjectCollection getInvRelations(String ownType, Object dimScope,
			IOutline outline, boolean isDynamic) {
		Map<String, List<String>> dimMaps = new HashMap<>(4);
		if (dimScope != null && StringUtils.isNotEmpty(dimScope.toString())) {
			if(dimScope instanceof String){
				Map<String,String> dimMap = BizRuleUtil.parseDimStr(outline.getModelNum(),(String) dimScope);
				BizRuleUtil.checkDimMap(OWNER_SHIP_DIM_LIST,dimMap,
						ResManager.loadKDString("getOwnership函数维度组合参数只能指定情景、财年、期间和组织。", "ScriptBuiltinInvokeHelper_2", "fi-bcm-business", new Object[0]));
				for (Map.Entry<String,String> entry : dimMap.entrySet()) {
					// Collects members per dimension so both scope forms end in the same shape.
					dimMaps.putIfAbsent(entry.getKey(),new ArrayList<>(10));
					dimMaps.get(entry.getKey()).add(entry.getValue());
				}
			}else if(dimScope instanceof ScopeInfo && !(dimScope instanceof XDMScopeInfo)){
				ScopeInfo scopeInfo = (ScopeInfo) dimScope;
				Collection<DimensionFilterItem> filters = scopeInfo.getFilters();
				for (DimensionFilterItem filter : filters) {
					// Filters on dimensions outside the four ownership ones are collected too, but
					// no later step of this method reads them.
					dimMaps.putIfAbsent(filter.getName(),new ArrayList<>(10));
					dimMaps.get(filter.getName()).addAll(filter.getValues());
				}
			}else{
				throw new BizRuleException(ResManager.loadKDString("getOwnership函数的维度范围参数错误。", "ScriptBuiltinInvokeHelper_15", "fi-bcm-business", new Object[0]));
			}
		}
		// Only a ScopeInfo can list several members, so this guard matters for that form: several
		// entities are allowed, but two scenarios, years or periods throw.
		boolean isMatch = dimMaps.keySet().stream().anyMatch(dim -> OWNER_SHIP_DIM_LIST.contains(dim)  && !DimTypesEnum.ENTITY.getNumber().equals(dim) && dimMaps.get(dim).size() > 1);
		if (isMatch) {
			throw new BizRuleException(ResManager.loadKDString("当指定scope范围作为getOwnership函数的上下文维度组合参数时，只允许组织指定层级，情景、财年和期间只能设置单一成员。", "ScriptBuiltinInvokeHelper_16", "fi-bcm-business", new Object[0]));
		}
		String modelNum = outline.getModelNum();
		Long modelId = MemberReader.findModelIdByNum(modelNum);
		//查询组织
		Set<String> orgNums = new HashSet<>(16);
		// 未指定组织时取上下文组织
		if (dimMaps.get(DimTypesEnum.ENTITY.getNumber()) == null) {
			// With no entity given, the context entity is used and must be a non-leaf node, since
			// only merge organizations hold ownership settings; a leaf throws.
			Long orgId = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p1;
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNum, orgId);
			if (orgNode.isLeaf()) {
				throw new BizRuleException(ResManager.loadKDString("getOwnership函数只能获取合并组织的所有权设置。", "ScriptBuiltinInvokeHelper_4", "fi-bcm-business", new Object[0]));
			} else {
				orgNums.add(orgNode.getNumber());
			}
		} else {
			// Named entities that are unknown or leaves are dropped silently, and the call throws
			// only if none remain; a scope listing one leaf and one parent reads just the parent.
			dimMaps.get(DimTypesEnum.ENTITY.getNumber()).forEach(entity -> {
				IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNum, entity);
				if (node != IDNumberTreeNode.NotFoundTreeNode && !node.isLeaf()) {
					orgNums.add(node.getNumber());
				}
			});
			if (CollectionUtils.isEmpty(orgNums)) {
				throw new BizRuleException(ResManager.loadKDString("getOwnership函数只能获取合并组织的所有权设置。", "ScriptBuiltinInvokeHelper_4", "fi-bcm-business", new Object[0]));
			}
		}
		//情景
		Long scenarioId = dimMaps.get(DimTypesEnum.SCENARIO.getNumber()) == null ?
				outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1 :
				MemberReader.findScenaMemberByNum(modelNum, dimMaps.get(DimTypesEnum.SCENARIO.getNumber()).get(0)).getId();
		//财年
		Long fyId = dimMaps.get(DimTypesEnum.YEAR.getNumber()) == null ?
				outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1 :
				MemberReader.findFyMemberByNum(modelNum, dimMaps.get(DimTypesEnum.YEAR.getNumber()).get(0)).getId();
		//期间
		Long periodId = dimMaps.get(DimTypesEnum.PERIOD.getNumber()) == null ?
				outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1 :
				MemberReader.findPeriodMemberByNum(modelNum, dimMaps.get(DimTypesEnum.PERIOD.getNumber()).get(0)).getId();
		// Only the first member of each of scenario, year and period is used; a lookup id of -1 is
		// taken as an unknown member and throws.
		if (scenarioId == -1 || fyId == -1 || periodId == -1) {
			throw new BizRuleException(ResManager.loadKDString("getOwnership函数指定的上下文维度或维度成员无效。", "ScriptBuiltinInvokeHelper_3", "fi-bcm-business", new Object[0]));
		}
		// Both modes share the model, scenario, year and period filter; the organization column
		// differs, merge for dynamic rows and orgunit for static ones.
		QFilter qf = new QFilter("model","=",modelId)
				.and(new QFilter("scenario", "=", scenarioId))
				.and(new QFilter("year","=",fyId))
				.and(new QFilter("period","=",periodId));
		//查询数据
		if(isDynamic) {
			// Dynamic codes are validated here against the change types defined for the model,
			// since getOwnership let any string through in this mode.
			Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(modelId);
			//如果没有类型，抛错
			if (!invChangetypeModel.containsKey(ownType)) {
				throw new BizRuleException(ResManager.loadKDString("getOwnership函数必须指定股权数据类型参数，且只能是“D”（获取直接持股）、“A”（等效持股加法）、“M”（等效持股乘法）、“SLU”（本级联合持股）、“DLU”（跨级联合持股）、“UD1~UD20”（自定义股权1~20）、或动态股比类型编码。", "ScriptBuiltinInvokeHelper_1","fi-bcm-business", new Object[0]));
			}
			//动态股比按照维度组合查询数据
			qf.and(new QFilter("merge.number","in",orgNums)).and(new QFilter("invchangetype.number","=", ownType)
					.and("level","=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode())
					.and(new QFilter("status", "=", "0")));
			// Selects the confirmed and unconfirmed begin, end and change ratios that
			// createJsonArray reads for dynamic rows.
			return QueryServiceHelper.query("bcm_dynamicstockratio",
					"shareholder.number,investeecompany.number,openscale,sharescale,changescale,confirmopenscale,confirmsharescale,confirmchangescale,merge.number",
					qf.toArray(), "seqnum desc");
		}
		// OWNER_TYPE_MAP.get translates the script code, for example SLU, into the stored relation
		// type value; rows flagged as deleted are left out.
		qf.and(new QFilter("orgunit.number","in",orgNums))
				.and(new QFilter("invrelatype","=", OWNER_TYPE_MAP.get(ownType)).and("isdelete", "=", "0"));
		//查询持股数据
		return QueryServiceHelper.query("bcm_invrelation",
				"shareholder.number,investeecompany.number,equvscale,confirmscale,invrelatype,minconfirmscale,isusedinvrule,isconfirmed,orgunit.number",
				new QFilter[] {qf},"relaseq desc");
	}

	/**
	 * Lists investment records of one share case as JSON. solution is the case number and must
	 * exist for the model; customParams[0] is an optional investor_investee pair and
	 * customParams[1] an optional true/false filter on the isout flag. Each kept row is copied
	 * property by property from bcm_invsharerela and then given normalized fields: member numbers
	 * for investor, investee and holder currency, Y/N flags, the change type number, a yyyy-MM-dd
	 * date and ratios divided by 100.
	 */
	public static JSONArray getInvestInfo(String solution, IOutline outline, String[] customParams) {
		long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
		long invCaseId = checkSolution(solution, modelId, "getInvestInfo");
		Pair<String, String> investAndInvestedPair = checkParameter(customParams[0], outline, "getInvestInfo");
		Boolean isInternal = checkInternal(customParams[1]);
		String filterInvestOrg = investAndInvestedPair.p1;
		String filterInvestedOrg = investAndInvestedPair.p2;
		DynamicObjectCollection invShareRelations = InvestServiceHelper.queryInvShareRelaByModelID(modelId, invCaseId);
		Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(modelId);
		// Change type id to number; if two entries share an id, the later one wins.
		Map<Long, String> invChangeMap = invChangetypeModel.values().stream().collect(Collectors.toMap(e -> e.getId(), e -> e.number(), (v1, v2) -> v2));
		JSONArray jsonArray = new JSONArray();
		invShareRelations.stream().filter(e -> {
			// Investor and investee are stored as ids, so each filtered side costs a member lookup
			// to compare numbers; an empty side or All skips that test.
			if (StringUtils.isNotEmpty(filterInvestOrg) && !StringUtils.equals(ALL, filterInvestOrg)) {
				IDNumberTreeNode investOrgTreeNode = MemberReader.findMemberById(outline.getModelNum(), DimEntityNumEnum.INTERCOMPANY.getEntityNum(), e.getLong("shareholder"));
				if (!StringUtils.equals(filterInvestOrg, investOrgTreeNode.getNumber())) {
					return false;
				}
			}
			if (StringUtils.isNotEmpty(filterInvestedOrg) && !StringUtils.equals(ALL, filterInvestedOrg)) {
				IDNumberTreeNode investedOrgTreeNode = MemberReader.findEntityMemberById(outline.getModelNum(), e.getLong("investeecompany"));
				if (!StringUtils.equals(filterInvestedOrg, investedOrgTreeNode.getNumber())) {
					return false;
				}
			}
			// A null filter keeps rows regardless of isout; otherwise the flag must equal the
			// requested value.
			if (isInternal != null) {
				if (isInternal != e.getBoolean("isout")) {
					return false;
				}
			}
			return true;
		}).forEach(e -> {
			JSONObject jsonObject = new JSONObject();
			//绑定对象赋值
			List<String> dynamicTypeProperties = DynUtils.getDynamicTypeProperties("bcm_invsharerela");
			for (String prop : dynamicTypeProperties) {
				PlatUtil.executeIgoredExc(t -> {
					jsonObject.put(prop, e.get(prop));
				});
			}
			// Fields put from here on overwrite any copied property with the same key.
			IDNumberTreeNode investOrgTreeNode = MemberReader.findMemberById(outline.getModelNum(), DimEntityNumEnum.INTERCOMPANY.getEntityNum(), e.getLong("shareholder"));
			IDNumberTreeNode investedOrgTreeNode = MemberReader.findEntityMemberById(outline.getModelNum(), e.getLong("investeecompany"));
			jsonObject.put("invest", investOrgTreeNode.getNumber());
			jsonObject.put("invested", investedOrgTreeNode.getNumber());
			jsonObject.put("isInternal", e.getBoolean("isout") ? "Y" : "N");
			jsonObject.put("changeType", invChangeMap.containsKey(e.getLong("invchangetype")) ? invChangeMap.get(e.getLong("invchangetype")) : "");
			IDNumberTreeNode currencyTreeNode = MemberReader.findCurrencyMemberById(outline.getModelNum(), e.getLong("holderec"));
			jsonObject.put("currency", currencyTreeNode.getNumber());
			// investdate is reparsed and reformatted to yyyy-MM-dd; a ParseException leaves an
			// empty string instead of failing the call.
			try {
				Date investdate = DateTimeUtils.parseDate(e.getString("investdate"), "yyyy-MM-dd");
				jsonObject.put("investDate", DateTimeUtils.format(investdate, "yyyy-MM-dd"));
			} catch (ParseException pe) {
				jsonObject.put("investDate", "");
			}
			// Blank ratios become empty strings; others are divided by 100 without stripping
			// zeros, so 25.5 gives 0.255.
			jsonObject.put("changePOWN", StringUtils.isEmpty(e.getString("changescale")) ? "" : new BigDecimal(e.getString("changescale")).divide(new BigDecimal(100)));
			jsonObject.put("endPOWN", StringUtils.isEmpty(e.getString("sharescale")) ? "" : new BigDecimal(e.getString("sharescale")).divide(new BigDecimal(100)));
			jsonObject.put("isControled", e.getBoolean("iscontrol") ? "Y" : "N");
			jsonObject.put("amount", e.getString("investamount"));
			jsonObject.put("remark", e.getString("remark"));
			jsonArray.add(jsonObject);
		});
		return jsonArray;
	}

	/**
	 * Reads the internal filter: exactly true or false gives that Boolean, null or empty gives
	 * null meaning no filter, and anything else, for example TRUE, throws.
	 */
	private static Boolean checkInternal(String internal) {
		Boolean isInternal;
		if(!"true".equals(internal) && !"false".equals(internal)) {
			isInternal = null;
			if (StringUtils.isNotEmpty(internal)) {
				throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptfunctionInternalError"), "getInvestInfo");
			}
		} else {
			isInternal = Boolean.parseBoolean(internal);
		}
		return isInternal;
	}

	/**
	 * Looks up the share case by model and number and returns its id; no match throws with the
	 * method name.
	 */
	private static long checkSolution(String solution, long modelId, String methodName) {
		DynamicObject invCase = QueryServiceHelper.queryOne("bcm_invsharecase", "id,number",
				new QFilter("model","=", modelId).and("number","=", solution).toArray());
		if (invCase == null) {
			throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptfunctionSolutionError"), methodName);
		}
		return invCase.getLong("id");
	}
	
	/**
	 * Maps a ChangeEnum index to a one-letter code: NoChange N, Increase A, Decrease D, Disable B;
	 * any other value, null included, gives an empty string.
	 */
	private static String formatChangeWay(String changeWay) {
		if (ChangeEnum.NoChange.getIndex().equals(changeWay)) {
			return "N";
		} else if (ChangeEnum.Increase.getIndex().equals(changeWay)) {
			return "A";
		} else if (ChangeEnum.Decrease.getIndex().equals(changeWay)) {
			return "D";
		} else if (ChangeEnum.Disable.getIndex().equals(changeWay)) {
			return "B";
		}
		return "";
	}

    /**
     * Returns the shareholding paths cached for a parent organization between two entities. The
     * share case is looked up for parent under the context scenario, with 0 when none is found,
     * and appended to key, so key k with case 123 reads the cache entry k_123. That entry is a
     * table keyed by parent and start->end; this method only reads it, and when the entry is
     * absent the loader supplies an empty table, which yields an empty array.
     */
    public static JSONArray getOwnershipMap(IOutline outline, String key, String parent, String startEntity, String endEntity) {
		//先获取案例
		Long entityId = MemberReader.findEntityMemberByNum(outline.getModelNum(), parent).getId();
        Long caseId = InvShareCaseSetHelper.findShareCaseByOrg(
				MemberReader.findModelIdByNum(outline.getModelNum()),
				outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1,
				Collections.singleton(entityId)).get(entityId);
		if (caseId == null) {
			caseId = 0L;
		}
        String newKey = key + "_" + caseId;
        Table<String, String, Object> holderWalkPaths = (HashBasedTable<String, String, Object>) CacheGenFactory.getCommonCache().getOrLoad(newKey, HashBasedTable::create);
        List<HoldingCalcContext.WalkPath> walkPaths = (List<HoldingCalcContext.WalkPath>)holderWalkPaths.get(parent, startEntity + "->" + endEntity);
		JSONArray pathArray = new JSONArray();
        if (CollectionUtils.isNotEmpty(walkPaths)) {
            walkPaths.forEach(walkPath -> {
				// Paths with empty text are skipped; the others become the member numbers split on
				// -> followed by the scale, or an empty string when the scale is null.
				if (StringUtils.isNotEmpty(walkPath.getPath())) {
					String[] split = walkPath.getPath().split("->");
					JSONArray onePath = new JSONArray();
					Collections.addAll(onePath, split);
					// stripTrailingZeros can yield exponent form, so the plain string is parsed
					// back: 100.00 strips to 1E+2, prints as 100 and is stored as BigDecimal 100;
					// a path A->B->C with scale 0.60 becomes [A, B, C, 0.6].
					onePath.add(walkPath.getScale() == null ? "" : new BigDecimal(walkPath.getScale().stripTrailingZeros().toPlainString()));
					pathArray.add(onePath);
				}
			});
        }
		return pathArray;
    }

    /**
     * Tells whether every listed report template has the given compile status for one entity and
     * scope. customParams[0] holds comma-separated template numbers, [1] a status code and [2] an
     * optional dimension string, defaulted from context by checkAndResolveDimStr. Templates are
     * grouped by version group, and a report of any version counts. If the first version of some
     * selected template is not distributed to the entity, the result is true only when the status
     * code is that of BizRuleReportStatusEnum.N.
     */
    public static boolean isRptStatMatched(Outline outline, Object[] customParams) {
		// The first two arguments, and a third when present, must be strings; at least two
		// arguments are expected.
		if((!(customParams[0] instanceof String)) || (!(customParams[1] instanceof String)) || (customParams.length == 3 && !(customParams[2] instanceof String))){
			throw new BizRuleException("params type error");
		}
		String rptCodes = customParams[0].toString();
		String statCode = customParams[1].toString();
		String dimStr =customParams.length == 3 ? customParams[2].toString() : "";
		Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
		DynamicObjectCollection templates = getTemplates(modelId);
		//key 模板组、value 模板id集合
		Map<Long, List<Long>> groupToIds = new HashMap<>();
		//key 模板编码、value 模板
		Map<String, DynamicObject> numToDyn = new HashMap<>();
		// Templates arrive sorted by sequence, number and version number, so each group's id list
		// keeps that order and its first id serves as the representative version below.
		for (DynamicObject template : templates) {
			long groupId = template.getLong("group");
			long templateId = template.getLong("id");
			groupToIds.putIfAbsent(groupId, new ArrayList<>());
			groupToIds.get(groupId).add(templateId);
			numToDyn.put(template.getString("number"),template);
		}
		//脚本中指定的模板编码集合
		Set<String> selects = new HashSet<>(16);
		// Codes are split on commas without trimming, so a space after a comma yields an unknown
		// code and throws.
		if (rptCodes.contains(ScriptBuiltinInvokeHelper.SPLIT)){
			selects.addAll(Arrays.stream(rptCodes.split(ScriptBuiltinInvokeHelper.SPLIT)).collect(Collectors.toSet()));
		} else{
			selects.add(rptCodes);
		}
		//校验指定的模板编码
		if (!numToDyn.keySet().containsAll(selects)) {
			throw new BizRuleException(ResManager.loadKDString("isRptStatMatched函数指定了无效的报表编码。", "ScriptBuiltinInvokeHelper_17", "fi-bcm-business", new Object[0]));
		}
		//校验状态编码
		if (!BizRuleReportStatusEnum.getAllStatus().contains(statCode)) {
			throw new BizRuleException(ResManager.loadKDString("isRptStatMatched函数指定了无效的报表编制状态编码。有效的状态编码为：U（未编制）、I（编制中）、C（编制完成）、S（已上报）、NA（未分配）。", "ScriptBuiltinInvokeHelper_18", "fi-bcm-business", new Object[0]));
		}
		//解析维度
		Map<String,String> dimMaps = checkAndResolveDimStr(outline,dimStr,"isRptStatMatched");
		//校验组织
		IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(outline.getModelNum(), dimMaps.get(DimTypesEnum.ENTITY.getNumber()));
		if(entityNode == IDNumberTreeNode.NotFoundTreeNode){
			throw new BizRuleException("entity not found");
		}
		long entityId = entityNode.getId();
		//模板组集合
		Set<Long> templateIds = new HashSet<>(16);
		//所有版本的模板组集合
		Set<Long> allVersionTemplateIds = new HashSet<>(16);
		// templateIds keeps the first version of each selected group for the distribution check;
		// allVersionTemplateIds keeps every version for the report query.
		for (String sel : selects) {
			List<Long> groups = groupToIds.get(numToDyn.get(sel).getLong("group"));
			if(CollectionUtils.isNotEmpty(groups)){
				templateIds.add(groups.get(0));
				allVersionTemplateIds.addAll(groups);
			}
		}
		QFBuilder reportBuilder = getReportBuilder(outline, modelId, dimMaps, entityId, allVersionTemplateIds);
		// For the not-compiled status no status filter is added, so completes lists every report
		// of the templates; compiling also matches reports that were sent back; other statuses
		// match exactly.
		if(BizRuleReportStatusEnum.getReportStatus(statCode) != ReportStatusEnum.UNWEAVE){
			if(BizRuleReportStatusEnum.getReportStatus(statCode) == ReportStatusEnum.WEAVING){
				reportBuilder.add("reportstatus","in", Arrays.asList(ReportStatusEnum.WEAVING.status(), ReportStatusEnum.BACK.status()));
			}else{
				reportBuilder.add("reportstatus","=",BizRuleReportStatusEnum.getReportStatus(statCode).status());
			}
		}
		//查询符合的数据
		Set<Long> completes = QueryServiceHelper.query("bcm_reportentity", "id,template", reportBuilder.toArray()).stream().map(dyn -> dyn.getLong("template")).collect(Collectors.toSet());
		Map<Long, Set<Long>> tempToEntities = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, templateIds);
		// A template with no distribution entry counts as not distributed to the entity.
		boolean match = templateIds.stream().anyMatch(tem -> tempToEntities.get(tem) == null || !tempToEntities.get(tem).contains(entityId));
		if(match){
			return BizRuleReportStatusEnum.N.getStatus().equals(statCode);
		}
		// Not compiled is true only when no report of any selected template version exists for the
		// scope.
		if(BizRuleReportStatusEnum.getReportStatus(statCode) == ReportStatusEnum.UNWEAVE){
			return completes.isEmpty();
		}
		if(completes.isEmpty()){
			return false;
		}else{
			// Every selected code needs at least one of its versions in completes. For example,
			// with R1 versions {11, 12}, R2 version {21} and completes {12}, R1 matches but R2
			// does not, so the result is false.
			for (String select : selects) {
				List<Long> versions = groupToIds.get(numToDyn.get(select).getLong("group"));
				boolean hasNotMatch = true;
				for (Long version : versions) {
                    if(completes.contains(version)){
                        hasNotMatch = false;
						break;
                    }
                }
				if(hasNotMatch){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the compile status of each listed template, joined by commas in the order the codes
	 * were given, repeats included. customParams[0] holds the codes and [1] an optional dimension
	 * string. Reports of every version in a template group feed the code of that group. A code
	 * without any report shows the disabled status if its own template is disabled, N when some
	 * version is not distributed to the entity, and U otherwise, using the BizRuleReportStatusEnum
	 * values.
	 */
	public static String getRptStats(Outline outline, Object[] customParams) {
		if((!(customParams[0] instanceof String)) || (customParams.length == 2 && !(customParams[1] instanceof String))){
			throw new BizRuleException("params type error");
		}
		Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
		String rptCodes = customParams[0].toString();
		String dimStr = customParams.length == 2 ? customParams[1].toString() : "";
		DynamicObjectCollection templates = getTemplates(modelId);
		Map<Long, List<Long>> groupToIds = new HashMap<>();
		Map<Long, Set<String>> groupToNums = new HashMap<>();
		Map<String, DynamicObject> numToDyn = new HashMap<>();
		//key 模板id、value 模板
		Map<Long, DynamicObject> idToDyn = new HashMap<>();
		// Besides the group-to-ids map, group-to-numbers lets a report of any version find the
		// requested code of its group, and id-to-template gives each report's template status.
		for (DynamicObject template : templates) {
			long groupId = template.getLong("group");
			long templateId = template.getLong("id");
			groupToIds.putIfAbsent(groupId, new ArrayList<>());
			groupToIds.get(groupId).add(templateId);
			groupToNums.putIfAbsent(groupId, new HashSet<>(16));
			groupToNums.get(groupId).add(template.getString("number"));
			numToDyn.put(template.getString("number"),template);
			idToDyn.put(templateId,template);
		}
		List<String> selects = new LinkedList<>();
		if (rptCodes.contains(ScriptBuiltinInvokeHelper.SPLIT)){
			selects.addAll(Arrays.stream(rptCodes.split(ScriptBuiltinInvokeHelper.SPLIT)).collect(Collectors.toList()));
		} else{
			selects.add(rptCodes);
		}
		//校验指定的模板编码是否正确
		if (!numToDyn.keySet().containsAll(selects)) {
			throw new BizRuleException(ResManager.loadKDString("getRptStats函数指定了无效的报表编码。", "ScriptBuiltinInvokeHelper_21", "fi-bcm-business", new Object[0]));
		}
		//维度
		Map<String,String> dimMaps = checkAndResolveDimStr(outline,dimStr,"getRptStats");
		//校验组织
		IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(outline.getModelNum(), dimMaps.get(DimTypesEnum.ENTITY.getNumber()));
		if(entityNode == IDNumberTreeNode.NotFoundTreeNode){
			throw new BizRuleException("entity not found");
		}
		long entityId = entityNode.getId();
		//所有版本的模板组集合
		Set<Long> allVersionTemplateIds = new HashSet<>(16);
		for (String sel : selects) {
			List<Long> groups = groupToIds.get(numToDyn.get(sel).getLong("group"));
			if(CollectionUtils.isNotEmpty(groups)){
				allVersionTemplateIds.addAll(groups);
			}
		}
		QFBuilder reportBuilder = getReportBuilder(outline, modelId, dimMaps, entityId, allVersionTemplateIds);
		//key 模板编码、value 编制状态
		Map<String, String> res = new HashMap<>();
		DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "id,template,reportstatus", reportBuilder.toArray());
		for (DynamicObject report : reports) {
			long template = report.getLong("template");
			String reportStatus = report.getString("reportstatus");
			long group = idToDyn.get(template).getLong("group");
			// When several requested codes share a group, findFirst over a HashSet picks one of
			// them in no defined order, and only that code receives the status.
			Optional<String> first = groupToNums.get(group).stream().filter(selects::contains).findFirst();
			if(first.isPresent()){
				String select = first.get();
				String status = res.get(select);
				//如果报表被禁用，记录为禁用
				if (idToDyn.get(template).getString("status").equals(TemplateModel.TplStatus.DISABLE.getStatuValue())) {
					res.put(select,BizRuleReportStatusEnum.BAN.getStatus());
				} else if (status == null || status.compareTo(reportStatus) > 0) {
					res.put(select,BizRuleReportStatusEnum.transReportStatus(ReportStatusEnum.getStatusEnumBy(reportStatus)));
				}
			}
		}
		StringJoiner stringJoiner = new StringJoiner(ScriptBuiltinInvokeHelper.SPLIT);
		// Distribution is checked over every version here, unlike isRptStatMatched, which checks
		// only the first version.
		Map<Long, Set<Long>> tempToEntities = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, allVersionTemplateIds);
		for (String select : selects) {
			String status = res.get(select);
			if(status == null){
				DynamicObject temp = numToDyn.get(select);
				// The disabled test here looks at the template named by the code itself, not at
				// its other versions.
				if(temp != null && temp.getString("status").equals(TemplateModel.TplStatus.DISABLE.getStatuValue())){
					stringJoiner.add(BizRuleReportStatusEnum.BAN.getStatus());
					continue;
				}
				List<Long> versions = groupToIds.get(numToDyn.get(select).getLong("group"));
				boolean match = versions.stream().anyMatch(v -> tempToEntities.get(v) == null || !tempToEntities.get(v).contains(entityId));
				if(match){
					stringJoiner.add(BizRuleReportStatusEnum.N.getStatus());
				}else{
					stringJoiner.add(BizRuleReportStatusEnum.U.getStatus());
				}
			}else{
				stringJoiner.add(status);
			}
		}
		return stringJoiner.toString();
	}

	/**
	 * Builds the bcm_reportentity filter from the model, the scenario, year, period and currency
	 * numbers in dimMaps resolved to ids, the entity id and the template versions. dimMaps must
	 * hold all four numbers, which checkAndResolveDimStr ensures by filling them from context.
	 */
	private static QFBuilder getReportBuilder(Outline outline, Long modelId, Map<String, String> dimMaps, long entityId, Set<Long> allVersionTemplateIds) {
		QFBuilder reportBuilder = new QFBuilder("model", "=", modelId);
		reportBuilder.add("scene", "=", MemberReader.findScenaMemberByNum(outline.getModelNum(), dimMaps.get(DimTypesEnum.SCENARIO.getNumber())).getId());
		reportBuilder.add("fyear", "=", MemberReader.findFyMemberByNum(outline.getModelNum(), dimMaps.get(DimTypesEnum.YEAR.getNumber())).getId());
		reportBuilder.add("period", "=", MemberReader.findPeriodMemberByNum(outline.getModelNum(), dimMaps.get(DimTypesEnum.PERIOD.getNumber())).getId());
		reportBuilder.add("currency", "=", MemberReader.findCurrencyMemberByNum(outline.getModelNum(), dimMaps.get(DimTypesEnum.CURRENCY.getNumber())).getId());
		reportBuilder.add("entity", "=", entityId);
		reportBuilder.add("template", "in", allVersionTemplateIds);
		return reportBuilder;
	}

	/**
	 * Parses the script's dimension string, rejects dimensions outside RPT_STAT_DIM_LIST with a
	 * message naming the function, then fills the entity, scenario, year, period and currency the
	 * script left out with the context member numbers. A string naming only a period keeps that
	 * period and takes the other four from context.
	 */
	private static Map<String, String> checkAndResolveDimStr(Outline outline, String dimStr,String method) {
		Map<String, String> dimMaps = BizRuleUtil.parseDimStr(outline.getModelNum(),dimStr);
		BizRuleUtil.checkDimMap(RPT_STAT_DIM_LIST, dimMaps,
				String.format(ResManager.loadKDString("%s函数指定了无效的维度成员组合，只允许指定情景、组织、财年、期间和币种。", "ScriptBuiltinInvokeHelper_19", "fi-bcm-business", new Object[0]),method));
		dimMaps.putIfAbsent(DimTypesEnum.ENTITY.getNumber(),outline.getComputingContext().getScopeItems().get(DimTypesEnum.ENTITY.getNumber()).p2);
		dimMaps.putIfAbsent(DimTypesEnum.SCENARIO.getNumber(),outline.getComputingContext().getScopeItems().get(DimTypesEnum.SCENARIO.getNumber()).p2);
		dimMaps.putIfAbsent(DimTypesEnum.YEAR.getNumber(),outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber()).p2);
		dimMaps.putIfAbsent(DimTypesEnum.PERIOD.getNumber(),outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber()).p2);
		dimMaps.putIfAbsent(DimTypesEnum.CURRENCY.getNumber(),outline.getComputingContext().getScopeItems().get(DimTypesEnum.CURRENCY.getNumber()).p2);
		return dimMaps;
	}

	/**
	 * Reads the model's report templates of common types used for compilation, ordered by
	 * sequence, number and version number; callers rely on this order when they take the first id
	 * of a group.
	 */
	private static DynamicObjectCollection getTemplates(long modelId) {
		QFBuilder qfBuilder = new QFBuilder("model","=",modelId);
		qfBuilder.and("templatetype","in", TemplateTypeEnum.getCommonTemplateType());
		qfBuilder.and("usage","=", TemplateModel.UsageEnum.WEAVE.getStatuValue());
		return QueryServiceHelper.query("bcm_templateentity", "id,number,name,group,status",qfBuilder.toArray(),"sequence,number,versionnumber");
    }


	/**
	 * Collects the ids of the members matched by a MembRangeItem built from the dimension number,
	 * base member id and number, range value and model; the set drops duplicates.
	 */
	public static Set<Long> getPropertyMember(long modelId, String entityNum,
											  long memId, String memNum, int rangeVal) {
		Set<Long>ids = new HashSet<>(16);
		new MembRangeItem(entityNum,memId,memNum,rangeVal,true,modelId)
				.matchItems(s -> ids.add(s.getId()));
		return ids;
	}
	/**
	 * Returns the merge flow status of an organization as a string. Arguments may be empty, a
	 * numeric type, a dimension string, or both in either order; type 0 reads the overall flow and
	 * 1 to 5 a stage. Missing dimensions come from context. In a quoting scenario, an organization
	 * not versioned there is read under the source scenario. If neither the organization nor its
	 * shared nodes belong to the merge structure, null is returned.
	 */
	public static Object getConFlowStatus(IOutline outline, Object[] params) {
		Map<String,String> ctxMap = new HashMap<>(6);
		int type = 0;
		if(params != null){
			if(params.length == 1){
				// Script numbers arrive as BigDecimal and intValue truncates, so 2.7 selects stage
				// 2.
				if(params[0] instanceof BigDecimal){
					type = ((BigDecimal)params[0]).intValue();
				}else if(params[0] instanceof String){
					Map<String,String> map = BizRuleUtil.parseDimStr(outline.getModelNum(),(String)params[0]);
					ctxMap.putAll(map);
					ctxMap.putAll(map);
				}else{
					throw new BizRuleException(String.format(ResManager.loadKDString("%s函数参数传入有误。", "ScriptBuiltinInvokeHelper_23", "fi-bcm-business", new Object[0]),GET_CONFLOWSTATUS));
				}
			}else if(params.length == 2){
				String dimStr;
				if(params[0] instanceof BigDecimal && params[1] instanceof String){
					type = ((BigDecimal)params[0]).intValue();
					dimStr = (String)params[1];
				}
				else if(params[0] instanceof String && params[1] instanceof BigDecimal){
					type = ((BigDecimal)params[1]).intValue();
					dimStr = (String)params[0];
				}else{
					throw new BizRuleException(String.format(ResManager.loadKDString("%s函数参数传入有误。", "ScriptBuiltinInvokeHelper_23", "fi-bcm-business", new Object[0]),GET_CONFLOWSTATUS));
				}
				Map<String,String> map = BizRuleUtil.parseDimStr(outline.getModelNum(),dimStr);
				ctxMap.putAll(map);
			}else if(params.length != 0){
				throw new BizRuleException(String.format(ResManager.loadKDString("%s函数参数传入有误。", "ScriptBuiltinInvokeHelper_23", "fi-bcm-business", new Object[0]),GET_CONFLOWSTATUS));
			}
		}
		// The dimension check runs on the script's members only, before context defaults are
		// filled in.
		BizRuleUtil.checkDimMap(RPT_STAT_DIM_LIST, ctxMap,
				String.format(ResManager.loadKDString("%s函数指定了无效的维度成员组合，只允许指定情景、组织、财年、期间和币种。", "ScriptBuiltinInvokeHelper_19", "fi-bcm-business", new Object[0]),GET_CONFLOWSTATUS));
		// Types outside 0 to 5 throw.
		if(type >= 0 && type <= 5){
			for (String dim : RPT_STAT_DIM_LIST) {
				if(DimTypesEnum.ENTITY.getNumber().equals(dim) && !ctxMap.containsKey(dim)){
					// A missing entity is taken from the context entity id and written with
					// getParent_SonNumber, while the other dimensions take the context member
					// numbers.
					ctxMap.put(DimTypesEnum.ENTITY.getNumber(),MemberReader.findEntityMemberById(outline.getModelNum(),outline.getComputingContext().getScopeItems().get(dim).p1).getParent_SonNumber());
				}else{
					ctxMap.putIfAbsent(dim,outline.getComputingContext().getScopeItems().get(dim).p2);
				}
			}
			Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(outline.getModelNum(), ctxMap.get(DimTypesEnum.ENTITY.getNumber()));
			Long scenario = MemberReader.findScenaMemberByNum(outline.getModelNum(), ctxMap.get(DimTypesEnum.SCENARIO.getNumber())).getId();
			Long periodId = MemberReader.findPeriodMemberByNum(outline.getModelNum(), ctxMap.get(DimTypesEnum.PERIOD.getNumber())).getId();
			long year = MemberReader.findFyMemberByNum(outline.getModelNum(), ctxMap.get(DimTypesEnum.YEAR.getNumber())).getId();


			// When the scenario quotes another one and the organization is not among its versioned
			// organizations, the source scenario is used for every later lookup.
			if (MergeControlHelper.isQuoteScene(modelId, scenario)) {
				Set<String> versionOrgNumbers = MergeEntityService.getInstance().getAllVersionedOrgs(modelId, scenario,
						year, periodId);
				if (!versionOrgNumbers.contains(orgNode.getNumber())) {
					scenario = MergeControlHelper.getSrcScene(modelId, scenario);
				}
			}

			FilterOrgStructParam param = new FilterOrgStructParam(modelId,scenario,ctxMap.get(DimTypesEnum.YEAR.getNumber()),periodId);
			//检查组织是否包含在当前归并架构中
			List<Long> orgIds = new ArrayList<>(10);
			// The organization and all its shared nodes are tested, since any of them may be the
			// one in the merge structure.
			orgIds.add(orgNode.getId());
			if(CollectionUtils.isNotEmpty(orgNode.getShareNodes())){
				orgNode.getShareNodes().forEach(v -> orgIds.add(v.getId()));
			}
			Map<Long, String> effectiveOrg = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param,orgIds);
			if(effectiveOrg.isEmpty()){
				return null;
			}
			// The organization itself is preferred; otherwise the first key of the effective map
			// is used, in the order of the map returned by filterEffectiveOrgByMergeStruct.
			Long orgId = effectiveOrg.containsKey(orgNode.getId()) ? orgNode.getId() : new ArrayList<>(effectiveOrg.keySet()).get(0);
			IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelId, orgId);
			// The currency is translated for the chosen organization through the context process
			// before the status is read.
			String newCurr = TransMemberUtil.getTransOrgAndCurbyOrgId(entityNode, modelId,
					outline.getComputingContext().getScopeItems().get(DimTypesEnum.PROCESS.getNumber()).p2,
					ctxMap.get(DimTypesEnum.CURRENCY.getNumber())).p2;
			MergeControlStatus mcStatus = MergeStatusHelper.getMergeControlStatus(modelId, orgId, scenario, year, periodId,newCurr);
			// Type 0 answers in priority order: archived 4, submitted 3, in approval 2.<flow
			// sort>, otherwise 1; approval at flow sort 3 returns 2.3.
			if(type == 0){
				//1 表示未上报、2表示审批中、3表示上报完成、4表示封存状态
				if(mcStatus.isArchive()){
					return "4";
				}else if(mcStatus.isSubmit()){
					return "3";
				}else if(mcStatus.isApproval()){
					return "2"+"."+mcStatus.getFlowSort();
				}else{
					return "1";
				}
			}else{
				//是否封存
				boolean lockArchive = StageServiceHelper.isLockArchive(modelId, scenario, year, periodId);
				if(lockArchive){ return "4"; }

				Map<Integer, String> stageMergeNumberMapForStage = mcStatus.getStageMergeNumberMapForStage();
				String status = stageMergeNumberMapForStage.get(type);
				if("C".equals(status)){
					return "3";
				}

				Map<Integer, Integer> stageMergeNumberMapForSort = mcStatus.getStageMergeNumberMapForSort();
				if(stageMergeNumberMapForSort.get(type) == null){
					return "1";
				}
				return "2"+"."+stageMergeNumberMapForSort.get(type);
			}
		}else{
			throw new BizRuleException(String.format(ResManager.loadKDString("%s函数参数传入有误。", "ScriptBuiltinInvokeHelper_23", "fi-bcm-business", new Object[0]),GET_CONFLOWSTATUS));
		}
	}

	/**
	 * Lists the relations marked deleted for one ownership type as triples of organization,
	 * shareholder and investee numbers. params[0] is a static code or a dynamic change type
	 * number, and params[1] an optional dimension string limited to entity, scenario, year and
	 * period. Static rows come from bcm_invrelation with isdelete 1, dynamic rows from
	 * bcm_dynamicstockratio at the group change-type level with status 1. Returns null when
	 * nothing matches, otherwise an array of String[3].
	 */
	public static Object getDelOwnership(IOutline outline, Object[] params) {
		Object ownType = params[0];
		Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
		Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(modelId);
		if (!OWNER_TYPE_MAP.containsKey(ownType.toString()) && !invChangetypeModel.containsKey( ownType.toString())) {
			throw new BizRuleException(ResManager.loadKDString("getDelOwnership函数必须指定股权数据类型参数，且只能是“D”（获取直接持股）、“A”（等效持股加法）、“M”（等效持股乘法）、“SLU”（本级联合持股）、“DLU”（跨级联合持股）、“UD1~UD20”（自定义股权1~20）、及动态股比类型编码。", "ScriptBuiltinInvokeHelper_25","fi-bcm-business", new Object[0]));
		}
		Map<String, String> ctxMap = new HashMap<>(4);
		//解析维度
		if(params.length == 2){
			Map<String, String> dimMap = BizRuleUtil.parseDimStr(outline.getModelNum(), params[1].toString());
			// retainAll returns true when it removed a key, that is when the string named a
			// dimension outside DEL_SHIP_DIM_LIST.
			if(!dimMap.isEmpty() && (new HashSet<>(dimMap.keySet())).retainAll(DEL_SHIP_DIM_LIST)){
				throw new BizRuleException(ResManager.loadKDString("getDelOwnership函数只支持指定组织、情景、财年、期间维度。", "ScriptBuiltinInvokeHelper_24", "fi-bcm-business", new Object[0]));
			}
			ctxMap.putAll(dimMap);
		}
		ctxMap.putIfAbsent(DimTypesEnum.SCENARIO.getNumber(),outline.getComputingContext().getScopeItems().get(DimTypesEnum.SCENARIO.getNumber()).p2);
		ctxMap.putIfAbsent(DimTypesEnum.YEAR.getNumber(),outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber()).p2);
		ctxMap.putIfAbsent(DimTypesEnum.PERIOD.getNumber(),outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber()).p2);
		// Both queries run once per thread for a given model, scenario, year, period and entity,
		// with the text null standing for no entity, as in M|S|FY|P|null; the result holds every
		// type, so later calls for other codes in the same context reuse it.
		Map<String, List<Tuple<String,String, String>>> res = (Map<String, List<Tuple<String,String,String>>>) ThreadCache.get(String.join("|", Arrays.asList(outline.getModelNum(), ctxMap.get(DimTypesEnum.SCENARIO.getNumber()), ctxMap.get(DimTypesEnum.YEAR.getNumber()), ctxMap.get(DimTypesEnum.PERIOD.getNumber()), ctxMap.getOrDefault(DimTypesEnum.ENTITY.getNumber(), "null"))), () ->{
			QFBuilder qfBuilder1 = new QFBuilder("model", "=", modelId);
			qfBuilder1.and("scenario", "=", MemberReader.findScenaMemberByNum(outline.getModelNum(), ctxMap.get(DimTypesEnum.SCENARIO.getNumber())).getId());
			qfBuilder1.and("year", "=", MemberReader.findFyMemberByNum(outline.getModelNum(), ctxMap.get(DimTypesEnum.YEAR.getNumber())).getId());
			qfBuilder1.and("period", "=", MemberReader.findPeriodMemberByNum(outline.getModelNum(), ctxMap.get(DimTypesEnum.PERIOD.getNumber())).getId());

			List<QFilter> list = Lists.newArrayList(qfBuilder1.toArray());
			list.add(new QFilter("isdelete","=", "1"));
			// Without an entity in the string, the context entity id filters static rows by
			// orgunit and dynamic rows by merge.
			if (ctxMap.containsKey(DimTypesEnum.ENTITY.getNumber())) {
				list.add(new QFilter("orgunit", "=", MemberReader.findEntityMemberByNum(outline.getModelNum(), ctxMap.get(DimTypesEnum.ENTITY.getNumber())).getId()));
			} else {
				list.add(new QFilter("orgunit", "=", outline.getComputingContext().getScopeItems().get(DimTypesEnum.ENTITY.getNumber()).p1));
			}
			Map<String, List<Tuple<String,String,String>>> map = new HashMap<>(16);
			DynamicObjectCollection query = QueryServiceHelper.query("bcm_invrelation", "invrelatype,orgunit.number,shareholder.number,investeecompany.number", list.toArray(new QFilter[0]));
			for (DynamicObject dynamicObject : query) {
				// Static rows are grouped by their stored relation type value, with orgunit.number
				// as the organization.
				map.computeIfAbsent(dynamicObject.getString("invrelatype"), e -> new ArrayList<>()).add(Tuple.create(dynamicObject.getString("orgunit.number"),dynamicObject.getString("shareholder.number"),dynamicObject.getString("investeecompany.number")));
			}
			List<QFilter> list2 = Lists.newArrayList(qfBuilder1.toArray());
			list2.add(new QFilter("status","=","1"));
			list2.add(new QFilter("level","=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode()));

			if(ctxMap.containsKey(DimTypesEnum.ENTITY.getNumber())){
				list2.add(new QFilter("merge", "=", MemberReader.findEntityMemberByNum(outline.getModelNum(), ctxMap.get(DimTypesEnum.ENTITY.getNumber())).getId()));
			}else{
				list2.add(new QFilter("merge","=", outline.getComputingContext().getScopeItems().get(DimTypesEnum.ENTITY.getNumber()).p1));
			}
			DynamicObjectCollection query2 = QueryServiceHelper.query("bcm_dynamicstockratio", "shareholder.number,investeecompany.number,invchangetype.number,merge.number", list2.toArray(new QFilter[0]), "seqnum desc");
			for (DynamicObject dynamicObject : query2) {
				// Dynamic rows are grouped by change type number and added after the static rows,
				// taking merge.number as the organization.
				map.computeIfAbsent(dynamicObject.getString("invchangetype.number"), e -> new ArrayList<>()).add(Tuple.create(dynamicObject.getString("merge.number"),dynamicObject.getString("shareholder.number"),dynamicObject.getString("investeecompany.number")));
			}
			return map;
		});
		// Static script codes are translated through OWNER_TYPE_MAP to match the keys used above;
		// dynamic codes are looked up as given.
		List<Tuple<String,String,String>> tuples=res.get(OWNER_TYPE_MAP.containsKey(ownType.toString()) ? OWNER_TYPE_MAP.get(ownType.toString()) : ownType.toString());
		List<String[]> arr=new ArrayList<>(10);
		if (CollectionUtils.isEmpty(tuples)) {
			return null;
		}
		for (Tuple<String, String, String> tuple : tuples) {
			arr.add(new String[]{tuple.p1,tuple.p2,tuple.p3});
		}
		return arr.toArray(new Object[0]);
	}

	/**
	 * Renumbers the AIT_ sequence ids of extended-data rows for one data model. params[0] is the
	 * data model number, followed by an optional dimension string limited to SORT_SHIP_DIM_LIST
	 * and an optional array of [before, after] pairs, in that order. The model must exist. Only a
	 * context process of ADJ has an effect: the EntityInput rows of ADJ are loaded by model, data
	 * model, organization, scenario, year, period and currency, renumbered and saved.
	 */
	public static void sortXDMRows(IOutline outline, Object[] params) {
		String dataModel = params[0].toString();
		String dimStr = "";
		Object[][] sort = null;
		// With two arguments, a string second argument is the dimension string and anything else
		// is the array of sort pairs.
		if(params.length == 2){
			if(params[1] instanceof String){
				dimStr = (String) params[1];
			}else{
				sort = (Object[][])params[1];
			}
		}else if(params.length == 3){
			dimStr = (String) params[1];
			sort = (Object[][])params[2];
		}
		Map<String,String> ctxMap = new HashMap<>(4);
		//解析维度
		if(StringUtils.isNotEmpty(dimStr)){
			Map<String, String> dimMap = BizRuleUtil.parseDimStr(outline.getModelNum(), dimStr);
			if(!dimMap.isEmpty() && (new HashSet<>(dimMap.keySet())).retainAll(SORT_SHIP_DIM_LIST)){
				throw new BizRuleException(ResManager.loadKDString("sortXDMRows函数只支持指定组织、情景、财年、期间、币别维度。", "ScriptBuiltinInvokeHelper_26", "fi-bcm-business", new Object[0]));
			}
			ctxMap.putAll(dimMap);
		}

		ExtendsModel extendsModel = ExtendService.existExtendModel(dataModel, outline.getModelNum());
		if (extendsModel == null) {
			throw new BizRuleException(String.format(ResManager.loadKDString("不存在编码为“%s”的模型。", "ScriptBuiltinInvokeHelper_28", "fi-bcm-business", new Object[0]), dataModel));
		}

		// Any other process returns without changes, after the model check has run.
		if (!"ADJ".equals(outline.getComputingContext().getScopeItems().get(DimTypesEnum.PROCESS.getNumber()).p2)) {
			return;
		}

		ctxMap.putIfAbsent(DimTypesEnum.ENTITY.getNumber(), outline.getComputingContext().getScopeItems().get(DimTypesEnum.ENTITY.getNumber()).p2);
		ctxMap.putIfAbsent(DimTypesEnum.SCENARIO.getNumber(),outline.getComputingContext().getScopeItems().get(DimTypesEnum.SCENARIO.getNumber()).p2);
		ctxMap.putIfAbsent(DimTypesEnum.YEAR.getNumber(),outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber()).p2);
		ctxMap.putIfAbsent(DimTypesEnum.PERIOD.getNumber(),outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber()).p2);
		ctxMap.putIfAbsent(DimTypesEnum.CURRENCY.getNumber(),outline.getComputingContext().getScopeItems().get(DimTypesEnum.CURRENCY.getNumber()).p2);

		QFBuilder qfBuilder = new QFBuilder("modelnumber", "=", MemberReader.findModelSNumberById(MemberReader.findModelIdByNum(outline.getModelNum())));
		qfBuilder.and("datamodel", "=", dataModel);
		// An entity number containing _ keeps its second _-separated part, so P_E01 becomes E01.
		String entity = ctxMap.get(DimTypesEnum.ENTITY.getNumber()).contains("_") ? ctxMap.get(DimTypesEnum.ENTITY.getNumber()).split("_")[1] : ctxMap.get(DimTypesEnum.ENTITY.getNumber());
		qfBuilder.and("org", "=", entity);
		qfBuilder.and("scenario", "=", ctxMap.get(DimTypesEnum.SCENARIO.getNumber()));
		qfBuilder.and("year", "=", ctxMap.get(DimTypesEnum.YEAR.getNumber()));
		qfBuilder.and("period", "=", ctxMap.get(DimTypesEnum.PERIOD.getNumber()));
		qfBuilder.and("currency", "=", ctxMap.get(DimTypesEnum.CURRENCY.getNumber()));
		qfBuilder.and("process", "=", "ADJ");
		qfBuilder.and("audittrail", "=", "EntityInput");
		// Rows are loaded as full business objects ordered by sid so they can be changed and saved
		// back.
		DynamicObject[] sids  = BusinessDataServiceHelper.load("bcm_extenddata_bus","id, sid", qfBuilder.toArray(),"sid");
		if(sids.length > 0){
			if(sort != null && sort.length > 0){
				Map<Integer, List<DynamicObject>> seqMap = new HashMap<>(10);
				// Rows are grouped by the number after AIT_ before any change, so a swap such as
				// [[1,3],[3,1]] works: rows of AIT_1 become AIT_3 and the rows that were AIT_3
				// become AIT_1. Sids without that prefix stay as they are, and a suffix that is
				// not an integer makes Integer.valueOf throw.
				for (DynamicObject sid : sids) {
					String sidStr = sid.getString("sid");
					if(sidStr.startsWith("AIT_")){
						Integer before =  Integer.valueOf(sidStr.substring(4));
						seqMap.computeIfAbsent(before, e -> new ArrayList<>()).add(sid);
					}
				}
				// A before value with no matching row throws.
				for (Object[] seq : sort) {
					Integer before = Integer.valueOf(seq[0].toString());
					int after = Integer.parseInt(seq[1].toString());
					List<DynamicObject> list  = seqMap.get(before);
					if(CollectionUtils.isNotEmpty(list)){
						list.forEach(li -> li.set("sid", "AIT_" + after));
					}else{
						throw new BizRuleException(ResManager.loadKDString("指定前的序号不存在或指定后的序号重复。", "ScriptBuiltinInvokeHelper_27", "fi-bcm-business", new Object[0]));

					}
				}
				// After renaming, all loaded sids must be distinct; a pair [1,2] while AIT_2 is
				// left in place throws, for example.
				boolean distinct = sids.length != Arrays.stream(sids).map(di -> di.getString("sid")).distinct().count();
				if(distinct){
					throw new BizRuleException(ResManager.loadKDString("指定前的序号不存在或指定后的序号重复。", "ScriptBuiltinInvokeHelper_27", "fi-bcm-business", new Object[0]));
				}
			}else{
				// Without pairs the rows are numbered AIT_1, AIT_2 and so on in load order.
				int index = 1;
				for (DynamicObject sid : sids) {
					sid.set("sid", "AIT_" + index);
					index++;
				}
			}
			// Saved only when rows were found.
			SaveServiceHelper.save(sids);
		}

	}

	/**
	 * Translates amounts in the scope from the context entity's currency to the context currency.
	 * params[0] is the entity whose rate schema is read, params[1] the rate type number and
	 * params[2] the translation method name understood by ConvertTypeUtil. The accounts come from
	 * the scope, or, when it has no account filter, from the model's accounts whose exchange
	 * setting matches the rate type. ConvertTypeUtil builds the expressions, which run as one
	 * computing command on FMONEY through the builtin.
	 */
	public static void FTrans(IOutline outline, ScopeInfo info, Object[] params) {
		Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
		Long scenario = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1;
		Long yearId = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1;
		Long period = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1;
		BaseData baseData = new BaseData(modelId, scenario, yearId, period);
		ModelRate modelRate = ExchangeQueryHelper.getModeRate(baseData);
		String entity = params[0].toString();
		IDNumberTreeNode member = MemberReader.findEntityMemberByNum(outline.getModelNum(), entity);
		// An unknown entity number throws before any rate is read.
		if (member == IDNumberTreeNode.NotFoundTreeNode) {
			throw new BizRuleException(String.format(ResManager.loadKDString("不存在编码为“%s”的汇率方案。", "ScriptBuiltinInvokeHelper_31", "fi-bcm-business", new Object[0]), entity));
		}
		RateSchema rateSchema = modelRate.getRateSchema(member.getId());

		String tarCurrency = outline.getComputingContext().getScopeItems().get(PresetConstant.CURRENCY_DIM).p2;
		Long entityId = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p1;
		IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelId, entityId);
		RateModel rateData = ExchangeQueryHelper.getRateData(rateSchema, entityNode.getCurrency(), tarCurrency);
		// A missing rate model, a missing rate for the trimmed rate type or a zero rate throws, so
		// no expression is built with a rate of zero.
		if (rateData == null || rateData == RateModel.EMPTY_RATE_MODEL || rateData.getRateByNumber(params[1].toString().trim()) == null || rateData.getRateByNumber(params[1].toString().trim()).compareTo(BigDecimal.ZERO) == 0) {
			throw new BizRuleException(String.format(ResManager.loadKDString("组织%1$s在原币%2$s->目标币%3$s的汇率不存在，不执行折算，请查询“汇率管理”配置。", "ExtConvertServiceHelper_3", "fi-bcm-business", new Object[0]), entityNode.getNumber(), entityNode.getCurrency(), tarCurrency));
		}
		// An unknown translation method gives null and throws.
		ConvertFormulaEnum type = ConvertTypeUtil.getConvertType(params[2].toString());
		if (type == null) {
			throw new BizRuleException(String.format(ResManager.loadKDString("不支持的折算方式%1$s。", "ScriptBuiltinInvokeHelper_32", "fi-bcm-business", new Object[0]), params[2].toString()));
		}

		Optional<DimensionFilterItem> account = info.getFilters().stream().filter(e -> DimTypesEnum.ACCOUNT.getNumber().equals(e.getName())).findAny();
		List<String> accountList = new ArrayList<>(10);
		if (!account.isPresent()) {
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", modelId);
			// ClosingRate, AverageRate and UserdefinedRate select exchange 1, 2 and 3; any other
			// rate type with no account filter returns without translating.
			if ("ClosingRate".equals(params[1].toString().trim())) {
				qf.add("exchange", "=", "1");
			} else if ("AverageRate".equals(params[1].toString().trim())) {
				qf.add("exchange", "=", "2");
			} else if ("UserdefinedRate".equals(params[1].toString().trim())) {
				qf.add("exchange", "=", "3");
			} else {
				return;
			}
			qf.add("storagetype", "in", new String[]{StorageTypeEnum.STORAGE.getOIndex(), StorageTypeEnum.DEFAULT.getOIndex(), StorageTypeEnum.UNSHARE.getOIndex()});
			// The account list is cached globally under the MD5 of the filter text, so identical
			// filters share one query.
			String md5Key = kd.fi.bcm.fel.common.StringUtils.stringToMD5(qf.toString());
			accountList.addAll((List<String>) GlobalCacheServiceHelper.getOrLoadNode(md5Key, () -> {
				DataSet coll = QueryServiceHelper.queryDataSet("FTrans", "bcm_accountmembertree", "number", qf.toArray(), null);
				List<String> numbers = new ArrayList<>(32);
				coll.forEach(e -> numbers.add(e.getString("number")));
				return numbers;
			}));
		} else {
			accountList.addAll(account.get().getValues());
		}
		BaseConvertFormula baseConvertFormula = ConvertSchemeServiceHelper.getBaseConvertFormula(modelId, 0L);
		String afterAT = baseConvertFormula.getConvertAudittrial();
		// The scope's currency filter is removed and its account filter is replaced by the chosen
		// account list.
		List<DimensionFilterItem> dimensionFilterItems = new ArrayList<>(info.getFilters());
		dimensionFilterItems.removeIf(e -> DimTypesEnum.CURRENCY.getNumber().equals(e.getName()) || DimTypesEnum.ACCOUNT.getNumber().equals(e.getName()));
		dimensionFilterItems.add(new DimensionFilterItem(DimTypesEnum.ACCOUNT.getNumber(), accountList));
		// The last argument is true when the model's base convert formula returns no convert audit
		// trail.
		List<String> exps = ConvertTypeUtil.getDimensionFilterItems(
				modelId, outline, type, dimensionFilterItems,
				rateData.getRateByNumber(params[1].toString().trim()),
				entityNode.getCurrency(), tarCurrency, afterAT == null);

		ComputingCommandInfo command = new ComputingCommandInfo();
		command.setFilter(dimensionFilterItems);
		command.setMainMeaName("FMONEY");
		// Each expression is split by LambdaParser into a left part, set as the item's left side,
		// and a right part, set as its expression.
		for (String expression : exps) {
			AbstractLambdaExpressionItem item = new FelLambdaExpressionItem();
			org.apache.commons.lang3.tuple.Pair<String, String> pair = LambdaParser.parseExpression(expression);
			item.setExpressLeft(pair.getLeft());
			item.setExpression(pair.getRight());
			command.getExpressionItems().add(item);
		}
		outline.getBuiltin().executeOlapCommand(command);
	}

	/**
	 * Copies cube amounts that meet a numeric condition to target members. params come in pairs: a
	 * string array whose element 0 is a source dimension string and element 1 a condition such as
	 * >100, followed by a target dimension string. The scope's cells are loaded once on the money
	 * measure. For every cell and pair, a cell whose members agree with the source string and
	 * whose value satisfies the condition is added with the target members overriding its own, and
	 * all additions are saved together.
	 */
	public static void FReclass(IOutline outline, ScopeInfo info, Object[] params) {
		List<Pair<String[], String>> pairs = new ArrayList<>(10);
		for (int i = 0; i < params.length; i += 2) {
			Object src = params[i];
			Object tar = params[i + 1];
			// A source that is not an array or a target that is not a string throws the
			// parameter-size error for F_Reclass.
			if(!src.getClass().isArray() || !(tar instanceof String)){
				throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramSizeError"), "F_Reclass");
			}
			pairs.add(Pair.onePair((String[]) src, (String) tar));
		}
		Map<String, String> dimShort2NumMap = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
		List<String> selectDims = new ArrayList<>(dimShort2NumMap.values());
		Collection<DimensionFilterItem> targetFilters = info.getFilters();
		List<DimensionFilterItem> fixDims = new ArrayList<>();
		HashMap<String, Set<String>> memberMap = new HashMap<>();
		SelectCommandInfo selectCommandInfo = new SelectCommandInfo();
		// Dimensions with several members stay as row dimensions with a member filter; a single
		// member fixes the dimension and drops it from the selected dimensions; dimensions absent
		// from the scope, or whose filter has no values, are selected without a filter.
		for (DimensionFilterItem f : targetFilters) {
			String key = f.getName();
			List<String> values = f.getValues();
			int size = values.size();
			if (size > 1) {
				selectCommandInfo.addFilter(key, values.toArray(new String[0]));
				memberMap.put(key, new HashSet<>(values));
			} else if (size == 1) {
				fixDims.add(new DimensionFilterItem(key, values));
				selectDims.remove(key);
				selectCommandInfo.addFilter(key, values.toArray(new String[0]));
			}
		}
		selectCommandInfo.addDims(selectDims.toArray(new String[0]));
		selectCommandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
		OlapCommand olapCommand = new OlapCommand(outline.getBuiltin().getOlapConnection(), selectCommandInfo);
		CellSet cellSet = olapCommand.executeCellSet(StringMetadataBuilder.INSTANCE);
		// The cap is checked after loading and before any cell is processed.
		if (cellSet.getCount() > cellSet_max_count) {
			throw new IllegalArgumentException(String.format("getCellSet load data count must less than %d ,but count is %d", cellSet_max_count, cellSet.getCount()));
		}
		ScriptCellSet scriptCells = new ScriptCellSet(outline.getBuiltin().getOlapConnection(), cellSet, fixDims, selectDims,
				memberMap, dimShort2NumMap, outline.getComputingContext());
		Map<String, Integer> dimenisonIndexMap = scriptCells.getDimenisonIndexMap();
		Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
		List<List<Object>> addParams = new ArrayList<>(10);
		for (ScriptCell scriptCell : scriptCells) {
			for (Pair<String[], String> pair : pairs) {
				String dimStr = pair.p1[0];
				String condition = pair.p1[1];
				Map<String, String> dimMap = BizRuleUtil.parseDimStr(outline.getModelNum(), dimStr);
				boolean isSuit = true;
				Map<String, String> dimMemMap = new HashMap<>(16);
				for (Map.Entry<String, Integer> entry : dimenisonIndexMap.entrySet()) {
					// Keys found in the short-number map are skipped, as are dimensions with a
					// negative index.
					if (shortNums.containsKey(entry.getKey())) {
						continue;
					}
					Integer index = dimenisonIndexMap.get(entry.getKey());
					String temp = dimMap.get(entry.getKey());
					if (index < 0) {
						continue;
					}
					String mem = scriptCell.getMembersKey().getKey(index);
					// A dimension not named in the source string matches any member; a named one
					// must equal the cell's member exactly.
					if (temp != null && !mem.equals(temp)) {
						isSuit = false;
						break;
					}
					dimMemMap.put(entry.getKey(), mem);
				}
				if(isSuit){
					Object value = cellSet.get(scriptCell.getMembersKey(), FacTabFieldDefEnum.FIELD_MONEY.getField());
					// Cells without a numeric value are skipped.
					if(!(value instanceof Number)){
						continue;
					}
					Map<String, String> tarMap = BizRuleUtil.parseDimStr(outline.getModelNum(), pair.p2);
					// Target members overwrite the cell's members of the same dimension; each
					// added row is the value followed by dimension@member entries.
					dimMemMap.putAll(tarMap);
					List<Object> mems = new ArrayList<>(tarMap.size() + 1);
					mems.add(value);
					for (Map.Entry<String, String> entry : dimMemMap.entrySet()) {
						mems.add(entry.getKey() + "@" + entry.getValue());
					}
					// Two-character operators <>, >= and <= are tested first and compared with the
					// text after them; otherwise a single >, < or = must appear and the text after
					// the first character is compared. For example >=100 with value 250 compares
					// 250 to 100 and adds the row, while =0 matches 0.00 because compareTo ignores
					// scale. A condition with no operator throws.
					if (!condition.contains("<>") && !condition.contains(">=") && !condition.contains("<=")) {
						if (!condition.contains(">") && !condition.contains("<") && !condition.contains("=")) {
							throw new IllegalArgumentException(String.format("condition %s not support", condition));
						}
						int compare = (new BigDecimal(value.toString())).compareTo(new BigDecimal(condition.substring(1)));
						if (condition.contains(">")) {
							if (compare > 0) {
								addParams.add(mems);
							}
						} else if (condition.contains("<")) {
							if (compare < 0) {
								addParams.add(mems);
							}
						} else if (condition.contains("=")) {
							if (compare == 0) {
								addParams.add(mems);
							}
						}
					} else {
						int compare = (new BigDecimal(value.toString())).compareTo(new BigDecimal(condition.substring(2)));
						if (condition.contains("<>")) {
							if (compare != 0) {
								addParams.add(mems);
							}
						} else if (condition.contains(">=")) {
							if (compare >= 0) {
								addParams.add(mems);
							}
						} else if (condition.contains("<=")) {
							if (compare <= 0) {
								addParams.add(mems);
							}
						}
					}
				}
			}

		}
		// Additions go into the cell set and are written by one save after all cells are checked.
		if (!addParams.isEmpty()) {
			for (List<Object> addParam : addParams) {
				scriptCells.add(addParam.toArray());
			}
			scriptCells.save();
		}
	}

    /**
     * Evaluates journal-entry formulas for the context and returns their values keyed by the
     * argument text. Each argument is a string a|b|c or a|b|c|d, or an array of such strings,
     * formatted into GETJLENTRY with the fourth part empty when absent. A CalculateService built
     * from the context's model, year, period, scenario, entity, process and currency runs all
     * formulas in one batch on the CM_COMMON pool. A formula that evaluates to a Throwable yields
     * its message; other values are converted to BigDecimal.
     */
    public static JSONObject getJLEntry(IOutline outline, Object[] customParams) {
        String formulaTmpStr = "GETJLENTRY(\"%s\",\"%s\",\"%s\",\"%s\")";
        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        Long yearId = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1;
        Long scenarioId = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1;
        Long periodId = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1;
        // Shared between the pool task and this thread and keyed by the original argument text, so
        // a repeated argument is added once.
        Map<String,ExpressStatus> result = new ConcurrentHashMap<>(16);
        AtomicReference<CalculateService> calcServiceRef =  new AtomicReference<>();
        // The task runs through batchExecute4Await and results are read after it returns; if no
        // CalculateService was stored by then, the returned object is empty.
        ThreadPoolService.getInstance(BCMThreadPoolDefEnum.CM_COMMON).batchExecute4Await(Collections.singletonList((Runnable) () -> {
			CalContext calContext = new CalContext(outline.getModelNum(), modelId, yearId, periodId, scenarioId);
			IDNumberTreeNode entityId = MemberReader.findEntityMemberById(outline.getModelNum(), outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p1);
			// The scheme id is read from the entity member's cslscheme.id property.
			calContext.setProperty("cslscheme", entityId.getProperty("cslscheme.id"));
			calContext.setProperty("model", modelId);
			calContext.setProperty("modelId", modelId);
			calContext.setProperty("modelNum", outline.getComputingContext().getOutline().getModelNum());
			calContext.setProperty("yearId", yearId);
			calContext.setProperty("year", outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2);
			calContext.setProperty("periodId", periodId);
			calContext.setProperty("period", outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2);
			calContext.setProperty("scenarioId", scenarioId);
			calContext.setProperty("scenario", outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2);
			calContext.setProperty("orgId", entityId.getId());
			calContext.setProperty("executeOrgId", entityId.getId());
			calContext.setProperty("orgUnitNumber", entityId.getNumber());
			calContext.setProperty(DimTypesEnum.PROCESS.getShortNumber(), outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p2);
			calContext.setProperty("currency", outline.getComputingContext().getScopeItems().get(PresetConstant.CURRENCY_DIM).p2);
			CalculateService calcService = new CalculateService(calContext);
			for (Object formula : customParams) {
				String expr;
				if (formula != null && formula.getClass().isArray()) {
					int length = Array.getLength(formula);
					for (int i = 0; i < length; i++) {
						if (!result.containsKey(expr = String.valueOf(Array.get(formula, i)))) {
							String[] params = expr.split("\\|");
							// For example A|B|C becomes GETJLENTRY("A","B","C","").
							expr = String.format(formulaTmpStr, params[0], params[1], params[2], params.length < 4 ? "" : params[3]);
							result.put(String.valueOf(Array.get(formula, i)), calcService.addCalculateExpress(expr));
						}
					}
				} else {
					if (!result.containsKey(expr = String.valueOf(formula))) {
						String[] params = expr.split("\\|");
						expr = String.format(formulaTmpStr, params[0], params[1], params[2], params.length < 4 ? "" : params[3]);
						result.put(String.valueOf(formula), calcService.addCalculateExpress(expr));
					}
				}
			}
			// All formulas are calculated in one batch before any value is read.
			calcService.batchCalculate();
			calcServiceRef.set(calcService);
		}));
        JSONObject jsonObject = new JSONObject();
		if (calcServiceRef.get() != null) {
			result.forEach((key, value) -> {
				Object val = calcServiceRef.get().evalExpress(value);
				if (val instanceof Throwable) {
					jsonObject.put(key, ((Throwable) val).getMessage());
				} else {
					jsonObject.put(key, InvestUtils.convertToBigDecimal(val));
				}
			});
		}
        return jsonObject;
    }

	/**
	 * Queries check records for a scope described by a map in params[0]; any other first argument
	 * gives an empty list. The map is copied before changes. Optional keys modelNum, scenarioNum,
	 * yearNum, periodNum and currencyNum override the model and context members, and the builtin
	 * args checkTmplId and mergeEntityId, when not 0, add further keys. The copied map goes whole
	 * to CheckLinkQueryHelper.queryCheckRecordInfo with the resolved ids.
	 */
	public static List<CheckRecordInfo> getCheckRecordInfo(IOutline outline, Object[] params) {
		List<CheckRecordInfo> result = new ArrayList<>();
		if (params[0] instanceof Map) {
			Map param = new HashMap<>((Map)params[0]);
			// modelNum here is matched as a show number; a result of 0 throws.
			Long modelId = param.get("modelNum") == null ? MemberReader.findModelIdByNum(outline.getModelNum()) :MemberReader.findModelIdByShowNum(param.get("modelNum").toString());
			if (modelId == 0L) {
				throw new BizRuleException(ResManager.loadKDString("体系编码不存在。", "ScriptBuiltinInvokeHelper_34", "fi-bcm-business", new Object[0]));
			}
			Long checkTmplId = LongUtil.toLong2(outline.getBuiltin().getArgs().get("checkTmplId"));
			// A check template id of 0 means none; otherwise the map gains that template id, the
			// check-adjust creation type and status 1.
			if (checkTmplId != 0L) {
				param.put("checkTmplId", checkTmplId);
				param.put("reportType", CheckCreateTypeEnum.CHECKADJUST_CREATE.value);
				param.put("status", "1");
			}
			Long headEntityId = LongUtil.toLong2(outline.getBuiltin().getArgs().get("mergeEntityId"));
			if (headEntityId != 0L) {
				param.put("mergeEntityId", headEntityId);
			}
			String modelNum = MemberReader.findModelNumberById(modelId);
			Long scenarioId = param.get("scenarioNum") == null ? outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1
					: MemberReader.findScenaMemberByNum(modelNum, param.get("scenarioNum").toString()).getId();
			Long yearId = param.get("yearNum") == null ? outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1
					: MemberReader.findFyMemberByNum(modelNum, param.get("yearNum").toString()).getId();
			Long periodId = param.get("periodNum") == null ? outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1
					: MemberReader.findPeriodMemberByNum(modelNum, param.get("periodNum").toString()).getId();
			Long currencyId = param.get("currencyNum") == null ? outline.getComputingContext().getScopeItems().get(PresetConstant.CURRENCY_DIM).p1
					: MemberReader.findCurrencyMemberByNum(modelNum, param.get("currencyNum").toString()).getId();
			// An id of -1 is taken as an unknown member number and throws.
			if (scenarioId == -1 || yearId == -1 || periodId == -1 || currencyId == -1) {
				throw new BizRuleException(ResManager.loadKDString("情景、财年、期间或币别成员填写错误。", "ScriptBuiltinInvokeHelper_35", "fi-bcm-business", new Object[0]));
			}
			result.addAll(CheckLinkQueryHelper.queryCheckRecordInfo(modelId,scenarioId,yearId,periodId,currencyId,param));
		}
		return result;
	}

	/**
	 * Passes the CheckRecordInfo elements of the list in params[0] to CheckRecordBizRuleHelper for
	 * update; other elements, and calls without a list, are ignored.
	 */
	public static void updateCheckRecordInfo(IOutline outline, Object[] params) {
		if (params.length > 0 && params[0] instanceof List) {
			List<Object> datas = (List<Object>) params[0];
			CheckRecordBizRuleHelper.updateCheckRecordInfo(datas.stream().filter(e -> e instanceof CheckRecordInfo).map(e -> (CheckRecordInfo) e).collect(Collectors.toList()));
		}
	}

}
