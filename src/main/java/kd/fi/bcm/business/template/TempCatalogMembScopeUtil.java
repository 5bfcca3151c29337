/*
 * Turns the member scopes set on a template catalog's member-combination record into one map per
 * entry row, keyed by dimension and holding the allowed members. Each stage is cached in the page
 * cache as a serialized string. getTempCatalogScope loads the record and builds DimensionScope
 * objects, which getTmpCatalogScopeNum and getTmpCatalogScopeId turn into member numbers or ids.
 * searchTmpCatalogMemberScope keeps only rows that agree with members already placed around a
 * floating cell, as collected by collectHadMembNums, while mergeMembScopes unions every row.
 * getTmpCatalogId falls back to the model's root catalog, and getMembScopeShowParameter opens the
 * combination in a modal edit form.
 */
package kd.fi.bcm.business.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.common.TemplateConstant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 模板目录成员范围工具
 *
 */
public class TempCatalogMembScopeUtil {

	/**
	 * Used both as the query field for the model and as a custom form parameter key.
	 */
	private static final String MODEL = "model";

	/**
	 * Each list element is one entry row of the combination, keyed by the model's Dimension
	 * objects. A row is added only if at least one dimension has sub-entries.
	 */
	private static List<Map<Dimension, DimensionScope>> getTempCatalogScope(IPageCache pageCache, Long modelId, Long catalogId) {
		List<Map<Dimension, DimensionScope>> catalogScopes = new ArrayList<>(16);
		// A catalog id that converts to zero yields an empty list, with no load and no caching.
		if(LongUtil.toLong(catalogId) == 0l){
			return catalogScopes;
		}

		String cachekey = "getTempCatalogScope_" + catalogId;
		String tmpScopeStr = pageCache.getBigObject(cachekey);
		if(!StringUtils.isEmpty(tmpScopeStr)){
			return (List<Map<Dimension, DimensionScope>>) ObjectSerialUtil.deSerializedBytes(tmpScopeStr);
		}

		DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catalogId, "bcm_membcombine");
		if(catalog != null){
			DynamicObjectCollection entryEntity = catalog.getDynamicObjectCollection("entryentity");
			if(entryEntity != null && !entryEntity.isEmpty()){
				// Built once per catalog; its dimension map is walked for every entry row, so only
				// dimensions known to the model can appear.
				SchemeContext ctx = new SchemeContext(modelId);
				for(DynamicObject entry : entryEntity){
					Map<Dimension, DimensionScope> rowMap = new HashMap<>(16);
					DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
					if(subEntryEntity != null && !subEntryEntity.isEmpty()){
						ctx.getDimensionMap().forEach((dimId,dimension) -> {
							// Sub-entries of this row that belong to the current dimension,
							// matched by dimension id.
							final List<DynamicObject> details = subEntryEntity.stream()
									.filter(subDyn -> dimId.equals(subDyn.getLong("dimension.id")))
									.collect(Collectors.toList());
							if(!details.isEmpty()){
								DimensionScope dimensionScope = new DimensionScope(modelId.toString(), dimension);
								details.forEach(d ->{
									boolean isCus = "bcm_definedpropertyvalue".equals(d.getString("classtype")); //自定义维度
									//维度根成员或ICTotal且范围为VALUE_90时跳过
									if(isCus || (!dimension.getNumber().equals(d.getString("member.number")) && !"ICTotal".equals(d.getString("member.number"))) ||
											d.getInt("scope") != RangeEnum.VALUE_90.getValue())
										dimensionScope.addDimeMemRange(d.getLong("member.id"), d.getInt("scope"));
								});
								// The dimension is stored even when every detail was skipped
								// above, so it can appear with a scope that has no ranges.
								rowMap.put(dimension, dimensionScope);
							}
						});
					}

					if(!rowMap.isEmpty()){
						catalogScopes.add(rowMap);
					}
				}
			}
		}

