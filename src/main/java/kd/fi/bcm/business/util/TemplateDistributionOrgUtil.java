/*
 * Works out which organisations each report template is distributed to within a model, and turns
 * that into lookups from organisation to templates. Rows from bcm_distributionentity become
 * MembRangeItem ranges per template. Apply ranges add their matched members, with rate-entity
 * members removed; exception ranges then take their members back out. The resulting
 * template-to-org map is stored per model number in the app cache as DisBitSet bytes or another
 * serialized form. A filtered variant also goes through the global common cache under
 * "template_dis_cache_" plus the model number. The public lookups read these maps and filter or
 * invert them, and updateOldDistribuition rewrites effect-way values that are neither apply nor
 * exception.
 */
package kd.fi.bcm.business.util;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.HashMultimap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.collect.DisBitSet;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.template.DisEffectWayEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 获取报表模板对应的分配组织
 */
public class TemplateDistributionOrgUtil {

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(TemplateDistributionOrgUtil.class);

	private static final String TEMPLATE_DIS_SELECTFIELDS = "id,template,entity,memrangdecombo,definedproperty,definedpropertyvalue,effectway";

	/**
	 * Includes the dotted id, number and longnumber fields that getTemplateDispenseMap reads to
	 * build each MembRangeItem.
	 */
	private static final String TEMPLATE_DIS_SELECTFIELDS_NEW = "id,template,template.id,entity,entity.id,entity.number,entity.longnumber,memrangdecombo,definedproperty,"
			+ "definedpropertyvalue,definedpropertyvalue.id,definedpropertyvalue.number,definedpropertyvalue.longnumber,effectway";

	/**
	 * 查询组织----分配模板
	 * 
	 * @param modelId
	 * @param orgId
	 * @return
	 */
	public static Set<String> getOrgDisTemplateSet(Object modelId, Long orgId) {

		Set<String> templateIds = new HashSet<>(16);
		// Goes through the full cached template-to-org map, so an org found in no template yields
		// an empty set.
		Set<Long> disTemplateByOrg = getDisTemplateByOrg(modelId, orgId);
		if (!disTemplateByOrg.isEmpty()) {
			// Ids become decimal strings, for example 1001L becomes "1001".
			disTemplateByOrg.forEach(k -> templateIds.add(Long.toString(k)));
		}
		return templateIds;
	}

	/**
	 * 查询组织----分配模板
	 * 
	 * @param modelId
	 * @param orgId
	 * @return
	 */
	public static Set<Long> getDisTemplateByOrg(Object modelId, Long orgId) {

		Set<Long> templateIds = new HashSet<>(16);
		// A null modelId makes the lookup return an empty map, so the result is empty.
		Map<Long, Set<Long>> template2OrgMapOfDispense = getTemplate2OrgMapOfDispense(LongUtil.toLong(modelId));
		template2OrgMapOfDispense.forEach((k, v) -> {
			if (v.contains(orgId)) {
				templateIds.add(k);
			}
		});
		return templateIds;
	}

	/**
	 * 查询分配模板对应的分配组织
	 * 
	 * @param templateId
	 * @return 组织IDs
	 */
	public static Set<Long> getOrgIdsByTemplateDis(Object modelId, Long templateId) {

		Set<Long> orgSet = new HashSet<>(16);

		Map<Long, Set<Long>> template2OrgMapOfDispense = getTemplate2OrgMapOfDispense(LongUtil.toLong(modelId));
		// A template with no distribution gets the fresh empty set rather than null.
		if (template2OrgMapOfDispense.get(templateId) != null) {
			orgSet = template2OrgMapOfDispense.get(templateId);
		}
		return orgSet;
	}

