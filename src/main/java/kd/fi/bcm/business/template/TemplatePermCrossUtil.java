/*
 * Works out which report templates and template catalogs a user may see in a model, and turns that
 * into query filters, id lists and cached catalog trees for pages. Template and catalog permission
 * lists are loaded from PermClassCache into a page cache or a throwaway NoPluginCache. A denied
 * catalog is then widened to its whole subtree by appendSonCatalog, and templates are grouped by
 * catalog. When the model's permission-cross parameter is on, getCatalogToTemplateMap keeps a
 * template in a denied catalog only if the user holds a read or write grant on it; otherwise
 * denied template and catalog ids are excluded directly. Catalog rows, template id sets and
 * self-scope splits are memoized per thread in ThreadCache.
 */
package kd.fi.bcm.business.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.report.cache.NoPluginCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.common.TemplateConstant;

import org.apache.commons.collections.CollectionUtils;

public class TemplatePermCrossUtil {

	/**
	 * Column keys taken from TemplateConstant, used both to read query rows and as keys of the
	 * tree-list maps.
	 */
	public static String ID = TemplateConstant.ID;
	public static String NUMBER = TemplateConstant.NUMBER;
	public static String NAME = TemplateConstant.NAME;

	/**
	 * Keys looked up in the f7IdMap given to getTemplateQFilterForReportList to get the model,
	 * year and period ids used for version resolution.
	 */
	private static final String modelf7id = "modelf7id";
	private static final String yearf7id = "yearf7id";
	private static final String periodf7id = "periodf7id";

	/**
	 * 为报表权限列表查询组装模板相关过滤条件
	 *
	 * @param guideFilter
	 * @param rTempIds
	 * @param f7IdMap
	 * @return
	 */
	public static QFilter getTemplateQFilterForReportList(QFilter guideFilter, Set<Long> rTempIds, HashMap<String, Long> f7IdMap) {
		// Queries the ids and numbers of templates matching guideFilter, resolves each id to the
		// template to keep for the model, year and period, and adds the results to rTempIds.
		// guideFilter is returned unchanged unless nothing matches; in that case the always-false
		// filter is ANDed on.
		Set<Long> ids = new HashSet<>(16);

		// Despite its name, this map is keyed by template id and holds the template number as its
		// value.
		Map<Long, String> numberToIdMap = new HashMap<>(16);
		QueryServiceHelper.query("bcm_templateentity", "id,number", guideFilter.toArray())
				.forEach(e -> {
					numberToIdMap.put(e.getLong("id"), e.getString("number"));
				});
		// keySet is a live view of numberToIdMap, not a copy.
		ids = numberToIdMap.keySet();

		if(ids.isEmpty()) {
			guideFilter.and(getFalsefilter());
			return guideFilter;
		}
		// As used below, the keys are the queried ids and the values are the ids to keep for the
		// chosen model, year and period.
		Map<Long, Long> rightTplIdByVersioned = TemplateUtil.getRightTplIdByVersioned(f7IdMap.get(modelf7id),
				f7IdMap.get(yearf7id), f7IdMap.get(periodf7id), ids, true);

		Set<String> numbers = new HashSet<>(16);
		rightTplIdByVersioned.forEach((k,v) -> {
			numbers.add(numberToIdMap.get(v));
		});

		// Example: mapping {1→2}, and templates 2 and 3 are unmapped with numbers A and B, where A
		// is the number of template 2. Id 1 adds 2. Id 2 is skipped because A is already in
		// numbers. Id 3 adds 3. The result is {2,3}.
		ids.forEach(id -> {
			Long trueId = rightTplIdByVersioned.get(id);
			if (trueId == null) {
				// 无版本映射时，仅保留编码未出现在映射结果中的模板
				if (numberToIdMap.get(id) != null && !numbers.contains(numberToIdMap.get(id))) {
					rTempIds.add(id);
				}
			}else {
				rTempIds.add(trueId);
			}
		});
		return guideFilter;
	}

	/**
	 * Catalog rows of the model, restricted by getTemplateCatalogFilter and ordered by sequence,
	 * are memoized in ThreadCache under a key holding the model id. Repeated calls in one thread
	 * therefore reuse one query.
	 */
	public static DynamicObjectCollection getCatalogDyos(long modelId) {
		return (DynamicObjectCollection) ThreadCache.get("getCatalogDyos_" + modelId, () -> QueryServiceHelper.query("bcm_templatecatalog",
				"id,name,number,parent,isleaf,level", getTemplateCatalogFilter(modelId).toArray(),
				"sequence"));
	}

