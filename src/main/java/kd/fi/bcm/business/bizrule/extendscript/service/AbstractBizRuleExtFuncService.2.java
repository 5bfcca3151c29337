package kd.fi.bcm.business.bizrule.extendscript.service;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService {
    private static final Set<String> compareConditions=Sets.newHashSet("<=","<",">",">=");

	/**
	 * 拼接所有维度的 维度.成员 串，背景维度优先，流程维度 EIRpt/ERAdj 分别换成 IRpt/RAdj
	 */
	private String getTotalDimStr(Map<String, String> targetDimMap, Long modelId,
			Map<String, Pair<Long, String>> scopeItems) {
		StringBuilder sb = new StringBuilder();
		Set<String> dims = MemberReader.getDimNumberMapNameById(modelId).keySet();
		int i = 0;
		for (String dim : dims) {
			String memberNum;
			// A background scope member overrides the target map. If neither has the dimension,
			// the text "null" is appended.
			if (scopeItems.get(dim) != null) {
				memberNum = (String) scopeItems.get(dim).p2;
				if (DimTypesEnum.PROCESS.getNumber().equals(dim) && "EIRpt".equals(memberNum)) {
					memberNum = "IRpt";
				} else if (DimTypesEnum.PROCESS.getNumber().equals(dim) && "ERAdj".equals(memberNum)) {
					memberNum = "RAdj";
				}
			} else {
				memberNum = targetDimMap.get(dim);
			}
			sb.append(dim).append(".").append(memberNum);
			// The index tracks position so no comma follows the last dimension.
			if (i != dims.size() - 1) {
				sb.append(",");
			}
			i++;
		}
		return sb.toString();
	}

    @Override
	public String[] xSyn(IOutline outline, Map<String, Object> hashMap, Object[] params) {

		// This rejects an empty or odd-length argument list before any parsing, so each dimension
		// string always has a result set after it.
		if (params.length == 0 || params.length % 2 != 0) {
			throw new BizRuleException(
					ResManager.loadKDString("参数必须成对出现，每个目标维度组合后面需跟随一个拓展数据getColSumSet返回的对象。", "ScriptBuiltinExtHelper_42", "fi-bcm-business", new Object[0]));
		}
		List<String> dimStrList = new LinkedList<>();
		List<ExtendResultSet> resultSetList = new LinkedList<>();
		for (Object param : params) {
			// An even count of items taken so far means a dimension string is expected next, and
			// an odd count means an ExtendResultSet. For example, ("A", rs1, "B", rs2) passes, but
			// ("A", "B") fails at its second item.
			if ((((dimStrList.size() + resultSetList.size()) % 2 == 0) && !(param instanceof String))
					|| (((dimStrList.size() + resultSetList.size()) % 2 != 0)
							&& !(param instanceof ExtendResultSet))) {
				throw new BizRuleException(
						ResManager.loadKDString("参数必须成对出现，每个目标维度组合后面需跟随一个拓展数据getColSumSet返回的对象。", "ScriptBuiltinExtHelper_42", "fi-bcm-business", new Object[0]));
			}
			if ((dimStrList.size() + resultSetList.size()) % 2 == 0) {
				dimStrList.add((String) param);
			} else {
				resultSetList.add((ExtendResultSet) param);
			}
		}

		Collection<String> dimNumbers = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum()).values();
		Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
		Map<String, List<String>> extendModelDimNumMap = getExtendModelDimNums(resultSetList, dimNumbers);

		// Whenever "v(" appears anywhere in the string, this drops its first three and last two
		// characters. It does not check that "v(" is at the start.
		dimStrList = dimStrList.stream()
				.map(dimStr -> dimStr.contains("v(") ? dimStr.substring(3, dimStr.length() - 2) : dimStr)
				.collect(Collectors.toList());
		List<Map<String, String>> dimNumMap = new ArrayList<>(10);
		for (String dimStr : dimStrList) {
			dimNumMap.add(BizRuleUtil.parseDimStr(outline.getModelNum(), dimStr));
		}
		List<String> expressions = new ArrayList<>();
		List<String> deleteDimStrList = new LinkedList<>();
		List<DynamicObject> logs = addExpressions(resultSetList, dimNumbers, extendModelDimNumMap, dimNumMap,
				expressions, outline, hashMap, deleteDimStrList);
		// 先删除旧日志，后插入新日志
		if (!logs.isEmpty()) {
			QFBuilder qf = new QFBuilder("model", "=", modelId);
			qf.and("dimstr", "in", deleteDimStrList);
			DeleteServiceHelper.delete("bcm_extendsynlog", qf.toArray());
			SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
		}
		return expressions.toArray(new String[0]);
	}

    public static List<DynamicObject> getExtNodeListById(DynamicObject extmodel) {
        Map<Object, DynamicObject> extMap = BusinessDataServiceHelper.loadFromCache("bcm_extmodelfield", 
        		"id,extfield",
        		new QFilter("extmodelid", "=", extmodel.getLong("id")).toArray(), 
        		"sequence,extfield.number");
        return new ArrayList<>(extMap.values());
    }

	private QFilter addXdmScopeFilter(ExtendsModel extendsModel, XDMScopeInfo xdmScopeInfo, IOutline outline,
			Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap) {
		
		Map<String, QFilter> filterMap = new HashMap<>(16);  // 默认维度filter
		// This always-true seed lets every later condition be attached with and().
		QFilter qf = new QFilter("1", "=", 1);
		// The dimension-to-field mapping is cached per thread and per model, so repeated calls in
		// one thread reuse it.
		Map<String, String> memberToFieldMap = ThreadCache.get("addXdmScopeFilter" + extendsModel.getModelId(),
				() -> DimensionServiceHelper.getDimensionNumMapped(extendsModel.getModelId()));
		Map<String, QFilter> compareFilterMap = new HashMap<>(16);  // 处理范围查询filter
		Set<String> contextDims = outline.getComputingContext().getScopeItems().keySet();
		for (XDMDimensionFilterItem item : xdmScopeInfo.getXdmFilters()) {
			List<Object> values = item.getValues();
			String number = item.getName();
			Optional<ExtFieldEntry> optional = extendsModel.getExtFieldEntry().stream()
					.filter(ext -> ext.getExtField().getNumber().equals(number)).findFirst();
			if (optional.isPresent()) {
				// A null here means the value list did not fit the field type or condition. The
				// item is then skipped below, unless it is an is null / is not null test.
				values = changeValues(values, optional.get(), item.getCondition());
			}
			// is null / is not null 条件单独处理
			if ("is null".equals(item.getCondition()) || "is not null".equals(item.getCondition())) {
				Object value = null;
				FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(item.getName());
				String mapKey;
				if (null != fieldEntry) {
					if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
						mapKey = fieldEntry.getExtField().getMapped();
						String dataType = fieldEntry.getExtField().getDataType();
						if (dataType.equals(DataTypeEnum.TXT.getOIndex())) {
							value = " ";
						} else if (dataType.equals(DataTypeEnum.ENUMTP.getOIndex())) {
							// 枚举类型更复杂一些
							long enumItemId = fieldEntry.getExtField().getEnumItemId();
							DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(enumItemId,
									"bcm_enumitem");
							String enumDataType = object.getString("datatype");
							if (enumDataType.equals(DataTypeEnum.CURRENCY.getOIndex())
									|| enumDataType.equals(DataTypeEnum.PROPORTION.getOIndex())) {
								// 插入的类型如果是数值金额类型，那么比较的值只能 = 0
								value = 0;
							} else if (enumDataType.equals(DataTypeEnum.UNCURRENCY.getOIndex())
									|| enumDataType.equals(DataTypeEnum.TXT.getOIndex())) {
								// 反之，只能 = " "
								value = " ";
							}
							
						} else if(!dataType.equals(DataTypeEnum.DATETP.getOIndex())) {
							// 数值插入的类型
							value = 0;
						}
					} else { // 默认维度
						// Default dimensions are filtered on the lower-cased dimension number.
						mapKey = fieldEntry.getDimension().getNumber().toLowerCase();
						// 默认维度的空值按 " " 比较
						value = " ";
					}
					// 如果value = null 那么比较的时候只能 = null
					if (value == null) {
						qf.and(mapKey,item.getCondition(), null);
					} else {
						// is null 替换为 =，is not null 替换为 !=
						qf.and(mapKey,item.getCondition().equals("is null")?"=":"!=", value);
					}
				}

				continue;
			}
			if (values != null) {
				// 维度不在上下文中，且不是审计线索维度
				if (!contextDims.contains(number) && !DimTypesEnum.AUDITTRIAL.getNumber().equals(number)) {
					QFilter tempQf = getQfilterByXdmFilterAndValues(extendsModel, item, values, memberToFieldMap);
					// > >= < <= 属于范围过滤，同一字段的范围条件用 and 合并
					if(compareConditions.contains(item.getCondition())) {
						// Range conditions are kept only for extension fields. A range condition
						// on a default dimension adds no filter at all.
						if(optional.isPresent()) {
							if(compareFilterMap.containsKey(number)) {
								compareFilterMap.put(number, compareFilterMap.get(number).and(tempQf));
							}else {
								compareFilterMap.put(number, tempQf);
							}
						}
					}else {
						// Non-range conditions on the same field are OR-combined. For example, two
						// "in" items on one field match either list.
						if(filterMap.containsKey(number)) {
							filterMap.put(number, filterMap.get(number).or(tempQf));
						}else {
							filterMap.put(number, tempQf);
						}
							
					}
				} else {
					// 上下文中的维度和审计线索维度，作为查询维度参数
					dimNumMap.put(item.getName(), values.toArray(new String[0]));
					dimQcpMap.put(number, item.getCondition());
				}
			}
		}
		// Different fields are AND-combined. When a field has both kinds of condition, they are
		// OR-combined first. The range entry is then removed so the loop below does not add it a
		// second time.
		for (Map.Entry<String, QFilter> entry : filterMap.entrySet()) {
			if(compareFilterMap.containsKey(entry.getKey())) {
				qf.and(entry.getValue().or(compareFilterMap.get(entry.getKey())));
				compareFilterMap.remove(entry.getKey());
			}else {
				qf.and(entry.getValue());
			}
		}
		for (Map.Entry<String, QFilter> entry : compareFilterMap.entrySet()) {
			qf.and(entry.getValue());
		}
		
		return qf;
	}

    private Map<String, Set<String>> getBigMembersInData(XDMScopeInfo xdmScopeInfo) {
		Map<String, Set<String>> res = new HashMap<>();
		for (XDMDimensionFilterItem item : xdmScopeInfo.getXdmFilters()) {
			List<Object> values = item.getValues();
			String name = item.getName();
			// 只记录成员数达到500000的 in 条件
			if ("in".equals(item.getCondition()) && values != null && values.size() >= 500000) {
				res.put(name, values.stream().map(Object::toString).collect(Collectors.toSet()));
			}
		}
		return res;
	}

	private QFilter getQfilterByXdmFilterAndValues(ExtendsModel extendsModel, XDMDimensionFilterItem item,
			List<Object> values, Map<String, String> memberToFieldMap) {
		FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(item.getName());
		String field;
		if (fieldEntry == null) {
			throw new BizRuleException(
					String.format(ResManager.loadKDString("模型中不存在该维度或字段%s。", "ScriptBuiltinExtHelper_35",
							"fi-bcm-business", new Object[0]), item.getName()));
		}
		if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
			// 拓展字段使用映射的实际字段
			field = fieldEntry.getExtField().getMapped();
		} else {
			if (memberToFieldMap.containsKey(item.getName())) {
				field = memberToFieldMap.get(item.getName());
			} else {
				throw new BizRuleException(
						String.format(ResManager.loadKDString("模型中不存在该维度或字段%s。", "ScriptBuiltinExtHelper_35",
								"fi-bcm-business", new Object[0]), item.getName()));
			}
		}
		// "in" and "not in" take the whole list as one filter. Any other condition builds one
		// filter per value, OR-combined. An empty list returns null.
		if ("in".equals(item.getCondition()) || "not in".equals(item.getCondition())) {
			return new QFilter(field, item.getCondition(), values);
		} else {
			QFilter likeQf = null;
			for (Object obj : values) {
				if (null == likeQf) {
					likeQf = new QFilter(field, item.getCondition(), obj);
				} else {
					likeQf.or(new QFilter(field, item.getCondition(), obj));
				}
			}
			return likeQf;
		}
	}

	private static List<Object> changeValues(List<Object> values, ExtFieldEntry extend, String condition) {
        String fieldmapped = extend.getExtField().getMapped();
        // like and not like are allowed only on fields mapped to textext. "<=" and ">" need a
        // numext or dateext field.
        if(("not like".equals(condition)||"like".equals(condition)) && !fieldmapped.contains("textext")){
            return null;
        }
        if(("<=".equals(condition)||">".equals(condition)) && !fieldmapped.contains("numext") && !fieldmapped.contains("dateext")){
        	return null;
        }
        if (values == null) {
            return null;
        }
        if(fieldmapped.contains("dateext")){
            return values.stream().map(DateTimeUtils::trans2DateFilter4BizRule).collect(Collectors.toList());
        }
        if(fieldmapped.contains("textext")){
            return values.stream().map(Object::toString).collect(Collectors.toList());
        }
        if(fieldmapped.contains("numext")){
        	try {
        		// Numbers are scaled to 15 decimals with half-up rounding, so "1.5" becomes
        		// 1.500000000000000. One unparsable value makes the whole list null.
        		return values.stream().map(obj -> new BigDecimal(obj.toString()).setScale(15,BigDecimal.ROUND_HALF_UP)).collect(Collectors.toList());
        	}catch (Exception e) {
        		return null;
        	}
        }
        // A field mapping containing none of dateext, textext or numext always yields null.
        return null;
    }

    public String getShowNumberByModelNum(String modelNum) {
        // An unknown model number throws rather than returning null.
        DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "shownumber", new QFilter("number", "=", modelNum).toArray());
        if(doj == null){
            throw new KDBizException(
                    ResManager.loadKDString("体系不存在。", "ScriptBuiltinExtHelper_14", "fi-bcm-business", new Object[0]));
        }
        return doj.getString("shownumber");
    }


	private String checkExpression(String[] expressions, Map<String, String> numToFieldMap) {
        String message = "";
		for (String expression : expressions) {
			if(!expression.contains("=")){
                // A missing "=" returns at once, with a message under a different resource key
                // from the other syntax error.
                return ResManager.loadKDString("xRuns函数中计算表达式定义错误。", "ScriptBuiltinExtHelper_13", "fi-bcm-computing", new Object[0]);
			}
			String targetNum = expression.substring(0,expression.indexOf("=")).trim();
			// The target must be a single name. "a+b = c" splits into two parts and is rejected.
			// The check stops at the first error, and an empty message means every expression
			// passed.
			if(StringUtils.isEmpty(targetNum) || targetNum.split("[+\\-*/=]").length>=2){
                message = ResManager.loadKDString("xRuns函数中计算表达式定义错误。", "ScriptBuiltin_44", "fi-bcm-computing", new Object[0]);
				break;
			}
			String field = numToFieldMap.get(targetNum);
			if(StringUtils.isEmpty(field)){
                message = String.format(ResManager.loadKDString("xRuns函数%s字段不存在，请检查。", "ScriptBuiltinExtHelper_15", "fi-bcm-computing", new Object[0]),targetNum);
				break;
			}
			if(!field.contains("numext")){
                message = String.format(ResManager.loadKDString("xRuns函数中指定的字段“%s”的数据类型无法执行相关计算。", "ScriptBuiltinExtHelper_16", "fi-bcm-computing", new Object[0]),targetNum);
				break;
			}
		}
		return message;
	}

	private void getNumToValueMap(FelEngine felEngine,List<EDColumn> edColumns,List<Object> values){
		for(EDColumn edColumn:edColumns){
			// Each column's model name is bound in the FEL context to the row value at that
			// column's index.
			felEngine.getContext().set(edColumn.getMdName(),values.get(edColumn.getColIndex()));
		}
	}


	private ExtendResultSet getExtendModel(String dataModelNum, IOutline outline, XDMScopeInfo xdmScopeInfo,
			String defaultAudit) {
		Map<String, String[]> dimNumMap = new HashMap<>(16);
		Map<String, String> dimQcpMap = new HashMap<>(16);
		ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
		if (null == extendsModel) {
			throw new BizRuleException(
					String.format(
							ResManager.loadKDString("不存在编码为%s的拓展数据模型。", "AbstractBizRuleExtFuncService_1", "fi-bcm-business", new Object[0]),
							dataModelNum));
		}
		
		// A scope with more than one background dimension is rejected before any filter is built.
		if (BizRuleUtil.isXDMScopeMultiDim(xdmScopeInfo)) {
			throw new BizRuleException(ResManager.loadKDString("拓展维规则背景维度只能有一个，请修改后重试。", "ScriptBuiltinExtHelper_54", "fi-bcm-business", new Object[0]));
		}
		
		
		checkValidXDMScopeInfo(extendsModel,xdmScopeInfo);
		QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
		return getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap,defaultAudit);
	}

	private ExtendResultSet getExtendDataModel(ExtendsModel extendsModel, IOutline outline, QFilter xRunsQfilter,
			Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, String defaultAudit) {
		// This fills the two maps in place, so the query sees the background defaults.
		getQueryParams(outline, dimNumMap, dimQcpMap, defaultAudit);
        return ExtendService.queryData(extendsModel, dimNumMap, dimQcpMap, outline, xRunsQfilter);
	}

	/**
	 * 查询拓展数据的 DataSet，审计线索维度默认取 ATTotal
	 */
	private DataSet getExtendDataSet(ExtendsModel extendsModel, IOutline outline, QFilter xRunsQfilter,
			Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap) {
		getQueryParams(outline, dimNumMap, dimQcpMap, "ATTotal");
        return ExtendService.queryDataSet(extendsModel, dimNumMap, dimQcpMap, outline, xRunsQfilter);
	}

	/**
	 * 补全用于查询拓展数据的维度
	 */
	private void getQueryParams(IOutline outline, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, String defaultAudit) {
		
		// 当前背景条件
		outline.getComputingContext().getScopeItems().forEach((key, value) -> {
				// 维度未指定成员时使用当前背景成员
				if(((!dimNumMap.containsKey(key)) || dimNumMap.get(key).length == 0)) {
					dimNumMap.put(key, new String[] {(String) value.p2});
				}
				// A dimension without a comparison operator defaults to "in".
				if(!dimQcpMap.containsKey(key)) {
					dimQcpMap.put(key, "in");
				}
		});
		// The audit trail dimension falls back to defaultAudit only when no filter supplied it.
		if (!dimNumMap.containsKey(DimTypesEnum.AUDITTRIAL.getNumber())) {
			dimNumMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{defaultAudit});
			dimQcpMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), "in");
		}
	}

	private String getGroupKeyByDims(EDRow row, List<String> dimSets) {
		StringBuilder sb=new StringBuilder();
		for(String dim:dimSets){
			List<Object> values = row.getValues();
			// Values are concatenated in dimSets order, with no separator between them.
			sb.append(values.get(row.getMetaData().getColIndex(dim)));
		}
		return sb.toString();
	}

}
