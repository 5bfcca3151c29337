/*
 * Exports the members of one dimension of a model to an Excel workbook, one row per member. export
 * reads the model, dimension, scheme and selected ids from outputParams and writes the header
 * through ExportUtil. It collects the member ids and builds every lookup map once: defined
 * properties, scene currency scales, account scales, permission classes and shield rules. It then
 * loads members in batches of batchSize; setDynValue fills exportList for each batch, and
 * getJsonObject turns each entry into the row JSON that ExportWriter writes. sExtendData,
 * isOpenDimView, cslDy, isContainCsl and exportList are instance state set by export and read by
 * the private helpers, so those helpers depend on export having set them first.
 */
package kd.fi.bcm.business.export.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.export.strategy.helper.DimShortNumAndFieldMap;
import kd.fi.bcm.business.export.strategy.helper.UserDefinedDimShortNumAndFieldMapCache;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DefinedPropertyUtil;
import kd.fi.bcm.common.enums.CurrencyScaleEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @Description 维度成员导出，模型下的维度均可导出
 */
public class DimensionMemberExportStrategy implements IExport {

	protected static final Log LOG = LogFactory.getLog(DimensionMemberExportStrategy.class);

	/**
	 * Passed to ExportUtil.genFullFileName as the prefix of the generated file name.
	 */
	public String exportPrefix = ResManager.loadKDString("引出数据_", "ExportExecute_0", "fi-bcm-business",
			new Object[0]);

	/**
	 * Entity number of the exported dimension, copied from extendData so setDynValue and
	 * getMatchEffDate can branch on it without taking it as a parameter.
	 */
	private String sExtendData;

	/**
	 * Whether the dimension uses scheme views; when true, export rejects an empty or "0" schemeId.
	 */
	private boolean isOpenDimView;

	/**
	 * Consolidation scheme row loaded by getCslDy; setExportProperties puts it into each member's
	 * cslscheme when views are on, cslscheme is exported and this row's nodetype is "1".
	 */
	private DynamicObject cslDy;

	/**
	 * Set in export from the selected field list and read by setExportProperties for every member.
	 */
	private boolean isContainCsl;

	private static final String ACCOUNTSCALE = "accountscale";
	
	/**
	 * Used both as the number of rows the streaming workbook keeps in memory and as the id batch
	 * size for loading members and querying defined properties.
	 */
	public final int batchSize = 100_000;
	
	/**
	 * Entities whose enumitem multi-language name is reduced to one string in getJsonObject.
	 */
	public static final Set<String> ENUM_NEED_NAME = Sets.newHashSet("bcm_accountmembertree",
			"bcm_changetypemembertree", "bcm_scenemembertree", "bcm_userdefinedmembertree");
	
	/**
	 * Members of the current batch that passed setExportProperties, in visiting order; it is
	 * cleared after every batch so no row is written twice.
	 */
	private List<DynamicObject> exportList = new ArrayList<>(10);