		// Stored even when the list is empty, under a key that holds only the catalog id.
		pageCache.putBigObject(cachekey, ObjectSerialUtil.toByteSerialized(catalogScopes));
		return catalogScopes;
	}

	/**
	 * If the cell yields no members, an empty map is returned and no catalog rows are consulted at
	 * all.
	 */
	public static Map<String, Set<String>> searchTmpCatalogMemberScope(IPageCache pageCache, TemplateModel tmpModel, Cell cell, SpreadManager sm) {
		Map<String, String> hadMembNums = collectHadMembNums(cell, sm);
		if(hadMembNums.isEmpty()){
			return new HashMap<>(16);
		}
		return searchTmpCatalogMemberScope(pageCache,tmpModel,hadMembNums);
	}
	
	/**
	 * A row survives only if, for every collected dimension, its set exists and holds the
	 * collected member; surviving rows are unioned per dimension. Example: collected {Entity=E1},
	 * rows [{Entity={E1,E2}, Account={A1}}, {Entity={E3}, Account={A2}}]; row 1 is dropped and the
	 * result is {Entity={E1,E2}, Account={A1}}.
	 */
	public static Map<String, Set<String>> searchTmpCatalogMemberScope(IPageCache pageCache, TemplateModel tmpModel, Map<String, String> hadMembNums) {
		Map<String, Set<String>> scopes = new  HashMap<>(16);
		List<Map<String, Set<String>>> result = getTmpCatalogScopeNum(pageCache, tmpModel);
		Set<Integer> indicesToRemove  = new HashSet<>(16);
		for (Map.Entry<String, String> entry : hadMembNums.entrySet()) {
			for(int i = 0; i < result.size() + 0; i++) {
				if (!indicesToRemove.contains(i)) // 如果已经标记为要删除，则跳过检查
				{
					Set<String> value=result.get(i).get(entry.getKey());
					if (CollectionUtils.isEmpty(value) ||!value.contains(entry.getValue())) {
						indicesToRemove.add(i);
					}
				}
			}
		}
		for(int i = 0; i < result.size(); i++) {
			if(!indicesToRemove.contains(i))
			{
				for(Map.Entry<String, Set<String>> entry: result.get(i).entrySet()) {
					if(scopes.containsKey(entry.getKey())) {
						scopes.get(entry.getKey()).addAll(entry.getValue());
					}else {
						// The row's own set is stored, not a copy, so members from later surviving
						// rows are added into that same set object.
						scopes.put(entry.getKey(), entry.getValue());
					}
				}
			}
		}
		return scopes;
	}

	/**
	 * Maps dimension number to member number for the inner lines of the floating area that
	 * contains the cell; returns an empty map when the cell is in no floating area.
	 */
	public static Map<String,String> collectHadMembNums(Cell cell, SpreadManager sm){
		BasePointInfo floatInfo = sm.getBasePointInfo(cell.getRow(), cell.getCol());
		if(floatInfo == null){
			return new HashMap<>(16);
		}
			

		RangeModel rangeModel = new RangeModel(floatInfo.getDynaRange());
		// For a horizontal float the lines run along y and the cell's column stays fixed;
		// otherwise they run along x with the row fixed. Example: horizontal, y_start 3, cell
		// column 5, offset 2 gives getCell(5, 5).
		int startIndex = ( floatInfo.isDirectHoriz() ? rangeModel.getY_start() : rangeModel.getX_start());
		int fixIndex = (floatInfo.isDirectHoriz() ? cell.getCol() : cell.getRow());
		// Only the first sheet of the book is read.
		Sheet sheet = sm.getBook().getSheet(0);

		Map<String, String> hadMembNums = new HashMap<>(16);
		String dimNumber = null, membNum = null;
		for(BasePointInnerLineInfo lineInfo : floatInfo.getBasePointInnerLineInfo()){
			dimNumber = null;
			membNum = null;
			if(lineInfo.isFloated()){
				int offset = lineInfo.getOffset();
				// Lines with a negative offset are skipped.
				if(offset < 0){
					continue;
				}
				Cell offsetCell = sheet.getCell(fixIndex, startIndex + offset);
				if(cell.equals(offsetCell)){ //新增span的锚点不收集
					continue;
				}
				// Every non-null member on the offset cell is recorded; a later line with the same
				// dimension overwrites the earlier member.
				for (IDimMember member : offsetCell.getNotNullMemberUserObject()) {
					hadMembNums.put(member.getDimension().getNumber(), member.getNumber());
				}
			}else{
				dimNumber = lineInfo.getDimension().getNumber();
				// A fixed line contributes the member of its first dynamic scope, so that scope
				// list is expected to be non-empty.
				membNum = lineInfo.getDynaMembScopes().get(0).getMember().getNumber();
				hadMembNums.put(dimNumber, membNum);
			}
		}
		return hadMembNums;
	}
	
	/**
	 * Unions every catalog row per dimension into one map. A dimension's first null set is
	 * replaced by an empty set, and the first non-null set is reused, so later rows' members are
	 * added into it.
	 */
	public static Map<String, Set<String>> mergeMembScopes(IPageCache pageCache, TemplateModel tmpModel, Map<String, Set<String>> scopes){
		Map<String, Set<String>> mergeScopes = new HashMap<>(16);
		List<Map<String, Set<String>>> result = getTmpCatalogScopeNum(pageCache, tmpModel);
		for(Map<String, Set<String>> map : result) {
			for(Map.Entry<String, Set<String>> entry: map.entrySet()) {
				if(mergeScopes.containsKey(entry.getKey())) {
					Set<String> membNums = entry.getValue();
					mergeScopes.get(entry.getKey()).addAll(membNums);
				}else {
					mergeScopes.put(entry.getKey(),
							entry.getValue() == null ? new HashSet<>() : entry.getValue());
				}
			}
		}
		return mergeScopes;
	}
	
	/**
	 * Cached separately from getTempCatalogScope, under the resolved catalog id. A cache miss
	 * therefore can still be served by the lower-level cache.
	 */
	public static List<Map<String, Set<String>>> getTmpCatalogScopeNum(IPageCache pageCache, TemplateModel tmpModel) {
		Long tmpCatalogId = getTmpCatalogId(pageCache,tmpModel);
		String cachekey = "getTmpCatalogScopeNum_" + tmpCatalogId;
		String tmpScopeStr = pageCache.getBigObject(cachekey);
		if(!StringUtils.isEmpty(tmpScopeStr)){
			return (List<Map<String, Set<String>>>) ObjectSerialUtil.deSerializedBytes(tmpScopeStr);
		}
		
		List<Map<String, Set<String>>> result = new ArrayList<>(16);
		List<Map<Dimension, DimensionScope>> tmpCatalogScopes = getTempCatalogScope(pageCache, tmpModel.getModelId(), tmpCatalogId);
		tmpCatalogScopes.forEach(map -> {
			Map<String, Set<String>> scopeMap = new HashMap<>(16);
			map.forEach((dimension, dimensionScope) -> {
				// Resolves each DimensionScope into the set of member numbers it covers.
				scopeMap.put(dimension.getNumber(), dimensionScope.getResolveScopes());
			});
			result.add(scopeMap);
		});
		pageCache.putBigObject(cachekey, ObjectSerialUtil.toByteSerialized(result));
		return result;
	}
	
	/**
	 * Same flow as getTmpCatalogScopeNum, but each dimension maps to resolved member ids instead
	 * of numbers.
	 */
	public static List<Map<String, Set<Long>>> getTmpCatalogScopeId(IPageCache pageCache, TemplateModel tmpModel){
		Long catalogId = getTmpCatalogId(pageCache,tmpModel);
		
		String cachekey = "getTmpCatalogScopeId_" + catalogId;
		String tmpScopeStr = pageCache.getBigObject(cachekey);
		if(!StringUtils.isEmpty(tmpScopeStr)){
			return (List<Map<String, Set<Long>>>) ObjectSerialUtil.deSerializedBytes(tmpScopeStr);
		}
		
		List<Map<Dimension, DimensionScope>> tmpCatalogScopes = getTempCatalogScope(pageCache, tmpModel.getModelId(), catalogId);
		
		List<Map<String, Set<Long>>> result = new ArrayList<>(16);

		tmpCatalogScopes.forEach(map -> {
			Map<String, Set<Long>> scopeMap = new HashMap<>(16);
			map.forEach((dimension, dimensionScope) -> {
				scopeMap.put(dimension.getNumber(), dimensionScope.getResolveScopeIds());
			});
			result.add(scopeMap);
		});
		pageCache.putBigObject(cachekey, ObjectSerialUtil.toByteSerialized(result));
		return result;
	}
	
	/**
	 * Uses the template's own catalog when its id is non-zero. Otherwise it queries the model's
	 * catalog with number "root" and parent id 0, and caches the result per model. When no root
	 * exists, 0 is cached and returned, and getTempCatalogScope then yields an empty list.
	 */
	private static Long getTmpCatalogId(IPageCache pageCache, TemplateModel tmpModel) {
		Long catalogId = LongUtil.toLong(tmpModel.getTemplateCatalog().getId());
		if(catalogId == 0l) {
			String cacheKey = "getTmpCatalogId_" + tmpModel.getModelId();
			if(pageCache.get(cacheKey) != null)
				return LongUtil.toLong(pageCache.get(cacheKey));
			QFilter qFilter = new QFilter(MODEL, "=", tmpModel.getModelId());
			qFilter.and(new QFilter("parent.id", "=", 0));
			qFilter.and(new QFilter("number", "=", "root"));
			DynamicObject dyn = QueryServiceHelper.queryOne("bcm_templatecatalog", 
					"id,name,number,parent,catalogtype", new QFilter[] {qFilter});
			if(dyn != null) {
				catalogId =dyn.getLong("id");
			}
			pageCache.put(cacheKey, catalogId+ "");
			return catalogId;
		}else {
			return catalogId;
		}
		
	}

	/**
	 * catelogId must be a numeric string, or Long.parseLong throws NumberFormatException. The form
	 * opens the record whose primary key is that id, in edit status; the model id is passed twice,
	 * as a string under MODEL and as a long under KEY_MODEL_ID.
	 */
	public static BaseShowParameter getMembScopeShowParameter(String catelogId,long modelId,String getCatalogType,String catalogTreeParentId){
		long catalogId = Long.parseLong(catelogId);
		Map<String,Object> params = new HashMap<>();
		params.put(MODEL,String.valueOf(modelId));
		params.put("KEY_MODEL_ID", modelId);
		params.put("bcm_templatecatalog", catalogId);
		params.put("type", "edit");
		params.put("catcalogType", getCatalogType);
		params.put(TemplateConstant.PARENT,catalogTreeParentId);
		params.put("entity", "bcm_membcombine");
		BaseShowParameter baseShowParam = new BaseShowParameter();
		baseShowParam.getOpenStyle().setShowType(ShowType.Modal);
		baseShowParam.setFormId("bcm_membcombine_layout");
		baseShowParam.setPkId(catalogId);
		baseShowParam.setStatus(OperationStatus.EDIT);
		baseShowParam.setCustomParams(params);
		return baseShowParam;
	}
}