	/**
	 * 查询组织----分配模板
	 * 
	 * @param modelId
	 * @param orgIds
	 * @return
	 */
	public static Map<Long, Set<Long>> getOrgDisTemplateMap(Object modelId, Set<Long> orgIds) {

		Map<Long, Set<Long>> orgDisTempl = new HashMap<>(16);
		Map<Long, Set<Long>> template2OrgMapOfDispense = getTemplate2OrgMapOfDispense(LongUtil.toLong(modelId));
		// Returns an empty map when nothing in the model is distributed or no orgs were asked for.
		if (template2OrgMapOfDispense.isEmpty() || orgIds.isEmpty()) {
			return orgDisTempl;
		}

		// 键值对调
		template2OrgMapOfDispense.forEach((k, v) -> orgIds.forEach(orgId -> {

			// Every requested org gets an entry even if it matches no template. Example: map
			// {T1:{O1,O2}} with orgIds {O1,O3} gives {O1:{T1}, O3:{}}.
			if (orgDisTempl.get(orgId) == null) {
				orgDisTempl.put(orgId, new HashSet<>(16));
			}

			if (v.contains(orgId)) {
				Set<Long> templates = orgDisTempl.get(orgId);
				templates.add(k);
			}
		}));

		return orgDisTempl;
	}

	/**
	 * 查询组织----分配模板
	 * 
	 * @param modelId
	 * @param templateIds
	 * @param orgIds
	 * @return
	 */
	public static Map<Long, Set<Long>> getOrgDisTemplateMap(Object modelId, Set<Long> templateIds,
			Set<Long> orgIds) {

		Map<Long, Set<Long>> orgDisTempl = new HashMap<>(16);
		// A null templateIds means every template with a distribution row in the model; the set
		// drops repeats from multiple rows per template.
		if (templateIds == null) {
			DynamicObjectCollection disTmps = queryDistributeCollectionByTemplate(modelId);
			templateIds = disTmps.stream().map(t -> t.getLong("template.id")).collect(Collectors.toSet());
		}

		// Narrows the result to orgIds; with an empty orgIds the check below returns an empty map
		// anyway.
		Map<Long, Set<Long>> template2OrgMapOfDispense = getTemplate2OrgMapOfDispense(LongUtil.toLong(modelId),
				templateIds, orgIds);
		// orgIds must be non-null here.
		if (template2OrgMapOfDispense.isEmpty() || orgIds.isEmpty()) {
			return orgDisTempl;
		}

		// 键值对调
		template2OrgMapOfDispense.forEach((k, v) -> orgIds.forEach(orgId -> {

			if (orgDisTempl.get(orgId) == null) {
				orgDisTempl.put(orgId, new HashSet<>(16));
			}

			if (v.contains(orgId)) {
				Set<Long> templates = orgDisTempl.get(orgId);
				templates.add(k);
			}
		}));

		return orgDisTempl;
	}

