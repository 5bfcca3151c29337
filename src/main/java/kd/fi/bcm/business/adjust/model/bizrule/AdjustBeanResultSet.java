/*
 * Exposes adjustment records to rule scripts as a queryable set. The constructor takes the
 * scenario, year, period, process and belonging-org values out of the filter map it shares with
 * the query parameter. forEach then queries the matching record ids, loads them in batches and
 * passes each record to a script callback as a head JSON and a list of entry JSONs. Keys starting
 * with the entry prefix become entry-level conditions and all other remaining keys become
 * head-level conditions. Because values are removed from the map as they are read, the
 * constructor's extraction must finish before queryAdjustIds and buildEntryBuilder read what is
 * left.
 */
package kd.fi.bcm.business.adjust.model.bizrule;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.adjust.AdjustDataBean;
import kd.fi.bcm.common.adjust.AdjustQueryParam;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.json.JSONObject;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.Field.FieldFilterItem;
import kd.fi.bcm.computing.adjust.JLScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * 抵消单查询提供给规则的对象
 *
 */
@KSObject
public class AdjustBeanResultSet implements ScriptObject {

	public static final Log LOG = LogFactory.getLog(AdjustBeanResultSet.class);
	/**
	 * Marks filter keys that apply to entry rows; queryAdjustIds skips them and buildEntryBuilder
	 * uses only them, removing the prefix first.
	 */
	public static final String ENTRY_PREFIX = "entry.";
	public final IOutline outline;
	/**
	 * Same map instance as the query parameter's; getContextParam and toList(String) remove keys
	 * from it, so the caller's map is changed too.
	 */
	public final Map<String, List<FieldFilterItem>> filterMap;
	public final boolean isBatchQuery;

	public final long modelId;

	// 维度成员id
	public final long sceneId;

	public final long yearId;

	public final long periodId;
	/**
	 * Stores the process member number rather than its id, because queryAdjustIds filters the head
	 * field process by number.
	 */
	public final String processNum;

	/**
	 * Field initializers run before this body, so belongOrgSet already exists when the constructor
	 * fills it below.
	 */
	public AdjustBeanResultSet(IOutline outline, JLScopeInfo queryParam, boolean isBatchQuery) {
		this.outline = Objects.requireNonNull(outline, "outline must not be null");
		filterMap = queryParam.getFilterMap();
		this.isBatchQuery = isBatchQuery;

		this.modelId = MemberReader.findModelIdByNum(outline.getModelNum());

		// With no scenario filter the lambda receives null, and String.valueOf turns it into the
		// text "null". If that lookup returns NotFoundTreeNode, the id falls back to the computing
		// context's scope item.
		sceneId = getContextParam(PresetConstant.SCENE_DIM, memNum -> {
			IDNumberTreeNode member = BcmThreadCache.findMemberByNum(outline.getModelNum(), PresetConstant.SCENE_DIM,
					String.valueOf(memNum).trim());
			if (member != IDNumberTreeNode.NotFoundTreeNode) {
				return member.getId();
			} else {
				return outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1;
			}
		});

		this.yearId = getContextParam(PresetConstant.FY_DIM, memNum -> {
			IDNumberTreeNode member = BcmThreadCache.findMemberByNum(outline.getModelNum(), PresetConstant.FY_DIM,
					String.valueOf(memNum).trim());
			if (member != IDNumberTreeNode.NotFoundTreeNode) {
				return member.getId();
			} else {
				return outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1;
			}
		});

		this.periodId = getContextParam(PresetConstant.PERIOD_DIM, memNum -> {
			IDNumberTreeNode member = BcmThreadCache.findMemberByNum(outline.getModelNum(), PresetConstant.PERIOD_DIM,
					String.valueOf(memNum).trim());
			if (member != IDNumberTreeNode.NotFoundTreeNode) {
				return member.getId();
			} else {
				return outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1;
			}
		});

		// Unlike the three id lookups above, this one keeps the member number, with p2 of the
		// scope item as the fallback.
		this.processNum = getContextParam(PresetConstant.PROCESS_DIM, memNum -> {
			IDNumberTreeNode member = BcmThreadCache.findMemberByNum(outline.getModelNum(), PresetConstant.PROCESS_DIM,
					String.valueOf(memNum).trim());
			if (member != IDNumberTreeNode.NotFoundTreeNode) {
				return member.getNumber();
			} else {
				return outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p2;
			}
		});

		// This resolves to the String overload, which removes belongorg from the map. Each value
		// is looked up as an Entity member, and unknown numbers are dropped without an error.
		toList("belongorg").forEach(orgNum -> {
			IDNumberTreeNode org = BcmThreadCache.findMemberByNum(outline.getModelNum(), "Entity",
					String.valueOf(orgNum));
			if (org != IDNumberTreeNode.NotFoundTreeNode) {
				getBelongOrgSet().put(org.getId(), org.getNumber());
			}
		});

		// Neither missing filters nor a list of only unknown numbers leaves the map empty, because
		// this step then adds the context entity's id and number as the single organisation.
		if (getBelongOrgSet().isEmpty()) {
			//如果没有过滤
			getBelongOrgSet().put(outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p1, outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2);
		}
	}