	/**
	 * Builds the template page's catalog tree. A catalog is kept if it is not denied or still
	 * holds a visible template, and its ancestors are kept with it. The set can be narrowed to
	 * tempCatalogIds. A kept catalog whose parent equals ROOT_ID becomes the head and focus node.
	 */
	public static void buildTemplateTree(IPageCache pageCache, long modelId, TreeNode treeNode,
										 Collection<Long> tempCatalogIds) {
		DynamicObjectCollection objects = getCatalogDyos(modelId);
		List<Map<String, String>> treeList = new ArrayList<>(16);
		// Clears the old focus first, so that a tree with no visible catalog leaves no stale focus
		// id behind.
		pageCache.remove(TemplateConstant.FOCUSNODEID);
		String headid = "";
		if (CollectionUtils.isNotEmpty(objects)) {
			List<Long> noCatalogPermIds = new ArrayList<>(16);
			// getCatalogToTemplateMap loads the template permission entry only when it is absent,
			// so it is dropped here to force a fresh load for this build.
			PermClassCache.removePermissionCache(pageCache, "bcm_templateentity");
			PermClassCache.removePermissionCache(pageCache, "bcm_templatecatalog");
			// For users without root permission, this fills noCatalogPermIds with denied catalogs
			// and their subtrees. It returns the visible templates grouped by catalog id.
			Map<Long, List<DynamicObject>> map = getCatalogToTemplateMap(pageCache, modelId, true, false, noCatalogPermIds);
			Set<Long> cataLogIds = getCataLogSet(objects, noCatalogPermIds, map);
			if (tempCatalogIds != null) {
				// The narrowing happens after ancestors were added, so an ancestor not listed in
				// tempCatalogIds is removed even though its child stays.
				cataLogIds.retainAll(tempCatalogIds);
			}
			if (!cataLogIds.isEmpty()) {
				for (DynamicObject task : objects) {
					long id = task.getLong(ID);
					if (cataLogIds.contains(id)) {
						treeList.add(getSingeleCataLogMap(task));
						if (TemplateConstant.ROOT_ID.equals(task.get(TemplateConstant.PARENT).toString())) {
							headid = task.get(ID).toString();
							treeNode.setId(headid);
							pageCache.put(TemplateConstant.FOCUSNODEID, headid);
							pageCache.put(TemplateConstant.HEADNODEID, headid);
						}
					}
				}
			}
		}
		// 缓存树以及根节点ID
		commonAction(pageCache, treeNode, headid, treeList);
	}

	/**
	 * 将无权限目录的所有子目录一并加入无权限目录列表
	 *
	 * @param noCatalogPermIds
	 * @param objects
	 */
	public static void appendSonCatalog(List<Long> noCatalogPermIds, DynamicObjectCollection objects) {
		// Expands noCatalogPermIds in place to include every descendant catalog, using a
		// parent-to-children index built from each row's parent field. Example: denied [2],
		// catalogs 3 (parent 2) and 4 (parent 3). The list becomes 2, 3 and 4, with duplicates
		// removed.
		if (noCatalogPermIds.isEmpty() || objects.isEmpty()) {
			return;
		}
		Set<Long> idSet = noCatalogPermIds.stream().collect(Collectors.toSet());
		Map<Long, List<Long>> parentCataLogMap = new HashMap<>(objects.size());
		objects.stream().forEach(e -> {
			long id = e.getLong(TemplateConstant.PARENT);
			parentCataLogMap.computeIfAbsent(id, k -> new ArrayList<>(16)).add(e.getLong(ID));
		});
		appendSonCatalog(idSet, parentCataLogMap);
		idSet.addAll(noCatalogPermIds);
		// The list is rebuilt from a HashSet, so the caller's original order is not kept.
		noCatalogPermIds.clear();
		noCatalogPermIds.addAll(idSet.stream().collect(Collectors.toList()));

	}

	/**
	 * For each parent already in idSet, adds its children and recurses through their descendants.
	 * The recursion also covers parents that only enter idSet during this single pass over the
	 * map.
	 */
	public static void appendSonCatalog(Set<Long> idSet, Map<Long, List<Long>> parentCataLogMap) {
		if (idSet.isEmpty() || parentCataLogMap.isEmpty()) {
			return;
		}
		parentCataLogMap.forEach((k, v) -> {
			if (!idSet.contains(k)) {
				return;
			}
			idSet.addAll(v);
			appendSonForCatalog(idSet, parentCataLogMap, v);
		});
	}

	/**
	 * A child list that is already fully in idSet is not walked again. This ends the recursion on
	 * revisited branches and on looping parent links.
	 */
	private static void appendSonForCatalog(Set<Long> idSet, Map<Long, List<Long>> parentCataLogMap, Collection<Long> sons) {
		sons.forEach(id -> {
			if (CollectionUtils.isNotEmpty(parentCataLogMap.get(id))) {
				List<Long> list = parentCataLogMap.get(id);
				if (!idSet.containsAll(list)) {
					idSet.addAll(list);
					appendSonForCatalog(idSet, parentCataLogMap, list);
				}
			}
		});
	}

	/**
	 * Returns the catalog ids to show. When nothing is denied, every catalog is shown. Otherwise a
	 * denied catalog that has no visible templates is skipped, and each kept catalog pulls in its
	 * ancestors so the path to the root stays in the tree.
	 */
	private static Set<Long> getCataLogSet(DynamicObjectCollection objects, List<Long> noCatalogPermIds,
										   Map<Long, List<DynamicObject>> map) {
		Set<Long> cataLogIds = new HashSet<>(16);
		if (objects.isEmpty()) {
			return cataLogIds;
		}
		if (noCatalogPermIds.isEmpty()) {
			objects.forEach(e -> {
				cataLogIds.add(e.getLong(ID));
			});
		} else {
			// Collectors.toMap throws IllegalStateException on duplicate keys, so catalog ids must
			// be unique here.
			Map<Long, DynamicObject> cataLogMap = objects.stream()
					.collect(Collectors.toMap(e -> e.getLong(ID), e -> e));
			for (DynamicObject task : objects) {
				// 无权限且无模板
				if (noCatalogPermIds.contains(task.getLong(ID)) && map.get(task.getLong(ID)) == null) {
					continue;
				} else {
					// The ancestor walk runs only when the id is newly added. An id that was
					// already added as an ancestor already has its own ancestors in the set.
					if (cataLogIds.add(task.getLong(ID))) {
						addSingleNoPermParentCatalog(cataLogMap, cataLogIds, task);
					}
				}
			}
		}
		return cataLogIds;
	}