	/**
	 * 内部是：只用分配的组织，返回：模板到组织的映射
	 * 
	 * @param modelId
	 * @return
	 */
	public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Long modelId) {

		// A null model yields an empty map before any cache access.
		if (modelId == null) {
			return new HashMap<>();
		}
		Map<Long, Set<Long>> map = new HashMap<>();

		String modelNum = MemberReader.findModelNumberById(modelId);
		final String cache = AppCacheServiceHelper.getTemplateDispenseCache(modelNum);
		if (StringUtils.isNotEmpty(cache)) {
			// A value not in DisBitSet byte form is deserialized and returned at once, without the
			// empty check below.
			if (!DisBitSet.isByteSerialized(cache)) {
				return (Map<Long, Set<Long>>) ObjectSerialUtil.deSerializedBytes(cache);
			}
			try {
				map = new DisBitSet(cache, Long.class, Long.class).toMap();
			} catch (Exception e) {
				// A decode failure sets map to null so the block below rebuilds it from the
				// database.
				map = null;
			}
		}

		// 缓存不存在
		if (map == null || map.isEmpty()) {
			// Rebuilds from all distribution rows of the model (null template filter) and writes
			// it back as DisBitSet bytes. An empty result also leads here on every call, since an
			// empty map counts as missing.
			map = getTemplate2OrgMapOfDispense(modelId, null);
			DisBitSet<Long, Long> ds = new DisBitSet<>(map);
			AppCacheServiceHelper.cacheTemplateDispenseCache(modelNum, ds.toByteSerialized());
		}

		return map;
	}

	/**
	 * 
	 * 从缓存，只用分配组织inner
	 * 
	 * @param modelId
	 * @param templateIds
	 * @param dispenseOrgIds
	 * @return
	 */
	public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Long modelId, Set<Long> templateIds,
			Set<Long> dispenseOrgIds) {

		Map<Long, Set<Long>> map = new HashMap<>();
		String modelNum = MemberReader.findModelNumberById(modelId);
		// The loader runs only when the common cache has no entry for this key. It tries DisBitSet
		// bytes first, then parses the string as JSON into a map, and finally rebuilds from the
		// database and stores the bytes.
		Map<Long, Set<Long>> localCache = (Map<Long, Set<Long>>) GlobalCacheServiceHelper
				.getOrLoadFromCommonCache("template_dis_cache_" + modelNum, //
						() -> {

							String serial = AppCacheServiceHelper.getTemplateDispenseCacheByPart(modelNum);
							if (DisBitSet.isByteSerialized(serial)) {
								try {
									return new DisBitSet<>(serial, Long.class, Long.class).toMap();
								} catch (Exception e) {
									// Clearing serial after a failed decode skips the JSON parse
									// and falls through to the rebuild.
									serial = null;
								}
							}
							if (StringUtils.isNotEmpty(serial)) {
								return (Map<Long, Set<Long>>) ObjectSerialUtil.parseObject(serial,
										new TypeReference<Map<Long, Set<Long>>>() {
										}, new Feature[0]);
							}

							Map<Long, Set<Long>> dispense = getTemplate2OrgMapOfDispense(modelId, null);
							DisBitSet<Long, Long> ds = new DisBitSet<>(dispense);
							AppCacheServiceHelper.cacheTemplateDispenseCacheByPart(modelNum, ds.toByteSerialized());
							return dispense;
						});

		// The maps are logged only when debug monitoring is on, since they can be large.
		if (DebugServiceHelper.isDebugMonitorLog()) {
			log.debug("getTemplate2OrgMapOfDispense templateIds:" + templateIds);
			log.debug("getTemplate2OrgMapOfDispense dispenseOrgIds:" + dispenseOrgIds);
			log.debug("getTemplate2OrgMapOfDispense localCache:" + localCache);
		}

		// templateIds and dispenseOrgIds must be non-null. Templates absent from the cache are
		// left out of the result.
		templateIds.forEach(id -> {
			Set<Long> allOrgSet = localCache.get(id);
			if (allOrgSet != null) {
				// An empty dispenseOrgIds copies all orgs of the template; otherwise the result is
				// the intersection. Example: cached T1:{1,2,3} with filter {2,4} gives T1:{2}.
				map.put(id, dispenseOrgIds.isEmpty() ? new HashSet<>(allOrgSet)
						: dispenseOrgIds.stream().filter(p -> allOrgSet.contains(p)).collect(Collectors.toSet()));
			}
		});

		return map;
	}

	/**
	 * 查询汇率组织及其下级和父级
	 * 
	 * @param modelId
	 * @return
	 */
	private static Set<Long> queryRateEntity(long modelId) {
		// The result is held in ThreadCache under "queryRateEntity|<modelId>", so the member tree
		// is read once per cache scope.
		return (Set<Long>) ThreadCache.get(String.join("|", "queryRateEntity", modelId + ""), () -> {
			Set<Long> rateOrgs = new HashSet<>(16);
			IDNumberTreeNode node = MemberReader
					.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), "RateEntity");
			// The entity member numbered "RateEntity" contributes itself, all its descendants and
			// its parent. If it is not found, the set stays empty.
			if (node != IDNumberTreeNode.NotFoundTreeNode) {
				rateOrgs.add(node.getId());
				rateOrgs.addAll(node.getAllChildrenIds());
				if (node.getParent() != null) {
					rateOrgs.add(node.getParent().getId());
				}
			}

			return rateOrgs;
		});
	}

	/**
	 * 内部是：只用分配的组织，返回：模板到组织的映射
	 * 
	 * @param modelId
	 *            模型ID
	 * @param templateIds
	 *            模板IDs
	 * @return
	 */
	public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Long modelId, Set<Long> templateIds) {

		Map<Long, Set<Long>> map = new HashMap<>();
		// Runs two passes over the same ranges so that exceptions are applied only after all
		// applied members are collected, whatever the row order.
		HashMultimap<Long, MembRangeItem> dispenses = getTemplateDispenseMap(modelId, templateIds);
		Set<Long> rateOrgs = queryRateEntity(modelId);
		// 统计需要分配的
		dispenses.entries().forEach(e -> {
			// Every template gets an entry, so a template with only exception rows maps to an
			// empty set.
			Set<Long> temp = map.computeIfAbsent(e.getKey(), c -> new HashSet<>());
			MembRangeItem membRangeItem = e.getValue();
			if (membRangeItem.isApply()) { // 应用状态
				// Matched member ids per range key are cached in ThreadCache, so ranges repeated
				// across templates are expanded once.
				temp.addAll((Collection<Long>) (ThreadCache.get("getTemp2OrgOfDis" + membRangeItem.genKey(null), () -> {
					Set<Long> ids = new HashSet<>();
					membRangeItem.matchItems(c -> ids.add((Long) c.id));
					// Rate-entity members are dropped before the ids are converted to base
					// members.
					ids.removeAll(rateOrgs);

					// 转换成基础成员
					return MemberReader.change2BaseMember(modelId.longValue(), "bcm_entitymembertree", ids);

				})));
			}
		});

		// 统计不需要分配的
		dispenses.entries().forEach(e -> {
			Set<Long> temp = map.computeIfAbsent(e.getKey(), c -> new HashSet<>());
			// Nothing to subtract from when no apply range contributed members. Example: apply
			// gives {A,B,C} and exception gives {B}, so the result is {A,C}.
			if (temp.isEmpty()) {
				return;
			}
			MembRangeItem membRangeItem = e.getValue();
			if (!membRangeItem.isApply()) { // 例外状态
				temp.removeAll((Collection<Long>) (ThreadCache.get("getTemp2OrgOfDis" + membRangeItem.genKey(null), () -> {
					Set<Long> ids = new HashSet<>();
					membRangeItem.matchItems(c -> ids.add((Long) c.id));
					// 转换成基础成员
					return MemberReader.change2BaseMember(modelId.longValue(), "bcm_entitymembertree", ids);
				})));
			}
		});
		return map;
	}

	/**
	 * 返回一个模板到组织的映射
	 * 
	 * @param modelId
	 *            模型ID
	 * @param templateIds
	 *            模板IDs
	 * @return
	 */
	public static HashMultimap<Long, MembRangeItem> getTemplateDispenseMap(Long modelId, Set<Long> templateIds) {

		HashMultimap<Long, MembRangeItem> dispenses = HashMultimap.create();
		DynamicObjectCollection coll = queryDistributeCollectionByTemplate(templateIds, modelId.toString());
		for (DynamicObject dis : coll) {
			// 成员比属性优先
			long dynaId = dis.getLong("entity");
			// An entity member on the row takes priority over a defined-property value. The
			// boolean passed to MembRangeItem is false for a member and true for a property value.
			if (dynaId != 0) {
				dispenses.put(dis.getLong("template.id"),
						new MembRangeItem("bcm_entitymembertree", dynaId,
								dis.getString("entity.longnumber"), dis.getString("entity.number"),
								RangeEnum.getRangeByVal(dis.getInt("memrangdecombo")), false, modelId,
								DisEffectWayEnum.isApply(dis.getInt("effectway"))));
			} else {
				dynaId = dis.getLong("definedpropertyvalue");
				// Rows with neither an entity nor a property value are skipped.
				if (dynaId == 0) {
					continue;
				}
				dispenses.put(dis.getLong("template.id"),
						new MembRangeItem("bcm_entitymembertree", dis.getLong("definedpropertyvalue.id"),
								dis.getString("definedpropertyvalue.longnumber"),
								dis.getString("definedpropertyvalue.number"),
								RangeEnum.getRangeByVal(dis.getInt("memrangdecombo")), true, modelId,
								DisEffectWayEnum.isApply(dis.getInt("effectway"))));
			}

		}
		return dispenses;
	}

	/**
	 * 查询分配实体，可指定模板，可指定模型ID
	 * 
	 * @param tempalteIds
	 */
	private static DynamicObjectCollection queryDistributeCollectionByTemplate(Collection<Long> tempalteIds,
			Object modelid) {

		QFilter filter1 = new QFilter("model", "=", ConvertUtil.convertObjToLong(modelid));

		if (tempalteIds != null) {
			// The template filter is added only for non-null ids, so null queries every template
			// in the model.
			filter1.and(new QFilter("template", "in", tempalteIds));
		}

		return QueryServiceHelper.query("bcm_distributionentity", TEMPLATE_DIS_SELECTFIELDS_NEW,
				filter1.toArray());
	}

	/**
	 * 查询分配实体
	 */
	private static DynamicObjectCollection queryDistributeCollectionByTemplate(Object modelid) {

		QFilter filter1 = new QFilter("model", "=", ConvertUtil.convertObjToLong(modelid));

		// Only the template id is fetched, for callers that need just the set of distributed
		// templates.
		return QueryServiceHelper.query("bcm_distributionentity", "template.id", filter1.toArray());
	}

	/**
	 * 获取所有分配过的模板id
	 * 
	 * @param modelId
	 * @return
	 */
	public static Set<Long> getDispenseTemplateIds(Object modelId) {

		Collection<DynamicObject> collection = QueryServiceHelper.query("bcm_distributionentity",
				"template.id",
				new QFilter[] { new QFilter("model", "=", LongUtil.toLong(modelId)) });

		// LinkedHashSet keeps query order and drops repeated template ids from multiple rows per
		// template.
		Set<Long> ids = new LinkedHashSet<>(16);
		collection.forEach(dyo -> ids.add(dyo.getLong("template.id")));
		return ids;
	}

	public static void updateOldDistribuition(long modelId) {
		// Looks for rows whose effect way, stored as the enum index in string form, is neither
		// APPLY nor EXCEPETION.
		String sql = "select feffectway from t_bcm_distribution where fmodel = ? and feffectway not in (?,?)";
		// The check and the update share one TX.required handle, which try-with-resources closes.
		try (TXHandle tx = TX.required()) {
			try {
				DataSet dataSet = DB.queryDataSet("version", BCMConstant.DBROUTE, sql,
						new Object[] { modelId, DisEffectWayEnum.APPLY.getIndex() + "",
								DisEffectWayEnum.EXCEPETION.getIndex() + "" });
				// The update runs only when such rows exist, and it sets them all to APPLY.
				if (dataSet.hasNext()) {
					sql = "update t_bcm_distribution set feffectway = ? where fmodel = ? and feffectway not in (?,?)";
					DB.update(BCMConstant.DBROUTE, sql, new Object[] { DisEffectWayEnum.APPLY.getIndex() + "", modelId,
							DisEffectWayEnum.APPLY.getIndex() + "", DisEffectWayEnum.EXCEPETION.getIndex() + "" });
				}
			} catch (Exception e) {
				// Any failure marks the transaction for rollback and rethrows the stack text as a
				// KDBizException.
				tx.markRollback();
				throw new KDBizException(ThrowableHelper.toString(e));
			}
		}
	}

}