	/**
	 * 所属组织过滤
	 */
	public final Map<Long, String> belongOrgSet = new HashMap<>(16);

	/**
	 * 获取上下文参数。sceneDim是上下文属性，只支持单个值，不支持多个
	 *
	 * @param sceneDim
	 * @param valueConsumer
	 * @param <T>
	 * @return
	 */
	public final <T> T getContextParam(String sceneDim, Function<Object, T> valueConsumer) {
		// The key is removed whichever branch follows, so a context dimension never also reaches
		// the generic head or entry filters.
		List<FieldFilterItem> filters = getFilterMap().remove(sceneDim);
		if (CollectionUtil.isEmpty(filters)) {
			// An absent or empty filter list leaves the choice to the consumer, which here falls
			// back to the computing context.
			return valueConsumer.apply(null);
		}

		// Only exactly one filter with condition "=" is accepted, and only its first value is
		// used; an "in" filter or two "=" filters throw the exception below.
		if (filters.size() == 1 && "=".equals(filters.get(0).getCondition())) {
			return valueConsumer.apply(filters.get(0).getValues().get(0));
		}

		throw new IllegalArgumentException(
				String.format(ResManager.loadKDString("%s是上下文属性，不支持多个值", "AdjustBeanResultSet_1", "fi-bcm-business"),
						sceneDim));
	}

	/**
	 * Collects the values of every filter under the key, whatever each condition is, and removes
	 * the key. Example: two filters holding [A] and [B, C] give [A, B, C].
	 */
	public final List<Object> toList(String fieldKey) {
		List<Object> result = new ArrayList<>();
		List<FieldFilterItem> filters = getFilterMap().remove(fieldKey);
		if (!CollectionUtil.isEmpty(filters)) {
			filters.forEach(filter -> result.addAll(filter.getValues()));
		}

		return result;
	}

	public IOutline getOutline() {
		return outline;
	}

	public Map<String, List<FieldFilterItem>> getFilterMap() {
		return filterMap;
	}

	@KSMethod
	public void forEach(ScriptFunction func) {
		Objects.requireNonNull(func, "ScriptFunction must not be null");
		// 1. 组装sql
		Set<Long> pkids = queryAdjustIds();
		// No ids means the callback is never called. This is also the case when the constructor
		// removed every key and left the map empty.
		if (pkids.isEmpty()) {
			return;
		}
		Map<Long, String> entityPermclassMap = buildEntityPermclassMap(pkids);
		// Cannot be null here, since a non-empty id set requires a non-empty filter map.
		QFBuilder entryBuilder = buildEntryBuilder();

		AdjustQueryParam adjustQueryParam = extractAdjustQueryParam();
		Set<String> headProperties = adjustQueryParam.getHeadProperty();
		Set<String> entryProperties = adjustQueryParam.getEntryProperty();
		// The isBatchQuery flag is passed to the helper, which splits the ids into batches; null
		// or empty batches are skipped below.
		List<List<Long>> batchList = AdjustQueryServiceHelper.batchHandlerAdjustDataList(new ArrayList<>(pkids), isBatchQuery());
		for (List<Long> batch : batchList) {
			if(batch == null || batch.isEmpty()){
				continue;
			}
			Map<Long, AdjustDataBean<IDynamicObjectModel>> dataBeanMap = AdjustQueryServiceHelper.loadAdjustDataBeans(adjustQueryParam, batch, entryBuilder, false, true);
			dataBeanMap.values().forEach(adjustData -> {
				if (adjustData != null && adjustData.getHead() != null) {
					// A head without entries is not passed to the script. This also keeps the
					// entries.get(0) call in convertHeadJSON from reading an empty list.
					if (CollectionUtil.isEmpty(adjustData.getEntries())) {
						return;
					}
					JSONObject head = convertHeadJSON(adjustData, headProperties, entityPermclassMap);
					List<JSONObject> entries = adjustData.getEntries().stream().map(entry -> convertJSON(entry, entryProperties)).collect(Collectors.toList());
					// The script receives two arguments in this order: the head JSON, then the
					// list of entry JSONs.
					func.call(new Object[]{head, entries});
				}
			});
		}

	}