	@Override
	public String export(String routeAppId, long template, String formId, String extendData,
			Map<String, Object> outputParams) throws IOException {
		// modelId and dimId must be Long values in outputParams, otherwise these casts fail.
		Long modelId = (Long) outputParams.get("modelId");
		Long dimId = (Long) outputParams.get("dimId");
		String schemeId = outputParams.get("schemeId") == null ? null : outputParams.get("schemeId").toString();
		Object selectData = outputParams.get("selectData");
		// selectData, when present, is taken as a list of member ids; an empty or absent list
		// means all members of the dimension are exported.
		List<Long> selectIds = selectData == null ? new ArrayList<>() : (List<Long>) selectData;

		sExtendData = extendData;
		// Set before the batch loop because setExportProperties reads it for every member.
		isOpenDimView = DimensionUtils.isOpenDimView(dimId);
		if (isOpenDimView && (StringUtils.isEmpty(schemeId) || "0".equals(schemeId))) {
			throw new KDBizException("the isOpenDimView is true and the schemeId is null");
		}
		// Loads cslDy once; it is only read when views are on and cslscheme is among the exported
		// fields.
		getCslDy(schemeId);

		// Streaming workbook that keeps at most batchSize rows in memory and flushes older rows to
		// compressed temp files.
		SXSSFWorkbook wb = new SXSSFWorkbook(batchSize);
		wb.setCompressTempFiles(true);
		SXSSFSheet sheet = wb.createSheet("sheet1");
		ExportSheetStyle styles = new ExportSheetStyle(wb);
		
		// Writes the header rows and returns the column format; a null format ends the export with
		// a null result and no file.
		ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHeadCustomized(wb, sheet, styles, routeAppId, formId,
				template, extendData, modelId, dimId);
		if (format == null) {
			return null;
		}
		// The load field list comes from the header columns plus extra fields that depend on the
		// entity.
		String selectFields = getSelectedFields(extendData, format, schemeId);
		
		// A substring test, so any selected field whose name contains this text also sets the
		// flag.
		isContainCsl = selectFields.contains("cslscheme");

		List<Long> allIds = new ArrayList<>(16);
		if (CollectionUtils.isEmpty(selectIds)) {
			allIds.addAll(this.getAllMembers(modelId, dimId, extendData, schemeId));
		}else {
			allIds.addAll(selectIds);
		}
		// The model id is read again through LongUtil; scene, year and period are read the same
		// way and go only to the filterOrgVersion and setJsonValue hooks.
		FilterOrgStructParam param = new FilterOrgStructParam(LongUtil.toLong2(outputParams.get("modelId")),
				LongUtil.toLong2(outputParams.get("sceneId")), LongUtil.toLong2(outputParams.get("yearId")),
				LongUtil.toLong2(outputParams.get("periodId")));
		// Hook that lets subclasses prune allIds before any map is built; the base class does
		// nothing.
		filterOrgVersion(param, allIds);
		Map<Long, String> idPropertyMap = getIdPropertyMap(extendData, allIds, modelId, dimId);
		Map<Long, String> idCurrencyScaleMap = new HashMap<>(16);
		getIdCurrencyScale(extendData, modelId, idCurrencyScaleMap);
		Map<String, Integer> accountScaleMap = getAccountScale(extendData, modelId);

		String fileName = ExportUtil.genFullFileName(template, extendData, exportPrefix);

		// Cache of consolidation scheme objects by scheme id, filled lazily by getJsonObject for
		// entity members so each scheme is loaded once per export.
		Map<Long, DynamicObject> schemeParent = new HashMap<>();

		Map<Long, DynamicObject> id2permClass = getThisDimensionMemberPermClass(modelId, extendData);
		// May be null when the dimension has no usable nodes; getJsonObject treats null as no
		// rules.
		Map<String, String> allRuleStrByMembers = getThisDimensionMemberShieldDim(modelId, dimId, extendData, allIds);

		DimShortNumAndFieldMap dimShortNumAndFieldMap = new DimShortNumAndFieldMap(modelId);
		// Must run after the header is written, because it reads the third header row.
		setHiddenColumn(sheet, dimShortNumAndFieldMap, extendData);

		// Data rows follow the header; rowIndex is incremented before each write, so batch 0
		// writes its first row at index 4.
		int starIndex = 3;
		// An AtomicInteger because the batch lambda cannot reassign a captured local.
		AtomicInteger batch = new AtomicInteger(0);
		/*导出方式按照分批导出：每10W条数据提供一次*/
		BatchProcessHelper.batchConsume(allIds, batchSize, batchIds -> {
			// Start row comes from the batch number, e.g. batch 2 starts at 3 + 2 * 100000 =
			// 200003 and writes its first row at 200004.
			int rowIndex = starIndex + (batch.get() * batchSize);
			// Rows stop at one million, below the xlsx limit of 1,048,576 rows per sheet; once
			// reached, later batches return without loading anything.
			if (rowIndex >= 1000000) {
				return;
			}
			QFilter qf = new QFilter("model", "=", modelId);
			qf.and("id", "in", batchIds);
			// Loads full objects, including parent and sub-entries, ordered by level and then
			// dseq.
			DynamicObject[] batchDatas = BusinessDataServiceHelper.load(extendData, selectFields, qf.toArray(), "level,dseq");
			// Fills exportList from this batch; members without a parent are left out, so a batch
			// can yield fewer rows than ids.
			setDynValue(batchDatas);
			for (DynamicObject dyn : exportList) {
				JSONObject jsonObject = getJsonObject(extendData, idCurrencyScaleMap, accountScaleMap, idPropertyMap, schemeParent,
					dyn, dimShortNumAndFieldMap, id2permClass, allRuleStrByMembers);
				setJsonValue(jsonObject, param);
				// For the user-defined dimension, the enumitem column is pointed at the name key,
				// which getJsonObject has already turned into a single string.
				boolean flag = "bcm_userdefinedmembertree".equals(extendData) && format.properties.containsKey("enumitem");
				if (flag) {
					((Map) format.properties.get("enumitem")).put("DataKey", "name");
				}
				rowIndex++;
				ExportWriter.writeData(wb, sheet, styles, jsonObject, rowIndex, format, false, fileName, false);
				// On hitting the row cap, the batch is counted and the list cleared, skipping
				// postDataToSheet for this batch.
				if (rowIndex >= 1000000) {
					batch.getAndIncrement();
					exportList.clear();
					return;
				}
			}
			ExportUtil.postDataToSheet(wb, sheet);
			batch.getAndIncrement();
			// Clearing here keeps the next batch's setDynValue from appending to rows already
			// written.
			exportList.clear();/*每批次清理一次*/
		});
		
		// Runs once after all batches are written.
		ExportUtil.setDimensionName(wb, sheet);
		UserDefinedDimShortNumAndFieldMapCache.clear();
		return ExportUtil.writeFile(wb, fileName);

	}
	
	/**
	 * Looks the scheme up by id; the result is stored in cslDy rather than returned.
	 */
	private void getCslDy(String schemeId) {
        QFilter qf = new QFilter("id", "=", LongUtil.toLong(schemeId));
        cslDy = BusinessDataServiceHelper.loadSingle(
                "bcm_cslscheme", "id, name, number, nodetype", qf.toArray());
    }
	
	/* 过滤版本*/
	protected void filterOrgVersion(FilterOrgStructParam param, List<Long> allIds) {
	}
	
