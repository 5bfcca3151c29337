package kd.fi.bcm.business.bizrule.extendscript.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.computing.model.NormalFilterItem;
import kd.fi.bcm.computing.model.SpecialFilterItem;
import kd.fi.bcm.computing.model.WhenFilterItem;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class AbstractBizRuleExtFuncService implements IBizRuleExtFuncService {

	@Override
	public void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap,
			String dataModelNum, Object value, String colNumber, String investOrg, String investedOrg,
			String ownType, boolean isCustomed, String mergeOrg) {
	}

	@Override
	public void insertRow(IOutline outline, String dataModelNum, List<InvEDSaveComInfo> saveCommands, String investOrg,
			String investedOrg, String ownType, String columns, Object[] values, boolean isCustomed,
			String mergeOrg) {
	}

	@Override
	public void delRows(IOutline outline, String dataModelNum, String investOrg, String investedOrg, String ownType,
			boolean isCustomed, String mergeOrg) {
	}

	@Override
	public Object getColValue(IOutline outline, long id, String number,
			String dataModelNum, String investOrg, String investedOrg, String ownType, boolean isCustomed,
			Map<String, String> dimMap, String mergeOrg) {
		return null;
	}

	/**
	 * Builds the allowed values for each context or audit-trail dimension: values from filter
	 * items come first, then scope values fill any dimension not filtered. It throws if a special
	 * item uses a context dimension, names a missing field, or if a scope dimension ends up with
	 * more than one value.
	 */
	private Map<String, Set<String>> checkDimFilter(IOutline outline, List<WhenFilterItem> filterItems, ExtendsModel srcExtendModel, ExtendsModel targetExtendModel) {
		Map<String, Set<String>> result = new HashMap<>();
		Set<String> ctxDims = new HashSet<>(outline.getComputingContext().getScopeItems().keySet());
		// Audit trail is not a scope item, but it is added so that filters on it are kept as
		// context values rather than treated as model fields.
		ctxDims.add(DimTypesEnum.AUDITTRIAL.getNumber());

		for (WhenFilterItem filterItem : filterItems) {
			List<NormalFilterItem> normals = filterItem.getNormals();
			for (NormalFilterItem normal : normals) {
				if (ctxDims.contains(normal.getCol())) {
					result.putIfAbsent(normal.getCol(), new HashSet<>());
					// An "=" condition gives one value; any other condition takes the value list.
					// A later item on the same column replaces the earlier set.
					result.put(normal.getCol(), "=".equals(normal.getCondition()) ? Collections.singleton(normal.getValue()) : new HashSet<>(normal.getValues()));
				}
			}

			for (SpecialFilterItem special : filterItem.getSpecials()) {
				if (ctxDims.contains(special.getSrcCol()) || ctxDims.contains(special.getTarCol())) {
					throw new BizRuleException(String.format(
							ResManager.loadKDString(
									"函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。",
									"ScriptBuiltinExtHelper_47", "fi-bcm-computing", new Object[0]),
							ResManager.loadKDString("暂不支持上下文及审计线索维度作为源和目标同时筛选的条件。",
									"ScriptBuiltinExtHelper_55", "fi-bcm-computing", new Object[0])));
				}
				// When the source column is not a context dimension, it must be a source-model
				// field and the target column must be a target-model field.
				if (!ctxDims.contains(special.getSrcCol()) && (
						srcExtendModel.getFieldEntryByNumber(special.getSrcCol()) == null
								|| null == targetExtendModel.getFieldEntryByNumber(special.getTarCol()))) {
					throw new BizRuleException(String.format(
							ResManager.loadKDString(
									"函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。",
									"ScriptBuiltinExtHelper_47", "fi-bcm-computing", new Object[0]),
							ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码。",
									"ScriptBuiltinExtHelper_53", "fi-bcm-computing", new Object[0])));
				}
			}
		}
		// add the set dim value
		for (Map.Entry<String, Pair<Long, String>> scopeItem : outline.getComputingContext().getScopeItems().entrySet()) {
			// Dimensions with no filter take the single scope value held in p2.
			if (!result.containsKey(scopeItem.getKey())) {
				result.put(scopeItem.getKey(), Collections.singleton(scopeItem.getValue().p2));
			} else {
				// Only scope dimensions are checked here, so audit-trail values can stay plural
				// unless the scope also has that dimension.
				if (result.get(scopeItem.getKey()).size() > 1) {
					throw new BizRuleException(String.format(
							ResManager.loadKDString(
									"函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。",
									"ScriptBuiltinExtHelper_47", "fi-bcm-computing", new Object[0]),
							ResManager.loadKDString("暂不支持指定多个上下文维度值。",
									"ScriptBuiltinExtHelper_54", "fi-bcm-computing", new Object[0])));
				}
			}
		}
		return result;
	}

	/**
	 * ANDs together every normal item that maps to a model field. Special items are not applied
	 * here, and the result is null when no item maps.
	 */
	private QFilter getQFilterByWhenFilterItem(WhenFilterItem whenFilterItem, ExtendsModel extendsModel) {
		QFilter finalFilter = null;
		for (NormalFilterItem normal : whenFilterItem.getNormals()) {
			FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(normal.getCol());
			if (fieldEntry != null) {
				String col;
				// Extension fields are queried by their mapped column, and dimension fields by the
				// lowercased dimension number.
				if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
					col = fieldEntry.getExtField().getMapped();
				} else {
					col = fieldEntry.getDimension().getNumber().toLowerCase();
				}
				Object value;
				if ("=".equals(normal.getCondition())) {
					value = transferValue(fieldEntry, normal.getValue());
				} else {
					value = transferValues(normal.getValues(), fieldEntry);
				}
				if (finalFilter == null) {
					finalFilter = new QFilter(col, normal.getCondition(), value);
				} else {
					finalFilter.and(col, normal.getCondition(), value);
				}
			} else {
				// Unknown columns are skipped without error only when they are default model
				// dimensions.
				if (!MODEL_DEFAULT_DIMS.contains(normal.getCol())) {
					throw new BizRuleException(String.format(
							ResManager.loadKDString(
									"函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,“从源模型取数条件表达式”)，%s。",
									"ScriptBuiltinExtHelper_47", "fi-bcm-computing", new Object[0]),
							ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码。",
									"ScriptBuiltinExtHelper_53", "fi-bcm-computing", new Object[0])));
				}
			}
		}
		return finalFilter;
	}

	private List<Object> transferValues(List<String> values, FieldEntry fieldEntry) {
		return values.stream().map(val -> transferValue(fieldEntry, val)).collect(Collectors.toList());
	}

	@SuppressWarnings("deprecation")
	private Object transferValue(FieldEntry fieldEntry, String val) {
		if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
			String mapped = fieldEntry.getExtField().getMapped();
			// Tries the utility date parser first, then "yyyy/MM/dd". If both fail, null is used
			// as the filter value.
			if (mapped.contains("dateext")) {
				try {
					return DateTimeUtils.parseStrDate(val);
				} catch (ParseException e) {
					try {
						SimpleDateFormat sp = new SimpleDateFormat("yyyy/MM/dd");
						return sp.parse(val);
					} catch (ParseException ex) {
						return null;
					}
				}
			} else if (mapped.contains("numext")) {
				try {
					// Numbers are fixed at 15 decimals, half-up, so "1.5" becomes
					// 1.500000000000000. Text that is not numeric yields null.
					return new BigDecimal(val).setScale(15, BigDecimal.ROUND_HALF_UP);
				} catch (Exception e) {
					return null;
				}
			} else {
				return val;
			}
		}
		// Dimension fields keep the raw string.
		return val;
	}

	public boolean isEntityDimAndIntrOnly(String dimNumber) {
		return DimTypesEnum.ENTITY.getNumber().equals(dimNumber) && isIntrOnlyExectype();
	}

	/**
	 * The base returns false, so isEntityDimAndIntrOnly is false unless this is overridden.
	 */
	protected boolean isIntrOnlyExectype() {
		return false;
	}

	/**
	 * Checks only when a scope is given without its own model number. Each filter name must be a
	 * field of extendsModel or a context dimension, and the first bad name is reported.
	 */
	public static void checkValidXDMScopeInfo(ExtendsModel extendsModel, XDMScopeInfo xdmScopeInfo) {
		if (xdmScopeInfo != null && StringUtils.isEmpty(xdmScopeInfo.getExtendsmodelNumber())) {
			Optional<XDMDimensionFilterItem> first = xdmScopeInfo.getXdmFilters().stream().filter(
					item -> extendsModel.getFieldEntryByNumber(item.getName()) == null && Arrays.stream(ParamConstant.CONTEXT_DIMENSIONS_ENUM).noneMatch(p -> p.getNumber().equals(item.getName()))).findFirst();
			String errorField;
			if (first.isPresent()) {
				errorField = String.format(
						ResManager.loadKDString("拓展模型不存在编码为%s的字段成员。", "ScriptBuiltinExtHelper_19",
								"fi-bcm-business", new Object[0]), first.get().getName());
				throw new BizRuleException(errorField);
			}
		}
	}
}