	/**
	 * The sourcetype that convertJSON copied from the head is overwritten, using the source of the
	 * first entry. Rule, investment and check creation map to fixed labels, and any other entry
	 * source falls back to the number of the head's own source type.
	 */
	public JSONObject convertHeadJSON(AdjustDataBean<IDynamicObjectModel> adjustData, Set<String> headProperties, Map<Long, String> entityPermclassMap) {
		JSONObject head = convertJSON(adjustData.getHead(), headProperties);
		// Records without a permission-class row, or all records after a failed query, get a null
		// permclass.
		head.put("permclass", entityPermclassMap.get(adjustData.getHead().getLong("id")));
		EntrySourceEnum entrySource = EntrySourceEnum.getEnum(adjustData.getEntries().get(0).getInt("entrysource"));
		switch (entrySource) {
			case RULECREATE:
				head.put("sourcetype", "rule");
				break;
			case INVAUTOCREATE:
			case INVLINKAGECREATE:
				head.put("sourcetype", "invest");
				break;
			case CHECKAUTOCREATE:
			case CHECKLINKAGECREATE:
				head.put("sourcetype", "check");
				break;
			default:
				head.put("sourcetype", ElimRptAdjSourceTypeEnum.getEnum(adjustData.getHead().getInt("sourcetype")).getNumber());
				break;
		}
		return head;
	}

	/**
	 * 根据抵消单id集合，批量查询权限类编码，构建id→权限类编码的映射
	 *
	 * @param pkids 已查询到的抵消单id集合
	 * @return map: id→权限类编码，查询失败时返回空映射
	 */
	public Map<Long, String> buildEntityPermclassMap(Set<Long> pkids) {
		// Any exception during the query is logged and turned into an empty map, so loading and
		// iteration still go on.
		try {
			QFBuilder range = new QFBuilder("model", "=", getModelId())
					.and(new QFilter("entityname", "=", "bcm_rptadjust"))
					.and(new QFilter("entityid", "in", pkids));
			DynamicObjectCollection rows = QueryServiceHelper.query(
					"bcm_permclass_entity",
					"entityid,permclass.number",
					range.toArray());
			Map<Long, String> result = new HashMap<>(rows.size());
			for (DynamicObject row : rows) {
				long entityId = row.getLong("entityid");
				String permclassNum = row.getString("permclass.number");
				// Rows with an id of zero or below, or with no class number, are ignored.
				if (entityId > 0 && permclassNum != null) {
					// When an id has several rows, the first row returned wins and each later one
					// is logged.
					if (result.containsKey(entityId)) {
						LOG.warn("AdjustBeanResultSet: duplicate entityid in permclass config, entityId=" + entityId + ", skip");
						continue;
					}
					result.put(entityId, permclassNum);
				}
			}
			return result;
		} catch (Exception e) {
			LOG.error("AdjustBeanResultSet.buildEntityPermclassMap query failed", e);
			return Collections.emptyMap();
		}
	}


	/**
	 * Keys are the requested property names with ".number" removed, so "belongorg.number" becomes
	 * "belongorg". String.replace removes every occurrence, wherever it appears in the name.
	 */
	public JSONObject convertJSON(IDynamicObjectModel head, Set<String> headProperty) {
		JSONObject jsonObject = new JSONObject();
		for (String property : headProperty) {
			jsonObject.put(property.replace(".number", ""), head.get(property));
		}
		return jsonObject;
	}

	public Set<Long> queryAdjustIds() {
		if (getFilterMap() == null || getFilterMap().isEmpty()) {
			return Collections.emptySet();
		}

		List<QFilter> otherList = new ArrayList<>(16);
		// The process condition is always added, using the number resolved in the constructor.
		otherList.add(new QFilter("process", "=", getProcessNum()));

		getFilterMap().forEach((field, fieldFilterItems) -> {
			if (field.startsWith(ENTRY_PREFIX)) {
				return;
			}

			fieldFilterItems.forEach(filterItem -> otherList.add(filterItem.buildQFilter()));
		});
		// The organisation filter uses the ids in belongOrgSet, which the constructor guarantees
		// is non-empty.
		return AdjustQueryServiceHelper.queryAdjustIdsFast(getModelId(), getSceneId(), getYearId(), getPeriodId(), getBelongOrgSet().keySet(), otherList, null);
	}