	/**
	 * 如果有效目录，往上找到他的父级目录（可能曾祖目录）
	 *
	 * @param map
	 * @param cataLogIds
	 * @param dyo
	 */
	private static void addSingleNoPermParentCatalog(Map<Long, DynamicObject> map, Set<Long> cataLogIds,
													 DynamicObject dyo) {
		// Walks up the parent chain. It stops at parent 0, at a parent already included, or at a
		// parent that is not among the catalog rows.
		long parentId = dyo.getLong(TemplateConstant.PARENT);
		if (parentId == 0) {
			return;
		}
		if (cataLogIds.contains(parentId)) {
			return;
		}
		if (map.get(parentId) == null) {
			return;
		}
		// Removing the parent from the map means each ancestor is looked up at most once across
		// the whole getCataLogSet pass.
		DynamicObject parent = map.remove(parentId);
		cataLogIds.add(parent.getLong(ID));
		addSingleNoPermParentCatalog(map, cataLogIds, parent);
	}


	/**
	 * Turns a row into one tree-list entry with id, number, name and parent id. id and parent must
	 * be non-null, or toString throws.
	 */
	public static Map<String, String> getSingeleCataLogMap(DynamicObject task) {
		Map<String, String> memberMap = new HashMap<>(16);
		memberMap.put(ID, task.get(ID).toString());
		memberMap.put(NUMBER, (String) task.get(NUMBER));
		memberMap.put(NAME, (String) task.get(NAME));
		memberMap.put(TemplateConstant.PARENTID, task.get(TemplateConstant.PARENT).toString());
		return memberMap;
	}

	/**
	 * 获取最终有权限目录和对应模板map，要去掉无模板权限目录
	 *
	 * @param map
	 * @param noCatalogPermIds
	 * @param hasPermIds
	 */
	private static void filterMap(Map<Long, List<DynamicObject>> map, List<Long> noCatalogPermIds,
								  List<Long> hasPermIds) {
		// For each denied catalog, keeps only the templates whose ids are in hasPermIds (read or
		// write grants). A catalog whose list becomes empty is removed. Example: catalog 5 is
		// denied and holds templates 10 and 11, and hasPermIds is [11]; the result is 5→[11].
		if (noCatalogPermIds.isEmpty()) {
			return;
		}
		noCatalogPermIds.forEach(id -> {
			if (map.get(id) == null) {
				return;
			}
			List<DynamicObject> list = map.get(id).stream().filter(e -> hasPermIds.contains(e.getLong(ID)))
					.collect(Collectors.toList());
			if (list.isEmpty()) {
				map.remove(id);
			} else {
				map.put(id, list);
			}
		});
	}

	/**
	 * Groups template rows by their catalog id and uses headId for templates whose catalog is 0.
	 * LinkedHashMap keeps catalogs in the order they are first seen, which follows the query's
	 * sort.
	 */
	private static Map<Long, List<DynamicObject>> getTemplateCataLogMap(DynamicObjectCollection dynamicObjects, long headId) {
		// key为目录id
		Map<Long, List<DynamicObject>> map = new LinkedHashMap<>(16);
		if (dynamicObjects.isEmpty()) {
			return map;
		}
		dynamicObjects.forEach(e -> {
			long catalogId = headId;
			if (e.getLong("templatecatalog.id") != 0L) {
				catalogId = e.getLong("templatecatalog.id");
			}
			map.computeIfAbsent(catalogId, k -> new ArrayList<>(16)).add(e);
		});
		return map;
	}

	/**
	 * 模板目录及系统目录过滤
	 *
	 * @param modelId
	 * @return
	 */
	public static QFilter getTemplateCatalogFilter(Long modelId) {
		return new QFilter("model", "=", modelId).and(TemplateCatalogTypeEnum.getTemplateCalcogFilter());
	}

