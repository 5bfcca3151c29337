/*
 * Runs as a scheduled background task that gathers related records for a two-tier integration and
 * returns them as custom feedback data. execute reads the model id and then takes one of two
 * paths. With "type" it queries one module's records from JSON rows. With "level" it grows a map
 * from module index to row lists. Each step turns rows into ids, asks TwoTierERPHelper for
 * dimension scopes, loads the matching records and stores them as maps with "tar"-prefixed keys,
 * which updateMap merges into the shared map without duplicates.
 */
package kd.fi.bcm.business.erp.task;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.erp.TwoTierERPHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.twotier.ERPModuleEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 两级集成，查询数据后台任务类
 */
public class TwoTierERPTask extends AbstractTask {

	private static final Log LOG = LogFactory.getLog(TwoTierERPTask.class);

	protected static String NUMBER = "number";
	/**
	 * Every payload key is this prefix joined to a field name, for example "tar" + "id" gives
	 * "tarid" and "tar" + "number" gives "tarnumber".
	 */
	protected static String TAR_PREFIX = "tar";
	protected static String ID = "id";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// Sent in the finally block in every case, so a missing parameter or a caught exception
		// still reports back, just without a "result" entry.
		HashMap<String, Object> feedbackData = new HashMap<>();
		try {
			// The value must be a Long. A null or another boxed type throws here, is logged by the
			// catch, and leaves feedbackData empty.
			long modelId = (long) map.get("model");
			feedbackProgress(0, ResManager.loadKDString("正在查询数据……", "AdjustBatchExportTask_2", "fi-bcm-formplugin"), null);
			if (map.get("type") != null) {
				ERPModuleEnum module = ERPModuleEnum.getByIndex(map.get("type").toString());
				if (ERPModuleEnum.CHK_SETTING == module) {
					// In this branch "data" is a JSON list of rows, and each row needs a
					// "tarnumber" entry or the loop throws.
					List<Map<String, Object>> docs = SerializationUtils.fromJsonStringToList(map.get("data").toString(), Map.class);
					List<String> templates = new ArrayList<>(10);
					for (Map<String, Object> doc : docs) {
						templates.add(doc.get(TAR_PREFIX + NUMBER).toString());
					}
					List<Long> setting = TwoTierERPHelper.getCheckSettingFromTemplates(modelId, templates);
					// When no check settings match the templates, no "result" key is written at
					// all, unlike the dimension branch, which writes null.
					if (!setting.isEmpty()) {
						List<Map<String, Object>> datas = new ArrayList<>(10);
						DynamicObjectCollection query = QueryServiceHelper.query(module.getEntity(), ID + "," + Joiner.on(",").join(module.getProps()),
								new QFilter(ID, "in", setting).toArray());
						for (DynamicObject object : query) {
							Map<String, Object> temp = new HashMap<>(16);
							// The id is stored as a string, while the other properties keep
							// whatever type the query returns.
							temp.put(TAR_PREFIX + ID, object.getString(ID));
							for (String prop : module.getProps()) {
								temp.put(TAR_PREFIX + prop, object.get(prop));
							}
							datas.add(temp);
						}
						feedbackData.put("result", SerializationUtils.toJsonString(datas));
					}
				} else if (ERPModuleEnum.DIM_MEMBER == module || ERPModuleEnum.DIM_PROPERTY == module) {
					List<Map<String, Object>> datas = new ArrayList<>(10);
					// "data" must be a map from module index string to a JSON row list. Any other
					// shape leaves datas empty, so the result becomes null.
					if (map.get("data") instanceof Map) {
						Map<String, String> dataEntries = (Map<String, String>) map.get("data");
						Map<ERPModuleEnum, List<Object>> queryMap = new HashMap<>(4);
						for (Map.Entry<String, String> entry : dataEntries.entrySet()) {
							// Modules with an empty payload are left out of queryMap entirely.
							if (StringUtils.isNotEmpty(entry.getValue())) {
								List<Map<String, Object>> docs = SerializationUtils.fromJsonStringToList(entry.getValue(), Map.class);
								ERPModuleEnum entryModule = ERPModuleEnum.getByIndex(entry.getKey());
								List<Object> ids;
								if (entryModule == ERPModuleEnum.DIM_MEMBER) {
									// Member rows are identified by the triple of dimension
									// number, id and range. A missing or non-numeric range throws.
									ids = docs.stream().map(doc -> Tuple.create(doc.get(TAR_PREFIX + "dim").toString(), LongUtil.toLong(doc.get(TAR_PREFIX + ID)),
											Integer.parseInt(doc.get(TAR_PREFIX + "range").toString()))).collect(Collectors.toList());
								} else {
									ids = docs.stream().map(doc -> LongUtil.toLong(doc.get(TAR_PREFIX + ID))).collect(Collectors.toList());
								}
								queryMap.put(entryModule, ids);
							}
						}
						// The result is keyed first by source ("from") and then by dimension key,
						// and each list pairs a record id with a range.
						Map<String, Map<String, List<Pair<Long, Integer>>>> listMap = TwoTierERPHelper.getDimScopeFormOtherModule(modelId,
								queryMap, ERPModuleEnum.DIM_PROPERTY == module);
						String modelNum = MemberReader.findModelNumberById(modelId);
						for (Map.Entry<String, Map<String, List<Pair<Long, Integer>>>> entry : listMap.entrySet()) {
							String from = entry.getKey();
							for (Map.Entry<String, List<Pair<Long, Integer>>> listEntry : entry.getValue().entrySet()) {
								String entityNum = "";
								List<Pair<Long, Integer>> values = listEntry.getValue();
								String key = listEntry.getKey();
								// Property records share one entity, while member records live in
								// the entity that the model maps to the dimension key.
								if (ERPModuleEnum.DIM_PROPERTY == module) {
									entityNum = module.getEntity();
								} else {
									entityNum = MemberReader.getEntityNumberByDim(modelNum, key);
								}
								// Ids are deduplicated only for the query. values keeps every
								// pair, so one member listed with ranges 1 and 2 yields two output
								// rows.
								Set<Long> mems = values.stream().map(pair -> pair.p1).collect(Collectors.toSet());
								DynamicObjectCollection colls = QueryServiceHelper.query(entityNum, ID + "," + Joiner.on(",").join(module.getProps()),
										new QFilter(ID, "in", mems).toArray());
								if (!colls.isEmpty()) {
									// Indexes the loaded rows by id so each scope pair can reuse
									// them without another query.
									Map<Long, Map<String, Object>> temp = new HashMap<>(16);
									for (DynamicObject object : colls) {
										Map<String, Object> temp2 = new HashMap<>(16);
										temp2.put(TAR_PREFIX + ID, object.getString(ID));
										for (String prop : module.getProps()) {
											temp2.put(TAR_PREFIX + prop, object.get(prop));
										}
										temp.put(object.getLong(ID), temp2);
									}
									for (Pair<Long, Integer> scope : values) {
										Map<String, Object> info = new HashMap<>(16);
										Map<String, Object> objectMap = temp.get(scope.p1);
										// Pairs whose id was not returned by the query are
										// skipped.
										if (objectMap != null) {
											info.putAll(objectMap);
											// Entity-dimension rows always get the
											// RangeEnum.VALUE_10 range, whatever range the pair
											// carries.
											if (key.equals(DimTypesEnum.ENTITY.getNumber())) {
												info.put(TAR_PREFIX + "range", String.valueOf(RangeEnum.VALUE_10.getValue()));
											} else {
												info.put(TAR_PREFIX + "range", String.valueOf(scope.p2));
											}
											info.put(TAR_PREFIX + "dim", key);
											info.put(TAR_PREFIX + "from", from);
											if (ERPModuleEnum.DIM_MEMBER == module) {
												// Member rows get an empty "tardatatype" entry.
												info.put(TAR_PREFIX + "datatype", "");
											}
											datas.add(info);
										}
									}
								}
							}
						}
					}
					if (!datas.isEmpty()) {
						feedbackData.put("result", SerializationUtils.toJsonString(datas));
					} else {
						feedbackData.put("result", null);
					}
				}
			} else if (map.get("level") != null) {
				// In level mode "data" is a map from module index string to row lists, and it is
				// updated in place and returned whole.
				Map<String, List<Map<String, Object>>> dataMap = (Map<String, List<Map<String, Object>>>) map.get("data");
				if ("1".equals(map.get("level"))) {
					// Level 1 needs a REPORT_TEMPLATE list. If it is absent, the stream call
					// throws and the caught exception leaves no result.
					List<Map<String, Object>> tempMap = dataMap.get(String.valueOf(ERPModuleEnum.REPORT_TEMPLATE.getIndex()));
					List<String> templates = tempMap.stream().map(tem -> tem.get(TAR_PREFIX + NUMBER).toString()).collect(Collectors.toList());
					List<Long> setting = TwoTierERPHelper.getCheckSettingFromTemplates(modelId, templates);
					feedbackProgress(10, ResManager.loadKDString("正在查询数据……", "AdjustBatchExportTask_2", "fi-bcm-formplugin"), null);
					List<Map<String, Object>> datas = new ArrayList<>(10);
					DynamicObjectCollection query = QueryServiceHelper.query(ERPModuleEnum.CHK_SETTING.getEntity(),
							ID + "," + Joiner.on(",").join(ERPModuleEnum.CHK_SETTING.getProps()), new QFilter(ID, "in", setting).toArray());
					for (DynamicObject object : query) {
						Map<String, Object> temp = new HashMap<>(16);
						temp.put(TAR_PREFIX + ID, object.getString(ID));
						for (String prop : ERPModuleEnum.CHK_SETTING.getProps()) {
							temp.put(TAR_PREFIX + prop, object.get(prop));
						}
						datas.add(temp);
					}
					// The settings are merged into dataMap before addDimRelation runs, so that
					// pass reads them from dataMap.
					updateMap(String.valueOf(ERPModuleEnum.CHK_SETTING.getIndex()), datas, dataMap);
					feedbackProgress(20, ResManager.loadKDString("正在查询数据……", "AdjustBatchExportTask_2", "fi-bcm-formplugin"), null);
					// The false pass stores member rows. The true pass that follows reads them
					// back as its DIM_MEMBER source, so the order matters.
					addDimRelation(modelId, dataMap, false);
					feedbackProgress(60, ResManager.loadKDString("正在查询数据……", "AdjustBatchExportTask_2", "fi-bcm-formplugin"), null);
					addDimRelation(modelId, dataMap, true);
				} else if ("2".equals(map.get("level"))) {
					addDimRelation(modelId, dataMap, false);
					feedbackProgress(50, ResManager.loadKDString("正在查询数据……", "AdjustBatchExportTask_2", "fi-bcm-formplugin"), null);
					addDimRelation(modelId, dataMap, true);
				} else if ("3".equals(map.get("level"))) {
					addDimRelation(modelId, dataMap, true);
				}
				// The returned map holds the caller's rows plus everything added by the passes
				// above.
				feedbackData.put("result", SerializationUtils.toJsonString(dataMap));
			}
		} catch (Exception e) {
			LOG.error("---query failed", e);
		} finally {
			feedbackCustomdata(feedbackData);
		}
	}


	/**
	 * Merges rows into dataMap under index. New rows are taken first and cached rows after them. A
	 * row's key is "id,range" when it has a range and "id" otherwise, and only the first row with
	 * each key is kept. For example, a new row with tarid "5" and tarrange "1" and a cached one
	 * with tarid 5 and tarrange "1" both give "5,1", so the cached row is dropped. Null or empty
	 * new rows are ignored.
	 */
	private static void updateMap(String index, List<Map<String, Object>> datas, Map<String, List<Map<String, Object>>> dataMap) {
		// A missing index is treated as an empty cache.
		List<Map<String, Object>> list = dataMap.getOrDefault(index, new ArrayList<>(10));
		List<Map<String, Object>> newDatas = new ArrayList<>(10);
		Set<String> exists = new HashSet<>(16);
		for (Map<String, Object> temp : datas) {
			if (temp != null && !temp.isEmpty()) {
				String rowKey = temp.containsKey(TAR_PREFIX + "range") ? temp.get(TAR_PREFIX + ID) + "," + temp.get(TAR_PREFIX + "range") : temp.get(TAR_PREFIX + ID).toString();
				if (exists.add(rowKey)) {
					newDatas.add(temp);
				}
			}
		}
		if (!list.isEmpty()) {
			for (Map<String, Object> cacheMap : list) {
				String rowKey = cacheMap.containsKey(TAR_PREFIX + "range") ? cacheMap.get(TAR_PREFIX + ID) + "," + cacheMap.get(TAR_PREFIX + "range") : cacheMap.get(TAR_PREFIX + ID).toString();
				if (exists.add(rowKey)) {
					newDatas.add(cacheMap);
				}
			}
		}
		// The merged list replaces the old one, with new rows ahead of cached ones.
		dataMap.put(index, newDatas);
	}

	/**
	 * Collects ids from the source modules already in dataMap and resolves them through
	 * TwoTierERPHelper. With isCustom false it loads member records from each dimension's entity.
	 * With true it loads property records, and it also uses the stored DIM_MEMBER rows as a
	 * source. The rows are merged back under the index of the chosen module.
	 */
	private void addDimRelation(long modelId, Map<String, List<Map<String, Object>>> dataMap, boolean isCustom) {
		Map<ERPModuleEnum, List<Object>> queryMap = new HashMap<>(4);
		for (ERPModuleEnum value : ERPModuleEnum.values()) {
			// Modules indexed below DIM_MEMBER are used as sources for the relation lookup, and
			// DIM_MEMBER too for custom properties.
			if (value.getIndex() < ERPModuleEnum.DIM_MEMBER.getIndex() || (isCustom && value == ERPModuleEnum.DIM_MEMBER)) {
				List<Map<String, Object>> curList = dataMap.get(String.valueOf(value.getIndex()));
				if (CollectionUtils.isNotEmpty(curList)) {
					List<Object> ids;
					if (value == ERPModuleEnum.DIM_MEMBER) {
						// Member rows need "tardim", "tarid" and a numeric "tarrange", the same
						// triple the type branch of execute builds.
						ids = curList.stream().map(doc -> Tuple.create(doc.get(TAR_PREFIX + "dim").toString(), LongUtil.toLong(doc.get(TAR_PREFIX + ID)),
								Integer.parseInt(doc.get(TAR_PREFIX + "range").toString()))).collect(Collectors.toList());
					} else {
						ids = curList.stream().map(doc -> LongUtil.toLong(doc.get(TAR_PREFIX + ID))).collect(Collectors.toList());
					}
					queryMap.put(value, ids);
				}
			}
		}
		Map<String, Map<String, List<Pair<Long, Integer>>>> listMap = TwoTierERPHelper.getDimScopeFormOtherModule(modelId, queryMap, isCustom);
		String modelNum = MemberReader.findModelNumberById(modelId);
		// Decides both which properties are selected and the dataMap index the results are stored
		// under.
		ERPModuleEnum module = isCustom ? ERPModuleEnum.DIM_PROPERTY : ERPModuleEnum.DIM_MEMBER;
		List<Map<String, Object>> datas1 = new ArrayList<>(10);
		for (Map.Entry<String, Map<String, List<Pair<Long, Integer>>>> entry : listMap.entrySet()) {
			String from = entry.getKey();
			for (Map.Entry<String, List<Pair<Long, Integer>>> listEntry : entry.getValue().entrySet()) {
				String entityNum = "";
				List<Pair<Long, Integer>> values = listEntry.getValue();
				if (isCustom) {
					entityNum = ERPModuleEnum.DIM_PROPERTY.getEntity();
				} else {
					entityNum = MemberReader.getEntityNumberByDim(modelNum, listEntry.getKey());
				}
				// As in execute, only the query is deduplicated, and each scope pair still becomes
				// its own row.
				Set<Long> mems = values.stream().map(e -> e.p1).collect(Collectors.toSet());
				DynamicObjectCollection colls = QueryServiceHelper.query(entityNum, ID + "," + Joiner.on(",").join(module.getProps()),
						new QFilter(ID, "in", mems).toArray());
				if (!colls.isEmpty()) {
					Map<Long, Map<String, Object>> temp = new HashMap<>(16);
					for (DynamicObject object : colls) {
						Map<String, Object> temp2 = new HashMap<>(16);
						temp2.put(TAR_PREFIX + ID, object.getString(ID));
						for (String prop : module.getProps()) {
							temp2.put(TAR_PREFIX + prop, object.get(prop));
						}
						temp.put(object.getLong(ID), temp2);
					}
					for (Pair<Long, Integer> scope : values) {
						Map<String, Object> info = new HashMap<>(16);
						Map<String, Object> objectMap = temp.get(scope.p1);
						if (objectMap != null) {
							info.putAll(objectMap);
							// Unlike the type branch, the range here always comes from the pair,
							// including for the entity dimension.
							info.put(TAR_PREFIX + "range", String.valueOf(scope.p2));
							info.put(TAR_PREFIX + "dim", listEntry.getKey());
							info.put(TAR_PREFIX + "from", from);
						}
						// Pairs without a loaded record add an empty map, and updateMap then drops
						// it.
						datas1.add(info);
					}
				}
			}
		}
		updateMap(String.valueOf(module.getIndex()), datas1, dataMap);
	}
}