	/**
	 * Hook for subclasses to adjust each row's JSON before it is written; the base class does
	 * nothing.
	 */
	protected void setJsonValue(JSONObject jsonObject, FilterOrgStructParam param) {
	}

	/**
	 * 不支持该方式
	 */
	@Override
	public String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId,
			String entityName, Map<String, Object> outputParams) throws IOException {
		// This overload is not supported and returns null without exporting anything.
		return null;

	}

	/**
	 * For the scene dimension only, builds for each scene member a text of "currency:scale" pairs
	 * covering every currency member of the model in dseq order. A currency found in the scene's
	 * scaleentry uses its scale; others use CurrencyScaleEnum.TWOSCALE's value. Example:
	 * currencies USD and HKD with a scene entry USD scale 4 give "USD:4,HKD:" followed by the
	 * default value.
	 */
	private void getIdCurrencyScale(String extendData, Long modelId, Map<Long, String> idCurrencyScaleMap) {
		if (!"bcm_scenemembertree".equalsIgnoreCase(extendData)) {
			return;
		}
		// Loads every scene member of the model, not only the exported ones.
		QFilter sceneFilter = new QFilter("model", "=", modelId);
		DynamicObject[] sceneObjs = BusinessDataServiceHelper.load("bcm_scenemembertree",
				"id,name,number,scaleentry,scaleentry.currency,scaleentry.scale", sceneFilter.toArray());
		Map<Long, Map<String, Object>> idCurrencyMap = new HashMap<>(16);
		Arrays.stream(sceneObjs).forEach(dyn -> {
			Map<String, Object> temp = new LinkedHashMap<>(16);
			dyn.getDynamicObjectCollection("scaleentry")
					.forEach(e -> temp.put(e.getString("currency.number"), e.getInt("scale")));
			idCurrencyMap.put(dyn.getLong("id"), temp);
		});

		String selectFields = "id,name,number";
		QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
		// The Currency, EC, PC and DC members are left out of the currency list.
		QFilter numberFilter = new QFilter("number", "not in", new String[]{"Currency", "EC", "PC", "DC"});
		DynamicObjectCollection currencyInfoList = QueryServiceHelper.query("bcm_currencymembertree",
				selectFields, new QFilter[]{modelFilter, numberFilter}, "dseq");
		Map<String, String> curMap = new LinkedHashMap<>();
		if (CollectionUtils.isNotEmpty(currencyInfoList)) {
			for (DynamicObject currencyInfo : currencyInfoList) {
				String number = currencyInfo.getString("number");
				curMap.put(number, CurrencyScaleEnum.TWOSCALE.getValue());
			}
		}

		idCurrencyMap.forEach((k, v) -> {
			StringBuilder builder = new StringBuilder();
			curMap.forEach((sysNumber, sysScale) -> {
				if (v.containsKey(sysNumber)) {
					builder.append(sysNumber).append(":").append(v.get(sysNumber)).append(",");
				} else {
					builder.append(sysNumber).append(":").append(sysScale).append(",");
				}
			});
			// Drops the trailing comma left by the last pair.
			idCurrencyScaleMap.put(k, builder.substring(0, builder.length() - 1));
		});
	}

	/**
	 * 隐藏表头（第三行）中属于应隐藏维度的列
	 */
	protected void setHiddenColumn(SXSSFSheet sheet, DimShortNumAndFieldMap dimShortNumAndFieldMap, String entityName) {
		// Any header cell in the third row whose text equals one of the map's field names hides
		// its column; the row must exist and hold string cells.
		Map<String, String> efStr = dimShortNumAndFieldMap.getShouldHiddenDimShortNumAndFieldMap();
		int num = sheet.getRow(2).getLastCellNum();
		for (int i = 0; i < num; i++) {
			SXSSFCell cell = sheet.getRow(2).getCell(i);
			if (efStr.containsValue(cell.getStringCellValue())) {
				sheet.setColumnHidden(i, true);
			}
		}
	}
	
	/**
	 * 设置需要导出的字段属性
	 *
	 * @param dync
	 *            (过滤过的数据)
	 */
	private void setDynValue(DynamicObject[] dync) {
		// An empty batch adds nothing to exportList.
		if (dync.length > 0) {
			// When a tree can be built, members are visited in its depth-first order; otherwise
			// they keep the load order of level and then dseq.
			DimensionTree<String, DynamicObject> tree = DimensionTree.createTreeFromDyn(dync);
			DataEntityPropertyCollection properties = dync[0].getDataEntityType().getProperties();
			// Checks fields on the first row's entity type only, so every row in the batch is
			// treated as having the same fields.
			boolean hasAccPart = properties.containsKey("accountpart") && properties.containsKey("isaccountoffset");
			boolean hasEffDate = properties.containsKey("effdate") && sExtendData.equals("bcm_entitymembertree");
			boolean isEntity = sExtendData.equals("bcm_entitymembertree");
			if (tree != null) {
				tree.dfs(t -> {
					DynamicObject data = t.getData();
					setExportProperties(data, hasAccPart, hasEffDate, isEntity);
				});
			} else {
				for (DynamicObject dynamicObject : dync) {
					setExportProperties(dynamicObject, hasAccPart, hasEffDate, isEntity);
				}
			}
		}
	}

	private void setExportProperties(DynamicObject data, boolean hasAccPart, boolean hasEffDate, boolean isEntity) {
		// Copies isaccountoffset from the accountpart sub-object into the member so its column
		// shows the value.
		DynamicObject accountpart = hasAccPart ? data.getDynamicObject("accountpart") : null;
		if (accountpart != null) {
			data.set("isaccountoffset", accountpart.get("isaccountoffset"));
		}

		if (hasEffDate) {
			// effdate is replaced by the date chosen in getMatchEffDate.
			Date dEffDate = getMatchEffDate(data);
			data.set("effdate", dEffDate);
		}

		if (isOpenDimView && isContainCsl && "1".equals(cslDy.getString("nodetype"))) {
			data.set("cslscheme", cslDy);
		}
		// Rows without a parent are skipped, and in the entity dimension the member numbered
		// "Entity" is skipped too, whatever its parent.
		if ((!isEntity || !"Entity".equals(data.getString("number"))) && data.getDynamicObject("parent") != null) {
			exportList.add(data);
		}
	}
	
	/**
	 * Builds member id to "property:value;" text. Value rows are indexed by id; members are
	 * queried in batches with id first and then one column per defined property, and each non-zero
	 * value id is resolved. Example: property Color with value Red gives "Color:Red;". Members
	 * with no values map to an empty string.
	 */
	private Map<Long, String> getIdPropertyMap(String entityName, List<Long> ids, long modelId, long dimensionId) {
		Map<Long, String> result = new HashMap<>(16);

		QFilter qf = new QFilter("model", "=", modelId);
		// A dimension id of 0 means no dimension filter, so values of every dimension in the model
		// are indexed.
		if (dimensionId != 0) {
			qf.and(new QFilter("dimension", "=", Long.valueOf(dimensionId)));
		}
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_definedpropertyvalue",
				"id,number,propertyid.number pnumber", new QFilter[] { qf });
		Map<Long, String[]> propIdValueMap = new HashMap<>(16);
		for (DynamicObject dc : dcs) {
			String[] data = new String[2];
			data[0] = dc.getString("pnumber");
			data[1] = dc.getString("number");
			propIdValueMap.put(dc.getLong("id"), data);
		}
		List<String> properties = DefinedPropertyUtil.getDefinedProperty(dimensionId);
		String selectFields = "id," + properties.stream().collect(Collectors.joining(","));

		QFilter qfd = new QFilter("model", "=", modelId);
		DynamicObjectCollection dcsd = new DynamicObjectCollection();
		// dcsd accumulates the rows of all batches.
		BatchProcessHelper.batchConsume(ids, batchSize, batchIds -> {
			QFilter qfIds = new QFilter("id", "in", batchIds);
			dcsd.addAll(QueryServiceHelper.query(entityName, selectFields, new QFilter[] { qfd, qfIds }));
		});

		for (DynamicObject dyn : dcsd) {
			long id = dyn.getLong("id");
			StringBuilder sb = new StringBuilder();
			for (int propIndex = 1; propIndex <= properties.size(); ++propIndex) {
				// Reads by column position: index 0 is id, and 1..n follow the order of
				// properties.
				long propId = dyn.getLong(propIndex);
				if (propId != 0L) {
					String[] ss = propIdValueMap.get(Long.valueOf(propId));
					if (ss != null) {
						sb.append(String.format("%s:%s;", ss[0], ss[1]));
					}
				}
			}
			result.put(Long.valueOf(id), sb.toString());
		}
		return result;
	}

	/**
	 * 构建单个成员的导出数据
	 */
	private JSONObject getJsonObject(String extendData, Map<Long, String> idCurrencyScaleMap,
			Map<String, Integer> accountScaleMap, Map<Long, String> idPropertyMap,
			Map<Long, DynamicObject> schemeParent, DynamicObject dyn, DimShortNumAndFieldMap dimShortNumAndFieldMap,
			Map<Long, DynamicObject> id2permClass, Map<String, String> allRuleStrByMembers) {
		// Serializes the member to JSON so fields can be rewritten without changing the loaded
		// object.
		String f = SerializationUtils.toJsonString(dyn);
		JSONObject jsonObject = (JSONObject) JSON.parse(f);

		if ("bcm_scenemembertree".equals(extendData)) {
			// Scene scheme and period entries without fbasedataid are removed, and the rest have
			// their multi-language name reduced to the current locale's value.
			JSONArray jsonArrayCsl = jsonObject.getJSONArray("scenecslscheme");
			if (jsonArrayCsl != null && !jsonArrayCsl.isEmpty()) {
				List<JSONObject> needRemove = new ArrayList<>(16);
				jsonArrayCsl.forEach(j -> {
					if(j!=null) {
						JSONObject json = (JSONObject) j;
						JSONObject baseData = json.getJSONObject("fbasedataid");
						if (baseData!=null) {
							baseData.put("name", LocaleString.fromMap((Map<String, Object>)baseData.get("name")).getLocaleValue());
						}else {
							needRemove.add(json);
						}
					}
				});
				jsonArrayCsl.removeAll(needRemove);
			}
			// Written back even when the array is absent, so the key is always present for scenes.
			jsonObject.put("scenecslscheme", jsonArrayCsl);

			JSONArray jsonArray = jsonObject.getJSONArray("sceneperiod");
			if (jsonArray != null && !jsonArray.isEmpty()) {
				List<JSONObject> needRemove = new ArrayList<>(16);
				jsonArray.forEach(j -> {
					if(j!=null) {
						JSONObject json = (JSONObject) j;
						JSONObject baseData = json.getJSONObject("fbasedataid");
						if (baseData!=null) {
							baseData.put("name", LocaleString.fromMap((Map<String, Object>)baseData.get("name")).getLocaleValue());
						}else {
							needRemove.add(json);
						}
					}
				});
				jsonArray.removeAll(needRemove);
			}
			jsonObject.put("sceneperiod", jsonArray);
		}
		if(ENUM_NEED_NAME.contains(extendData)) {
			JSONObject json = jsonObject.getJSONObject("enumitem");
			if (json != null && json.get("name")!=null) {
				// Takes the name in the current language, falling back to the default language
				// when it is missing.
				Object name = ((JSONObject)json.get("name")).get(Lang.get().name());
				json.put("name", name ==null?((JSONObject)json.get("name")).get(Lang.defaultLang().name()):name);
				jsonObject.put("enumitem", json);
			}
		}


		if ("bcm_accountmembertree".equals(extendData)) {
			// Accounts always export an empty value column.
			jsonObject.put("value", "");
			// Account scales are keyed by member number, not id.
			if (accountScaleMap.get(dyn.getString("number")) != null) {
				jsonObject.put(ACCOUNTSCALE, accountScaleMap.get(dyn.getString("number")));
			}

			// dm_entry must be present, since toString is called on it. Each entry's dm_val array
			// is turned into range text by getCombination and stored in the column mapped from the
			// entry's dimension short number; entries whose dimension has no mapped column are
			// dropped.
			if (!"[]".equals(jsonObject.get("dm_entry").toString())) {
				JSONArray dmEntryArr = (JSONArray) jsonObject.get("dm_entry");
				if (null != dmEntryArr && !dmEntryArr.isEmpty()) {
					//处理维度取值表达式，存放到动态列
					dmEntryArr.forEach(dmEntry -> {
						JSONObject dmEntryObject = (JSONObject) dmEntry;
						if (dmEntryObject.size() != 0) {
							String tempJson = (String) dmEntryObject.get("dm_val");
							if (!"".equals(tempJson)) {
								JSONArray dmvalJsom = JSON.parseArray(tempJson);
								String str = getCombination(dmvalJsom);
								JSONObject dmDimObj = (JSONObject) dmEntryObject.get("dm_dim");
								String shortNumber = (String) dmDimObj.get("shortnumber");
								String colName = dimShortNumAndFieldMap.getColFieldByDimShortNumber(shortNumber);
								if (colName != null) {
									jsonObject.put(colName, str);
								}
							}
						}
					});
				}
			}
		} else if ("bcm_entitymembertree".equals(extendData)) {
			// For entities, the scheme's parent group is exported as cslschemegroup, with scheme
			// objects taken from schemeParent when already loaded.
			JSONObject cslscheme = (JSONObject) jsonObject.get("cslscheme");
			if (cslscheme != null) {
				jsonObject.put("cslscheme", cslscheme);
				DynamicObject group;
				if (schemeParent.get(cslscheme.getLong("id")) == null) {
					group = BusinessDataServiceHelper.loadSingle(cslscheme.getLong("id"), "bcm_cslscheme");
					schemeParent.put(cslscheme.getLong("id"), group);
				} else {
					group = schemeParent.get(cslscheme.getLong("id"));
				}
				jsonObject.put("cslschemegroup",
						JSONObjectUtil.parseObjectOrder(SerializationUtils.toJsonString(group.get("parent"))));
			}
			DynamicObject entitypart = dyn.getDynamicObject("entitypart");
			if (entitypart != null) {
				// Taken from the entitypart sub-object only when that object exists.
				jsonObject.put("isouterorg", dyn.get("entitypart.isouterorg"));
			}

			JSONArray bizChangeRdsEntryArr = (JSONArray) jsonObject.get("bizchangerds");
			// Each record becomes "changetype|effdate|expdate;\n", keeping only the part of each
			// date before the first space and skipping empty parts. The key must exist, since
			// toString is called on it.
			if (!"[]".equals(jsonObject.get("bizchangerds").toString())) {
				StringBuilder excelBiz = new StringBuilder();
				if (bizChangeRdsEntryArr != null && !bizChangeRdsEntryArr.isEmpty()) {
					bizChangeRdsEntryArr.forEach(entry -> {
						JSONObject bizEntryObject = (JSONObject) entry;
						if (bizEntryObject.size() != 0) {
							String changeType = (String) bizEntryObject.get("changetype");
							String bizEffDate = (String) bizEntryObject.get("bizeffdate");
							String bizExpDate = (String) bizEntryObject.get("bizexpdate");
							if (StringUtils.isNotEmpty(changeType)) {
								excelBiz.append(changeType).append("|");
							}
							if (StringUtils.isNotEmpty(bizEffDate)) {
								excelBiz.append(bizEffDate.split(" ")[0]).append("|");
							}
							if (StringUtils.isNotEmpty(bizExpDate)) {
								excelBiz.append(bizExpDate.split(" ")[0]);
							}
							excelBiz.append(";\n");
						}
					});
				}
				jsonObject.put("bizchangerds", excelBiz.toString());
			}

			JSONArray nameChangeRdsEntryArr = (JSONArray) jsonObject.get("namechangerds");
			if (!"[]".equals(jsonObject.get("namechangerds").toString())) {
				StringBuilder excelName = new StringBuilder();
				if (nameChangeRdsEntryArr != null && !nameChangeRdsEntryArr.isEmpty()) {
					nameChangeRdsEntryArr.forEach(entry -> {
						JSONObject nameEntryObject = (JSONObject) entry;
						if (nameEntryObject.size() != 0) {
							// Name records use the current language's name (empty if missing) and
							// simple name, followed by the trimmed dates.
							Object nameObj = ((JSONObject)nameEntryObject.get("namerds")).get(Lang.get().name());
							Object simpleObj = ((JSONObject)nameEntryObject.get("simplenamerds")).get(Lang.get().name());
							String nameRd = "";
							if (nameObj != null) {
								nameRd = nameObj.toString();
							}
							String nameEffDate = (String) nameEntryObject.get("nameeffdate");
							String nameExpDate = (String) nameEntryObject.get("nameexpdate");
							excelName.append(nameRd); excelName.append("|");
							excelName.append(simpleObj); excelName.append("|");
							if (StringUtils.isNotEmpty(nameEffDate)) {
								excelName.append(nameEffDate.split(" ")[0]); excelName.append("|");
							}
							if (StringUtils.isNotEmpty(nameExpDate)) {
								excelName.append(nameExpDate.split(" ")[0]);
							}
							excelName.append(";\n");
						}
					});
				}
				jsonObject.put("namechangerds", excelName.toString());
			}

			JSONArray currencyChangeRdsEntryArr = (JSONArray) jsonObject.get("currencychangerds");
			// Currency records use the currency number when present, followed by the trimmed
			// dates, each ending with ";\n".
			if (!"[]".equals(jsonObject.get("currencychangerds").toString())) {
				StringBuilder excelCurr = new StringBuilder();
				if (currencyChangeRdsEntryArr != null && currencyChangeRdsEntryArr.size() != 0) {
					currencyChangeRdsEntryArr.forEach(entry -> {
						JSONObject currencyEntryObject = (JSONObject) entry;
						if (currencyEntryObject.size() != 0) {
							String currEffDate = (String) currencyEntryObject.get("currencyeffdate");
							String currExpDate = (String) currencyEntryObject.get("currencyexpdate");
							if (currencyEntryObject.get("currencyrds") != null) {
								String currency = ((JSONObject)currencyEntryObject.get("currencyrds")).getString("number");
								if (StringUtils.isNotEmpty(currency)) {
									excelCurr.append(currency); excelCurr.append("|");
								}
							}
							if (StringUtils.isNotEmpty(currEffDate)) {
								excelCurr.append(currEffDate.split(" ")[0]); excelCurr.append("|");
							}
							if (StringUtils.isNotEmpty(currExpDate)) {
								excelCurr.append(currExpDate.split(" ")[0]);
							}
							excelCurr.append(";\n");
						}
					});
				}
				jsonObject.put("currencychangerds", excelCurr.toString());
			}
		}

		String idString = jsonObject.getString("id");
		String strings = idPropertyMap.get(Long.valueOf(idString));
		// Each parsed property becomes its own column, named by
		// ExportUtil.buildDefinedPropertyColumnName.
		Map<String, String> definedProps = ExportUtil.convertMultiKeyValuePairString(strings);
		if (MapUtils.isNotEmpty(definedProps)) {
			definedProps.forEach((key, value) -> {
				String newColName = ExportUtil.buildDefinedPropertyColumnName(key);
				jsonObject.put(newColName, value);
			});
		}
		Integer storagetype = jsonObject.getInteger("storagetype");
		// For storage type 3 the currency scale is looked up by the copyfrom member's id; if
		// copyfrom is missing or its id is not a Long, the member's own id is used.
		if (storagetype != null && 3 == storagetype.intValue()) {
			Map<String, Object> tempMap = (Map<String, Object>) jsonObject.get("copyfrom");
			try {
				idString = Long.toString(((Long) tempMap.get("id")).longValue());
			} catch (Exception e) {
				idString = jsonObject.getString("id");
			}
		}
		if (idCurrencyScaleMap.containsKey(Long.valueOf(idString))) {
			String currencyScale = idCurrencyScaleMap.get(Long.valueOf(idString));
			if (currencyScale != null) {
				jsonObject.put("scaletext", currencyScale);
			}
		}

		if (id2permClass != null) {
			Long memberId = dyn.getLong("id");
			// Shared members take the permission class of the member they copy; copyfrom may hold
			// either an object or a plain id.
			if (StorageTypeEnum.SHARE.index.equals(dyn.getString("storagetype"))) {
				Object copyfrom = dyn.get("copyfrom");
				if (copyfrom instanceof DynamicObject) {
					memberId = ((DynamicObject) copyfrom).getLong("id");
				} else {
					memberId = (Long) copyfrom;
				}
			}
			DynamicObject permClass = id2permClass.get(memberId);
			if (permClass != null) {
				jsonObject.put("sectoryclass", permClass.getString("number"));
			}
		}

		// 屏蔽维度
		if (allRuleStrByMembers != null && !allRuleStrByMembers.isEmpty()) {
			// Shield rules are keyed by member number.
			String rule = allRuleStrByMembers.get(dyn.getString("number"));
			if (rule != null) {
				jsonObject.put("shielddim", rule);
			}
		}
		return jsonObject;
	}

	/**
	 * Joins the range text of every non-null entry and drops the last character; an array with no
	 * usable entry gives null.
	 */
	private String getCombination(JSONArray dmvalJsom) {
		StringBuilder strBu = new StringBuilder();
		dmvalJsom.forEach(o -> {
			if (o != null) {
				JSONObject dObject = (JSONObject) o;
				String number = (String) dObject.get("number");
				String scope = (String) dObject.get("scope");
				strBu.append(ExportUtil.creatRangeStr(number, scope));
			}
		});
		return strBu.length() == 0 ? null : strBu.substring(0, strBu.length() - 1);
	}

	/**
	 * 获取需要导出的实体生效日期 优先级：影响发生日期--维度生效日期
	 */
	private Date getMatchEffDate(DynamicObject data) {
		// Starts from the member's own effdate parsed as yyyy-MM-dd, or the current date if none.
		// For entities, the first bizchangerds row replaces it with its bizeffdate, or the current
		// date if empty; a parsed date is never null, so the loop stops after that row.
		// Unparseable text raises KDBizException.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date sEffData;
		try {
			sEffData = data.getString("effdate") == null ? new Date() : format.parse(data.getString("effdate"));
		} catch (ParseException e) {
			throw new KDBizException(e.getMessage());
		}

		if (!sExtendData.equals("bcm_entitymembertree")) {
			return sEffData;
		}

		if (data.getDynamicObjectCollection("bizchangerds") != null
				&& !data.getDynamicObjectCollection("bizchangerds").isEmpty()) {
			for (DynamicObject bizchangerd : data.getDynamicObjectCollection("bizchangerds")) {
				try {
					sEffData = bizchangerd.getString("bizeffdate") == null ? new Date()
							: format.parse(bizchangerd.getString("bizeffdate"));
				} catch (ParseException e) {
					throw new KDBizException(e.getMessage());
				}
				if (sEffData != null) {
					break;
				}
			}
		}
		return sEffData;
	}


	/**
	 * 获取该维度成员的权限组信息
	 */
	private Map<Long, DynamicObject> getThisDimensionMemberPermClass(long modelId, String entityName) {
		// Period and fiscal year dimensions get an empty map, so no permission class column is
		// filled.
		if ("bcm_periodmembertree".equalsIgnoreCase(entityName) || "bcm_fymembertree".equalsIgnoreCase(entityName)) {
			return new HashMap<>(16);
		}
		DynamicObject[] allMemberPermClass = PermClassEntityHelper.getTotalDimensionPermissionClass(modelId,
				entityName);
		Map<Long, DynamicObject> memberId2permClass = new HashMap<>(16);
		for (DynamicObject memberPermClass : allMemberPermClass) {
			// Keyed by member id; if one member has several rows, the last one read wins.
			memberId2permClass.put(memberPermClass.getLong("entityid"), memberPermClass.getDynamicObject("permclass"));
		}
		return memberId2permClass;
	}

	private Map<String, String> getThisDimensionMemberShieldDim(long modelId, long dimensionId, String entityName,
			List<Long> memIds) {
		// Nodes come from MemberReader by dimension and model number; shared nodes are dropped
		// except in the IC dimension.
		Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(
				DimEntityNumEnum.getNumberByEntieyNum(entityName), MemberReader.findModelNumberById(modelId));
		if (!"bcm_icmembertree".equals(entityName)) {
			nodes = nodes.stream().filter(m -> m.getStorageType() != StorageTypeEnum.SHARE)
					.collect(Collectors.toSet());
		}
		if (nodes.isEmpty()) {
			return null;
		}
		Set<Long> allMemberIds = new HashSet<>(nodes.size());
		Map<Long, String> id2Nums = new HashMap<>(16);
		Set<Long> memIdsSet = new HashSet<>(memIds);
		// Only nodes whose id is among the exported ids are passed on to the rule lookup.
		nodes.stream().filter(x -> memIdsSet.contains(x.getId())).forEach(node -> {
			allMemberIds.add(node.getId());
			id2Nums.put(node.getId(), node.getNumber());
		});
		Map<Long, String> ruleStrByMemList = ShieldRuleBulider.getRuleStrByMemList(modelId, dimensionId, allMemberIds);
		Map<String, String> num2Rules = new HashMap<>(16);
		// Rules are re-keyed from member id to member number for lookup in getJsonObject.
		ruleStrByMemList.forEach((k, v) -> num2Rules.put(id2Nums.get(k), v));
		return num2Rules;
	}

	private Map<String, Integer> getAccountScale(String entityName, long modelId) {
		if ("bcm_accountmembertree".equalsIgnoreCase(entityName)) {
			// Only the account dimension has scales; others get an empty map.
			return CurrencyScaleHandler.getAccountScale(modelId);
		}
		return new HashMap<>(16);
	}

	private String getSelectedFields(String extendData, ExportWriterFormat format, String schemeId) {
		// Header fields plus copyfrom and dseq, which getJsonObject and the load's sort order use.
		String selectFields = String.join(",", format.fields) + ",copyfrom,dseq";
		if ("bcm_accountmembertree".equals(extendData) && !selectFields.isEmpty()) {
			selectFields = selectFields
					+ ", accountpart, dm_entry, dm_val, dm_dim, dm_entry.seq, bizchangerds, bizchangerds.bizeffdate, bizchangerds.bizexpdate";
		} else if ("bcm_entitymembertree".equals(extendData) && !selectFields.isEmpty()) {
			selectFields = selectFields
					+ ",entitypart,bizchangerds,bizchangerds.changetype,bizchangerds.bizeffdate,bizchangerds.bizexpdate,namechangerds,namechangerds.namerds,namechangerds.simplenamerds,namechangerds.nameeffdate,namechangerds.nameexpdate,currencychangerds,currencychangerds.currencyrds,currencychangerds.currencyrds.number,currencychangerds.currencyeffdate,currencychangerds.currencyexpdate";
			// For entities, cslscheme is added when a scheme id is given and the field is not
			// already selected.
			if (schemeId != null && !selectFields.contains("cslscheme")) {
				selectFields = selectFields + ",cslscheme ";
			}
		} else if ("bcm_currencymembertree".equals(extendData) && !selectFields.isEmpty()) {
			selectFields = selectFields + ",parent";
		} else if ("bcm_periodmembertree".equals(extendData) && !selectFields.isEmpty()) {
			selectFields = selectFields + ",parent";
		} else if ("bcm_fymembertree".equals(extendData) && !selectFields.isEmpty()) {
			selectFields = selectFields + ",parent";
		}else if ("bcm_scenemembertree".equals(extendData) && !selectFields.isEmpty()) {
			selectFields = selectFields + ",parent";
		}
		return selectFields;
	}
	
	/**
	 * Returns the ids of members with status "C" in the model and dimension, ordered by level and
	 * then dseq. Entity members exclude exchange-rate members and, with a scheme, are limited to
	 * that scheme's subtree. With views on, no scheme or a nodetype "0" scheme below level 0 gives
	 * an empty list; a nodetype "1" scheme takes its ids from DimensionUtils.getAllMemberNodes;
	 * other schemes fall through to the plain query.
	 */
	public List<Long> getAllMembers(Long modelId, Long dimId, String entityName, String schemeId) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("status", "=", "C"));
		filter.and(new QFilter("dimension", "=", dimId));

		if ("bcm_entitymembertree".equals(entityName)) {
			filter.and(new QFilter("isexchangerate", "=", Boolean.valueOf(false)));
			if (StringUtils.isNotEmpty(schemeId)) {
				DynamicObject schemeRoot = QueryServiceHelper.queryOne("bcm_cslscheme", "longnumber",
						new QFilter("id", "=", LongUtil.toLong(schemeId)).toArray());
				// A prefix match on the long number, so the root and every scheme below it are
				// included.
				QFilter cslFilter = new QFilter("longnumber","like",schemeRoot.getString("longnumber")+"%");
				QFilter qFilter = new QFilter("model", "=", modelId);
				qFilter.and("dimension","=", MemberReader.getDimensionIdByNum(modelId,"Entity"));
				DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_cslscheme", "id", new QFilter[]{cslFilter,qFilter});
				List<Long> schemeIds = schemes.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
				schemeIds.add(LongUtil.toLong(schemeId));
				// The member numbered "Entity" is kept whatever its scheme.
				filter.and(new QFilter("cslscheme", "in", schemeIds).or(new QFilter("number","=", "Entity")));
			}
		}else if (DimensionUtils.isOpenDimView(dimId)) {
			if ( StringUtils.isEmpty(schemeId) || "0".equals(schemeId)) {
				return new ArrayList<>(0);
			} else {
				DynamicObject schemeRoot = QueryServiceHelper.queryOne("bcm_cslscheme","nodetype,level",
						new QFilter("id", "=", LongUtil.toLong(schemeId)).toArray());
				if ("0".equals(schemeRoot.getString("nodetype")) && 0 != schemeRoot.getInt("level")) {
					return new ArrayList<>(0);
				}
				if ("1".equals(schemeRoot.getString("nodetype"))) {
					Map<Long, Set<Long>> allMemberNodes = DimensionUtils.getAllMemberNodes(modelId, LongUtil.toLong(schemeId), 0L, entityName, true);
					if (allMemberNodes.size() > 0) {
						return allMemberNodes.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
					} else {
						return new ArrayList<>(0);
					}
				}
			}
		}
		return QueryServiceHelper.query(entityName, "id", filter.toArray(), "level,dseq").stream()
				.map(x -> x.getLong("id")).collect(Collectors.toList());
	}

}