	/**
	 * Base template filter: the model plus the common template types. Outside the template page it
	 * also requires enabled status, and for non-query use it also requires WEAVE usage.
	 */
	public static QFilter getCommonTemplateQfilter(boolean isQuery, Long modelId, boolean isFromTemplate) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
		if (!isFromTemplate) {
			qFilter.and("status", "=", TemplateModel.TplStatus.ENABLE.getStatuValue());
			if (!isQuery) {
				// 非查询表需要过滤特殊模板
				qFilter.and("usage", "=", TemplateModel.UsageEnum.WEAVE.getStatuValue());
			}
		}
		return qFilter;
	}

	/**
	 * Builds a tree from rows of entityName filtered by model and ftype, and drops rows in the NO
	 * list for users who are not model managers. If extParam gives a rootNodeId, the row with that
	 * id becomes the head and supplies the node text. Otherwise the row whose parent equals
	 * ROOT_ID becomes the head.
	 */
	public static void buildOldTemplateTree(IPageCache pageCache, long modelId, TreeNode templatecatalog,
											String algoKey, String entityName, String selectFields, QFilter ftype, Map<String, Object> extParam) {

		String modelID = Long.toString(modelId);
		QFilter fmodelid = new QFilter("model", "=", modelId);
		QFilter[] filters = new QFilter[] { fmodelid, ftype };
		String orderBys = "sequence";
		String headid = (String) extParam.getOrDefault("rootNodeId", "");

		DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
		pageCache.remove(TemplateConstant.FOCUSNODEID);
		List<Map<String, String>> treeList = new ArrayList<>(16);
		if (CollectionUtils.isNotEmpty(dcs)) {

			boolean adminUserBol = MemberPermHelper.isModelManager(modelId);
			List<Long> noPerms = new ArrayList<>(16);
			if (!adminUserBol) {
				// The permission entry must be cached into pageCache before getPermissionMap can
				// read the denied ids from it.
				PermClassCache.cacheNewPermission(pageCache, entityName, modelID);
				noPerms = PermClassCache.getPermissionMap(pageCache, entityName, DataTypeEnum.NO);
			}
			for (DynamicObject task : dcs) {
				if (adminUserBol || !noPerms.contains(task.getLong(ID))) {
					treeList.add(getSingeleCataLogMap(task));
					if (StringUtils.isNotEmpty(headid)) {
						if (headid.equals(task.getString("id"))) {
							headid = task.get(ID).toString();
							templatecatalog.setId(headid);
							templatecatalog.setText(task.getString(NAME));
							pageCache.put(TemplateConstant.FOCUSNODEID, headid);
							pageCache.put(TemplateConstant.HEADNODEID, headid);
						}
					} else {

						if (TemplateConstant.ROOT_ID.equals(task.get(TemplateConstant.PARENT).toString())) {
							headid = task.get(ID).toString();
							templatecatalog.setId(headid);
							pageCache.put(TemplateConstant.FOCUSNODEID, headid);
							pageCache.put(TemplateConstant.HEADNODEID, headid);
						}
					}
				}
			}
		}
		// 缓存树以及根节点ID
		commonAction(pageCache, templatecatalog, headid, treeList);
	}

	/**
	 * Loads the model's adjustment catalogs together with the top catalog (parent 0). Denied
	 * catalogs are then pruned, except where they still lead to a visible child.
	 */
	public static void buildAdjustCalogTree(IPageCache pageCache, long modelId, TreeNode templatecatalog) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and(new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType() + "")
				.or("parent.id", "=", 0));
		DynamicObjectCollection dcs = QueryServiceHelper.query("buildAdjustCalogTree", "bcm_templatecatalog",
				"id,name,number,parent,catalogtype", new QFilter[] { qFilter }, "sequence");
		List<Map<String, String>> treeList = new ArrayList<>(16);

		if(CollectionUtils.isNotEmpty(dcs)) {
			Map<Long,List<Long>> p2TreeDyMap = new LinkedHashMap<>(16);
			Map<Long,DynamicObject> pk2DyMap = new LinkedHashMap<>(dcs.size());
			//构建树结构
			Set<Long> noPerms = MemberPermHelper.isModelManager(modelId) ? Collections.emptySet()
					: PermClassCache.getPermClassIds(modelId, "bcm_templatecatalog", DataTypeEnum.NO);
			for(DynamicObject calDy : dcs){
				p2TreeDyMap.computeIfAbsent(calDy.getLong("parent"),parentId->Lists.newArrayList()).add(calDy.getLong("id"));
				pk2DyMap.put(calDy.getLong("id"),calDy);
				// The parent-0 row becomes the tree node and gets a fixed localized caption
				// instead of its own name.
				if(calDy.getLong("parent") == 0L) {
					templatecatalog.setId(calDy.getString("id"));
					templatecatalog.setText(ResManager.loadKDString("分录分类", "RptAdjustdListPlugin_127", "fi-bcm-formplugin"));
				}
			}
			// Pruning starts from the virtual parent 0. Nothing is added for 0 itself because it
			// is not a key in pk2DyMap.
			dealNoPermTreeNode(0L,p2TreeDyMap,noPerms,pk2DyMap,treeList);
		}
		// With no rows, the head and focus ids are whatever id templatecatalog already held.
		pageCache.put(TemplateConstant.HEADNODEID, templatecatalog.getId());
		pageCache.put(TemplateConstant.FOCUSNODEID, templatecatalog.getId());
		commonAction(pageCache, templatecatalog, templatecatalog.getId(), treeList);
	}

	/**
	 * Post-order walk: children are resolved first, so a node returns false only when it is denied
	 * and has no surviving child. Example: 1→2 (denied)→3 (allowed) keeps all three. If 3 were
	 * also denied, both 3 and 2 would be dropped. Children are appended to treeList before their
	 * parents.
	 */
	private static boolean dealNoPermTreeNode(long pId,Map<Long,List<Long>> p2TreeDyMap,Set<Long> noPerms ,
			Map<Long,DynamicObject> pk2DyMap,List<Map<String, String>> treeList){
		List<Long> childList = p2TreeDyMap.get(pId);
		if (!CollectionUtil.isEmpty(childList)){
			//子节点
			childList.removeIf(childPk -> !dealNoPermTreeNode(childPk,p2TreeDyMap,noPerms,pk2DyMap,treeList));
		}
		if (CollectionUtil.isEmpty(childList) && noPerms.contains(pId)){
			return false;
		}
		if (pk2DyMap.containsKey(pId)) {
			treeList.add(getSingeleCataLogMap(pk2DyMap.get(pId)));
		}
		return true;
	}

	/**
	 * Stores the flattened tree list as JSON under TREELIST, then passes it with headid to
	 * BCMTreeUtils to attach the entries under the node and expand them. The node's parent id is
	 * blanked first.
	 */
	private static void commonAction(IPageCache pageCache, TreeNode templatecatalog, String headid,
									 List<Map<String, String>> treeList) {
		templatecatalog.setParentid("");
		pageCache.put(TemplateConstant.TREELIST, SerializationUtils.toJsonString(treeList));
		BCMTreeUtils.setEntryNode(templatecatalog, treeList, headid);
		BCMTreeUtils.spreadAllNode(templatecatalog);
	}

	/**
	 * 实体模板过滤
	 *
	 * @param modelId
	 * @param qFilter1
	 * @param isMyTemplate
	 */
	public static void dealTemplatePermClassFilter(long modelId, QFilter qFilter1, boolean isMyTemplate) {
		// ANDs permission conditions onto qFilter1. Model managers get none. In cross mode it adds
		// an in-list of the visible template ids. Otherwise it adds not-in lists for denied
		// templates and for denied catalogs with their subtrees. isMyTemplate switches the column
		// to template.id for entities that reference a template.
		if (MemberPermHelper.isModelManager(modelId)) {
			return;
		} else if (ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber())) {
			qFilter1.and(getTempPCFilterByUserPermCross(modelId, isMyTemplate));
		} else {
			NoPluginCache pageCache = new NoPluginCache();
			PermClassCache.cacheNewPermission(pageCache, "bcm_templateentity", Long.toString(modelId));
			List<Long> noPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity",
					DataTypeEnum.NO);
			if (CollectionUtils.isNotEmpty(noPermIds)) {
				qFilter1.and(isMyTemplate ? "template.id" : ID, "not in", noPermIds);
			}
			PermClassCache.cacheNewPermission(pageCache, "bcm_templatecatalog", String.valueOf(modelId));
			List<Long> noCatalogPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templatecatalog",
					DataTypeEnum.NO);
			if (!noCatalogPermIds.isEmpty()) {
				appendSonCatalog(noCatalogPermIds, getCatalogDyos(modelId));
				qFilter1.and("templatecatalog", "not in", noCatalogPermIds);
			}
		}
	}

	/**
	 * Returns the filters for querying catalogs. Denied catalogs and their subtrees are excluded.
	 * In cross mode, a denied catalog that still holds a readable or writable template stays
	 * visible.
	 */
	public static List<QFilter> filterNoPermTemplateCatalog(long modelId, IPageCache pageCache) {
		List<QFilter> qFilters = new ArrayList<>(16);
		qFilters.add(getTemplateCatalogFilter(modelId));
		if (MemberPermHelper.isModelManager(modelId)) {
			return qFilters;
		}

		if (!PermClassCache.isExistsPermClassCache(pageCache, "bcm_templatecatalog"))
			PermClassCache.cacheNewPermission(pageCache, "bcm_templatecatalog", String.valueOf(modelId));
		List<Long> noCatalogPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templatecatalog",
				DataTypeEnum.NO);
		if (!noCatalogPermIds.isEmpty()) {
			DynamicObjectCollection objects = getCatalogDyos(modelId);
			appendSonCatalog(noCatalogPermIds, objects);
			// 兼容templateTree对复杂权限的适配
			if (ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber())) {
				List<Long> hasPermIds = new ArrayList<>(16);
				if (!PermClassCache.isExistsPermClassCache(pageCache, "bcm_templateentity"))
					PermClassCache.cacheNewPermission(pageCache, "bcm_templateentity", String.valueOf(modelId));
				hasPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.READ);
				hasPermIds.addAll(PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.WRITEIN));
				if (CollectionUtils.isNotEmpty(hasPermIds)) {
					QFilter qfilter = getCommonTemplateQfilter(true, modelId, true);
					qfilter.and("id", "in", hasPermIds);
					DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_templateentity",
							"id,number,group,versionnumber,name,templatecatalog.id", new QFilter[] { qfilter },
							TemplateUtil.getListEntryOrderBy(true));
					Map<Long, List<DynamicObject>> map = getTemplateCataLogMap(dynamicObjects, findHeadId(objects));
					Set<Long> noCatalogPerms = noCatalogPermIds.stream().collect(Collectors.toSet());
					// The list is cleared and refilled with only those denied catalogs that hold
					// no granted template. This step runs only when the user has some read or
					// write grant; otherwise every denied catalog stays excluded.
					noCatalogPermIds.clear();
					map.forEach((k, v) -> {
						if (CollectionUtils.isNotEmpty(v)) {
							noCatalogPerms.remove(k);
						}
					});
					noCatalogPermIds.addAll(noCatalogPerms);
				}

			}
			if (CollectionUtils.isNotEmpty(noCatalogPermIds)) {
				qFilters.add(new QFilter("id", "not in", noCatalogPermIds));
			}
		}
		return qFilters;
	}

	/**
	 * Uses a new NoPluginCache, so permissions are loaded afresh rather than taken from any page.
	 * An empty catalog map yields the always-false filter. Otherwise the filter is an in-list of
	 * every visible template id.
	 */
	public static QFilter getTempPCFilterByUserPermCross(long modelId, boolean isMyTemplate) {
		NoPluginCache pageCache = new NoPluginCache();
		Map<Long, List<DynamicObject>> catalogToTemplateMap = getCatalogToTemplateMap(pageCache, modelId, true, false,
				new ArrayList(16));
		if (catalogToTemplateMap.isEmpty()) {
			return getFalsefilter();
		}
		Set<Long> idSet = new HashSet<>(16);
		catalogToTemplateMap.values().forEach(list -> {
			if (CollectionUtils.isNotEmpty(list)) {
				list.stream().forEach(e -> idSet.add(e.getLong(ID)));
			}
		});
		return new QFilter(isMyTemplate ? "template.id" : ID, "in", idSet);
	}

	public static Map<Long, List<DynamicObject>> getCatalogToTemplateMap(IPageCache pageCache, long modelId,
																		 boolean isFromTemplate, boolean isQuery, List<Long> noCatalogPermIds) {
		// Same as the overload below, for the user of the current request.
		return getCatalogToTemplateMap(pageCache, modelId, isFromTemplate, isQuery, noCatalogPermIds,
				RequestContext.get().getCurrUserId());

	}

	/**
	 * For a user without root permission: denied templates are excluded in the query, read and
	 * write grants are collected, and catalog denials are appended into the caller's
	 * noCatalogPermIds, which serves as an output. Templates are then grouped by catalog. Denied
	 * catalogs and their subtrees keep only granted templates, while templates in other catalogs
	 * that are neither denied nor granted stay.
	 */
	public static Map<Long, List<DynamicObject>> getCatalogToTemplateMap(IPageCache pageCache, long modelId,
																		 boolean isFromTemplate, boolean isQuery, List<Long> noCatalogPermIds, long userId) {
		QFilter qfilter = getCommonTemplateQfilter(isQuery, modelId, isFromTemplate);

		boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(userId, Long.toString(modelId));
		List<Long> noPermIds = new ArrayList<>(16);
		List<Long> hasPermIds = new ArrayList<>(16);
		if (!adminUserBol) {
			// The template entry is loaded only if pageCache lacks it, while the catalog entry
			// below is reloaded on every call.
			if (!PermClassCache.isExistsPermClassCache(pageCache, "bcm_templateentity"))
				PermClassCache.cacheNewPermission(pageCache, "bcm_templateentity", String.valueOf(modelId), String.valueOf(userId));

			noPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.NO);
			qfilter.and(ID, "not in", noPermIds);

			hasPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.READ);
			hasPermIds.addAll(PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.WRITEIN));
			PermClassCache.cacheNewPermission(pageCache, "bcm_templatecatalog", String.valueOf(modelId), String.valueOf(userId));
			noCatalogPermIds.addAll(PermClassCache.getPermissionMap(pageCache, "bcm_templatecatalog", DataTypeEnum.NO));
		}
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_templateentity",
				"id,number,group,versionnumber,name,templatecatalog.id", new QFilter[] { qfilter },
				TemplateUtil.getListEntryOrderBy(true));
		DynamicObjectCollection objects = getCatalogDyos(modelId);
		Map<Long, List<DynamicObject>> map = getTemplateCataLogMap(dynamicObjects, findHeadId(objects));
		if (!adminUserBol) {
			// 目录穿透
			appendSonCatalog(noCatalogPermIds, objects);
			// 去除无模板权限的目录
			filterMap(map, noCatalogPermIds, hasPermIds);
		}
		return map;
	}

	/**
	 * Returns the id of the first catalog whose number equals the ROOT catalog number, or 0 if
	 * there is none. Templates without a catalog are grouped under this id.
	 */
	private static long findHeadId(DynamicObjectCollection objects) {
		long headId = 0L;
		if (!objects.isEmpty()) {
			Optional<DynamicObject> rootCataLog = objects.stream().filter(getRootPredicate()).findFirst();
			if (rootCataLog.isPresent()) {
				headId = rootCataLog.get().getLong(ID);
			}
		}
		return headId;
	}

	private static Predicate<DynamicObject> getRootPredicate() {
		return new Predicate<DynamicObject>() {
			@Override
			public boolean test(DynamicObject dyo) {
				return TemplateCatalogEnum.ROOT.getNumber().equals(dyo.getString(NUMBER));
			}
		};
	}

	/**
	 * Filters templateIds in place, first by permission and then by the predicate. It returns the
	 * matching models, and the list ends up holding exactly their ids. Query-usage and disabled
	 * templates fail the predicate. Templates saved by dimension must also have the year, scenario
	 * and period within their range.
	 */
	public static List<TemplateModel> hasPermTemplates(List<Long> templateIds, long modelId, Object fyId, Object scId,
													   Object periodId) {
		if (templateIds.isEmpty()) {
			return new ArrayList<>(16);
		}
		filterNoPermTemplateByUserPermCross(templateIds, modelId, false);
		List<TemplateModel> templateModels = TemplateUtil.batchGetTemplateModel(templateIds, modelId, true);
		// The list is cleared here because the predicate re-adds each passing id as a side effect
		// while the stream filters.
		templateIds.clear();
		Predicate<TemplateModel> predicate = new Predicate<TemplateModel>() {
			@Override
			public boolean test(TemplateModel o) {
				if (o.getUsage().equals(TemplateModel.UsageEnum.QUERY.getStatuValue())
						|| TemplateModel.TplStatus.DISABLE == o.getStatus()) {
					return false;
				}
				if (!o.isSaveByDim() || (TemplateRangeService.isInnerRange("bcm_fymembertree", o, fyId, true)
						&& TemplateRangeService.isInnerRange("bcm_scenemembertree", o, scId, true)
						&& TemplateRangeService.isInnerRange("bcm_periodmembertree", o, periodId, true))) {
					templateIds.add(o.getId());
					return true;
				}
				return false;
			}
		};
		templateModels = templateModels.stream().filter(predicate).collect(Collectors.toList());
		return templateModels;
	}

	private static void filterNoPermTemplateByUserPermCross(List<Long> templateIds, long modelId, boolean isQuery) {
		filterNoPermTemplateByUserPermCross(templateIds, modelId, isQuery, RequestContext.get().getCurrUserId());
	}

	/**
	 * Users with root permission are left untouched. In cross mode, only ids present in the
	 * visible catalog map are kept, and an empty map clears the collection. Otherwise denied
	 * template ids are removed, then templates in denied catalogs and their subtrees are removed.
	 */
	public static void filterNoPermTemplateByUserPermCross(Collection<Long> templateIds, long modelId, boolean isQuery,
														   long userId) {
		if (MemberPermHelper.ifUserHasRootPermByModel(userId, Long.toString(modelId))) {
			return;
		}
		NoPluginCache pageCache = new NoPluginCache();
		// 兼容templateTree对复杂权限的适配
		if (ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber())) {
			Map<Long, List<DynamicObject>> map = getCatalogToTemplateMap(pageCache, modelId, true, isQuery,
					new ArrayList(16), userId);
			if (map.isEmpty()) {
				templateIds.clear();
			} else {
				List<Long> ids = new ArrayList<>(16);
				map.forEach((k, v) -> {
					v.forEach(e -> {
						ids.add(e.getLong(ID));
					});
				});
				templateIds.retainAll(ids);
			}
		} else {
			List<Long> noCatalogPermIds = new ArrayList<>(16);
			// 模板权限过滤
			PermClassCache.cacheNewPermission(pageCache, "bcm_templateentity", String.valueOf(modelId), String.valueOf(userId));
			List<Long> noPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity",
					DataTypeEnum.NO);

			if (!noPermIds.isEmpty()) {
				templateIds.removeAll(noPermIds);
			}

			// Once nothing is left, the catalog permission lookup and the template query are
			// skipped.
			if (templateIds.isEmpty()) {
				return;
			}

			// 模板目录权限过滤
			PermClassCache.cacheNewPermission(pageCache, "bcm_templatecatalog", String.valueOf(modelId), String.valueOf(userId));
			noCatalogPermIds.addAll(PermClassCache.getPermissionMap(pageCache, "bcm_templatecatalog",
					DataTypeEnum.NO));

			// 无模板目录权限过滤
			filterNoPermCatalogTemps(modelId, noCatalogPermIds, templateIds);

		}
		PermClassCache.removePermissionCache(pageCache, "bcm_templatecatalog");
		PermClassCache.removePermissionCache(pageCache, "bcm_templateentity");

	}

	/**
	 * Widens the denied catalogs to their subtrees, looks up the catalog of each remaining
	 * template, and removes those that sit in a denied catalog. Templates with no catalog count as
	 * belonging to the root catalog.
	 */
	private static void filterNoPermCatalogTemps(long modelId, List<Long> noCatalogPermIds,
												 Collection<Long> templateIds) {
		DynamicObjectCollection objects = getCatalogDyos(modelId);
		appendSonCatalog(noCatalogPermIds, objects);
		if (templateIds.isEmpty() || noCatalogPermIds.isEmpty()) {
			return;
		}
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_templateentity", "id,templatecatalog.id",
				new QFilter[] { new QFilter("id", "in", templateIds) });
		Map<Long, List<DynamicObject>> map = getTemplateCataLogMap(dynamicObjects, findHeadId(objects));
		noCatalogPermIds.forEach(cid -> {
			List<DynamicObject> objectList = map.get(cid);
			if (CollectionUtils.isNotEmpty(objectList)) {
				objectList.forEach(d -> {
					templateIds.remove(d.getLong("id"));
				});
			}
		});
	}

	/**
	 * @param entityName
	 * @param qFilter
	 * @param modelId
	 * @return
	 */
	public static DynamicObjectCollection hasPermCatalogs(long modelId, String entityName, QFilter qFilter) {
		// Memoized per thread under a key of the entity name, model id and request user id, so
		// later calls in the same thread reuse the first result.
		return (DynamicObjectCollection) ThreadCache.get(
				"hasPermCatalogs_" + entityName + "_" + modelId + "_" + RequestContext.get().getUserId(),
				() -> hasPermCatalogsByDB(modelId, entityName, qFilter));
	}

	/**
	 * A non-null qFilter replaces the default model and catalog-type filter entirely rather than
	 * being combined with it. For users who are not model managers, denied ids are excluded, and
	 * the temporary permission entry is dropped after use.
	 */
	public static DynamicObjectCollection hasPermCatalogsByDB(long modelId, String entityName, QFilter qFilter) {
		NoPluginCache pageCache = new NoPluginCache();
		QFilter filter = getTemplateCatalogFilter(modelId);
		if (qFilter != null) {
			filter.clearNests();
			filter = qFilter;
		}
		if (!MemberPermHelper.isModelManager(modelId)) {
			PermClassCache.cacheNewPermission(pageCache, entityName, String.valueOf(modelId));
			List<Long> noPerms = PermClassCache.getPermissionMap(pageCache, entityName, DataTypeEnum.NO);
			if (!noPerms.isEmpty()) {
				filter.and(ID, "not in", noPerms);
			}
			PermClassCache.removePermissionCache(pageCache, entityName);
		}
		return QueryServiceHelper.query(entityName, "id,name,number,parent,isleaf", filter.toArray(), "sequence");
	}

	/**
	 * 对于同一次请求，不管对模板做多少次查询，都走缓存，提升性能
	 * 
	 * @param modelId
	 * @param isQuery
	 * @param isFromTemplate
	 * @return
	 */
	public static Set<Long> getAllTemplateIds(long modelId, boolean isQuery, boolean isFromTemplate) {
		// The id set is memoized per thread for each model and flag combination. Sets.newHashSet
		// hands each caller a new set, so changing the result does not touch the cached one.
		return Sets.newHashSet((Iterable) ThreadCache.get("getAllTemplateIds_" + modelId + "_" + isQuery + "_" + isFromTemplate,
				() -> {
					Set<Long> templateIds = new HashSet<>(16);
					QFilter qFilter = getCommonTemplateQfilter(isQuery, modelId, isFromTemplate);
					DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_templateentity",
							"id", new QFilter[] { qFilter }, TemplateUtil.getListEntryOrderBy(true));
					if (CollectionUtils.isNotEmpty(dynamicObjects)) {
						dynamicObjects.stream().forEach(e -> templateIds.add(e.getLong(ID)));
					}
					return templateIds;
				}));

	}

	/**
	 * 过滤无模板权限
	 *
	 * @param qFilter
	 * @param rTempIds
	 * @param modelId
	 * @param isCycleTable
	 * @param flag
	 */
	public static void filterNoPermTemplates(QFilter qFilter, Set<Long> rTempIds, long modelId, boolean isCycleTable,
			boolean isQuery, boolean flag) {
		// flag means the query must also be limited to rTempIds. Model managers get only that
		// limit. With flag set and no ids, the query matches nothing. For non-cycle tables in
		// cross mode, rTempIds is permission-filtered in place and used as an in-list. Otherwise
		// denied ids are removed from rTempIds and applied as not-in (without flag) or as a limit
		// on what remains (with flag).
		if (MemberPermHelper.isModelManager(modelId)) {
			if (flag) {
				qFilter.and(ID, "in", rTempIds);
			}
			return;
		}
		boolean isEmpty = rTempIds.isEmpty();
		if (flag && isEmpty) {
			qFilter.and(getFalsefilter());
			return;
		}

		if (!isCycleTable
				&& ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber()) && !isEmpty) {
			if (!isEmpty) {
				List<Long> list = rTempIds.stream().collect(Collectors.toList());
				filterNoPermTemplateByUserPermCross(list, modelId, isQuery);
				rTempIds.clear();
				rTempIds.addAll(list);
				if (list.isEmpty()) {
					qFilter.and(getFalsefilter());
				} else {
					qFilter.and(ID, "in", list);
				}

			}
		} else {
			NoPluginCache pageCache = new NoPluginCache();
			PermClassCache.cacheNewPermission(pageCache, "bcm_templateentity", Long.toString(modelId));
			List<Long> noPerms = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity",
					DataTypeEnum.NO);
			if (!noPerms.isEmpty()) {
				if (!flag) {
					qFilter.and(ID, "not in", noPerms);
				}
				rTempIds.removeAll(noPerms);
			}

			if (flag) {
				if (rTempIds.isEmpty()) {
					qFilter.and(getFalsefilter());
				} else {
					qFilter.and(ID, "in", rTempIds);
				}
			}
		}

	}

	/**
	 * Flattens the visible catalog map, built with query templates included, into a list of
	 * template ids for the current user.
	 */
	public static List<Long> getTemplatesWithOutNoPerm(IPageCache pageCache, long modelId) {
		List<Long> templates = new ArrayList<>(16);
		Map<Long, List<DynamicObject>> catalogToTemplateMap = getCatalogToTemplateMap(pageCache, modelId, true, true,
				new ArrayList(16));
		if (!catalogToTemplateMap.isEmpty()) {
			catalogToTemplateMap.forEach((k, v) -> {
				v.stream().forEach(e -> templates.add(e.getLong(ID)));
			});
		}
		return templates;
	}

	/**
	 * A condition that no row can satisfy, used to force an empty result.
	 */
	public static QFilter getFalsefilter() {
		return new QFilter("1", "=", 0);
	}

	/**
	 * Returns the ids of every template in the model that sits in the catalog or any of its
	 * descendants. No permission check is applied.
	 */
	public static Set<Long> getTemplatesByCataLog(long modelId, long cataLog) {
		List<Long> catalogIds = new ArrayList<>(16);
		catalogIds.add(cataLog);
		appendSonCatalog(catalogIds, getCatalogDyos(modelId));
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("templatecatalog", "in", catalogIds);
		Set<Long> ids = new HashSet<>(16);
		DynamicObjectCollection objects = QueryServiceHelper.query("bcm_templateentity", "id", qFilter.toArray());
		if (CollectionUtils.isNotEmpty(objects)) {
			objects.forEach(o -> {
				ids.add(o.getLong("id"));
			});
		}
		return ids;
	}


	/**
	 * 获取只有自己的权限域相关的模板id
	 * @param modelId
	 * @Param entityName
	 * @param userId
	 * @return Pair对象，left为可以读写的模板ID集合, right为不可读写的模板ID集合
	 */
	public static Pair<Set<Long>,Set<Long>> getTemplateIdByOnlySelfPermScope(String modelId, String entityName, String userId){
		// Memoized per thread by model, entity and user. Only for bcm_templateentity, templates
		// with permscope "1" are split by creator: those created by userId go to the left set and
		// all others to the right. Any other entity name yields two empty sets. The creator id is
		// compared to userId as a string.
		return (Pair) ThreadCache.get(String.join("#", "OnlySelfPermScope", modelId, entityName, userId), () -> {
			Set<Long> readWriteIds = new HashSet<>(16);
			Set<Long> noPermIds = new HashSet<>(16);
			if ("bcm_templateentity".equals(entityName)){
				QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
				qFilter.and("permscope", "=", "1");
				DynamicObjectCollection objects = QueryServiceHelper.query("bcm_templateentity",
						"id,creator.id",
						qFilter.toArray());
				if (CollectionUtils.isNotEmpty(objects)) {
					objects.forEach( o -> {
						if (Objects.equals(userId, o.getString("creator.id"))){
							readWriteIds.add(o.getLong("id"));
						}else {
							noPermIds.add(o.getLong("id"));
						}
					});
				}
			}
			return Pair.onePair(readWriteIds,noPermIds);
		});
	}
}