	public QFBuilder buildEntryBuilder() {
		if (getFilterMap() == null || getFilterMap().isEmpty()) {
			return null;
		}
		// Entry rows are limited to the same model, scenario, year and period as the id query.
		QFBuilder builder = new QFBuilder("model", "=", getModelId())
				.and(new QFilter("scenario", "=", getSceneId()))
				.and(new QFilter("year", "=", getYearId()))
				.and(new QFilter("period", "=", getPeriodId()));

		// 更新字段名为scope字段
		SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(getModelId());
		getFilterMap().forEach((fieldKey, fieldFilterItems) -> {
			if (!fieldKey.startsWith(ENTRY_PREFIX)) {
				return;
			}

			fieldKey = fieldKey.substring(ENTRY_PREFIX.length());
			// A key naming a dimension is turned into that dimension's mapped field plus
			// ".number". Example: "entry.debit", which is not a dimension, becomes just "debit".
			Dimension dim = schemeContext.getDimensionByNumber(fieldKey);
			if (dim != null) {
				fieldKey = dim.getFieldmapped() + ".number";
			}

			for (FieldFilterItem filterItem : fieldFilterItems) { // 要求key的值必须和要过滤的字段值一致
				// This renames the shared filter item itself, so the map now holds the entry field
				// name instead of the original key.
				filterItem.setName(fieldKey);
				builder.and(filterItem.buildQFilter());
			}

		});
		return builder;
	}

	public AdjustQueryParam extractAdjustQueryParam() {
		AdjustQueryParam defaultParam = new AdjustQueryParam(getModelId());
		// Both head and entry rows are loaded as data-set rows.
		defaultParam.setAdjustLoadType(AdjustLoadTypeEnum.DataSetRow);
		defaultParam.setEntryLoadType(AdjustLoadTypeEnum.DataSetRow);
		defaultParam.addHeadFieldBatch(buildHeadFieldList());
		defaultParam.addEntryFieldBatch(buildEntryFieldList(getModelId()));

		return defaultParam;
	}

	/**
	 * These head properties are also the keys of the head JSON, after convertJSON removes
	 * ".number".
	 */
	static Set<String> buildHeadFieldList() {
		return new HashSet<>(
				Arrays.asList(
					"id",
					"number",
					"name",
					"belongorg.number",
					"process",
					"status",
					"bussnesstype",
					"journaltype",
					"balancetype",
					"linkcreatetype",
					"sourcetype",
					"extendfrom",
					"multiplecurrency",
					"cvtbeforecurrency.number",
					"templatecatalog.number",
					"description"));
	}

	/**
	 * The fixed entry fields are extended with each dimension's mapped field plus ".number", so
	 * every dimension member number appears in the entry JSON.
	 */
	static Set<String> buildEntryFieldList(long modelId) {
		Set<String> fields = new HashSet<>(
				Arrays.asList("description",
						"entrysource",
						"groupnum",
						"dseq",
						"debit", "credit",
						"summoney",
						"cvtbeforecredit", "cvtbeforedebit",
						"cvtbeforesummoney", "rate",
						"olaporg"));
		try {
			SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(modelId);
			if (schemeContext != null) {
				schemeContext.getDimensions().forEach(dim -> fields.add(dim.getFieldmapped() + ".number"));
			}
		} catch (Exception e) {
			// If the dimensions cannot be read, the error is logged and only the fixed fields are
			// returned.
			LOG.error("AdjustBeanResultSet: buildEntryFieldList get dimensions failed, modelId=" + modelId, e);
		}
		return fields;
	}

	/**
	 * @return the modelId
	 */
	public long getModelId() {
		return modelId;
	}

	/**
	 * @return the sceneId
	 */
	public long getSceneId() {
		return sceneId;
	}

	/**
	 * @return the yearId
	 */
	public long getYearId() {
		return yearId;
	}

	/**
	 * @return the periodId
	 */
	public long getPeriodId() {
		return periodId;
	}

	/**
	 * A null value gives an empty list, an array gives its elements read through reflection (so
	 * primitive arrays are boxed), and any other value gives a one-element list.
	 */
	public static List<Object> toList(Object value) {
		List<Object> result = new ArrayList<>();
		if (value == null) {
			return result;
		}

		if (value.getClass().isArray()) {
			int length = Array.getLength(value);
			for (int i = 0; i < length; i++) {
				result.add(Array.get(value, i));
			}
		} else {
			result.add(value);
		}
		return result;
	}

	/**
	 * @return the belongOrgSet
	 */
	public final Map<Long, String> getBelongOrgSet() {
		return belongOrgSet;
	}

	/**
	 * @return the isBatchQuery
	 */
	public boolean isBatchQuery() {
		return isBatchQuery;
	}

	/**
	 * @return the processNum
	 */
	public String getProcessNum() {
		return processNum;
	}

}
