/*
 * Works out which members of a consolidation model's dimensions a user may read or write, and
 * which users may see a given member. Permission rows in bcm_memberperm for the user and all of
 * the user's groups are expanded over their member ranges into a map from member id to permission
 * value. Overlapping rows are merged through the isPermissionPrioritySort parameter.
 * Security-classification lists and the dimension's default value are then laid over that map.
 * Model administrators get empty no-permission sets or full read-write sets. Many results are kept
 * in ThreadCache or the global cache under joined string keys, so later calls in the same thread
 * reuse the first result stored for a key.
 */
package kd.fi.bcm.business.serviceHelper;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ModelStatusEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

public class MemberPermSpreadLogic {
	/**
	 * A copyfromId equal to this 0 marks a node that is not a copy, so the node's own id is the
	 * key for its permission; otherwise the copy source's id is used.
	 */
	private final Long DEFAULT_COPY_VALUE = 0l;
	public static final String ID = "id";
	public static final String NUMBER = "number";
	public static final String MODEL = "model";
	// 管理员用户的值栏位字段
	public static final String MODEL_PERM_ENTRY_EUSERS_ID = "modelpermentry.eusers.id";
	/**
	 * Fields read by checkUsersIsAdmin, which groups the returned rows by the etype column.
	 */
	public static final String ADMIN_BY_USER_FIELD = "id,modelpermentry.eusers.id,modelpermentry.etype";
	/**
	 * Configuration key; when it reads "true" (case-insensitive), both admin checks report no
	 * administrators.
	 */
	public static final String ISGALAXYSYSTEM = "isGalaxySystem";
	public static final String ROLEADMINBCM = "Role-Admin_bcm";
	public static final String ROLEADMINRPT = "Role-Admin_rpt";
	public static final String ROLEADMINFIDM = "Role-Admin_fidm";
	public static final String ROLEADMINFAR = "Role-Admin_far";
	/**
	 * Joins usertype and users into one grouping key in memberPermHandler, so the split there
	 * depends on neither value containing a semicolon.
	 */
	private static final String SEPARATOR = ";";
	/**
	 * 用户
	 */
	private static final String USER = "user" ;
	/**
	 * 业务对象
	 */
	private static final String ORG = "org" ;

	/**
	 * 权限维度类型
	 */
	private static final String DIMTYPE = "dimtype";

	/**
	 * 模型维度
	 */
	private static final String DIM_BCM_MODEL = "DIM_BCM_MODEL";

	/**
	 * Loads the current request user's classification lists for this entity and model and merges
	 * them into memberPerm, limited to allOrgIds.
	 */
	private void addPermClass(Set<Long> allOrgIds, Map<Long, Integer> memberPerm, Object modelId, String entityName) {
		ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch(entityName, String.valueOf(modelId), RequestContext.get().getUserId());
		permCalssHandler(allOrgIds, memberPerm, map);
	}

	/**
	 * 漂移数据集安全性分类处理
	 */
	private void permCalssHandler(Set<Long> allOrgIds, Map<Long, Integer> memberPerm, ArrayListMultimap<String, Long> map) {

		// Keys "1" and "2" only raise an id's value, to 3 and 2; key "3" only fills an id that has
		// no value. Ids outside allOrgIds are never touched. Example: an id at 1 that appears
		// under key "2" becomes 2. An id at 3 under key "2" stays 3.
		for (String key : map.keySet()) {
			List<Long> ids = map.get(key);
			if ("1".equals(key)) {
				ids.stream().forEach(id -> {
					if (allOrgIds.contains(id)) {
						Integer value = memberPerm.get(id);
						if (value == null || value < 3) {
							memberPerm.put(id, 3);
						}
					}
				});
			} else if ("2".equals(key)) {
				ids.stream().forEach(id -> {
					if (allOrgIds.contains(id)) {
						Integer value = memberPerm.get(id);
						if (value == null || value < 2) {
							memberPerm.put(id, 2);
						}
					}
				});

			} else if ("3".equals(key)) {
				ids.stream().forEach(id -> {
					if (allOrgIds.contains(id)) {
						Integer value = memberPerm.get(id);
						// Key "3" fills a gap with 1 but never lowers a value that an explicit
						// record or an earlier key already set.
						if (value == null) {
							memberPerm.put(id, 1);
						}
					}
				});
			}
		}
	}

	/**
	 * 获取指定权限的维度成员
	 */
	public Set<String> getMembersByPermType(Object dimensionId, PermEnum type) {
		// Every member of the dimension is included when the dimension's isuseddataperm equals the
		// requested value. Members from explicit rows with that permission are then added. The
		// numbers come from the rows and are not expanded over their ranges.
		DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "bcm_dimension",
				"model,membermodel,isuseddataperm");

		String dimEntityName = dim.getString("membermodel");
		DynamicObjectCollection doc = getAllMemberPerms(dimEntityName, dimensionId);
		int dPermValue = dim.getInt("isuseddataperm");
		Set<String> numbers = new HashSet<>();
		if (dPermValue == type.getValue()) {
			Collection<DynamicObject> doc2 = getAllMemberDatas(dimEntityName, dimensionId);
			doc2.forEach(p -> {
				numbers.add(p.getString("number"));
			});
		}
		doc.forEach(p -> {
			if (p.getInt("permission") == type.getValue()) {
				numbers.add(p.getString("number"));
			}
		});

		return numbers;
	}

	/**
	 * Administrators of the dimension's model get an empty set. For others, each permission row is
	 * expanded over its range. Members that a no-permission row covers are collected. If the
	 * dimension default is no-permission, uncovered members are added too.
	 */
	Set<Long> getNoPermtMembers(Object dimensionId) {
		DynamicObject dimension = QueryDimensionServiceHelper.getMsgByDimId(dimensionId);
		if (isModelManager(dimension.getLong(MODEL))) {
			return new HashSet<>();
		}
		String dimEntityName = dimension.getString("membermodel");
		DynamicObjectCollection doc = getAllMemberPerms(dimEntityName, dimensionId);
		int dPermValue = getDefaultPermValue(dimensionId);
		Set<Long> haveIds = new HashSet<>();
		Set<Long> flag = new HashSet<>();
		Set<Long> ids = new HashSet<>();
		// flag is a scratch set that holds one row's expanded ids. It is cleared at the end of
		// each row, so a shared-storage row contributes nothing to ids or haveIds.
		doc.forEach(p -> {
			if (!StorageTypeEnum.isShare(p.getString("storagetype"))) {

				if (p.getBoolean("iscustomprop")) {
					flag.addAll(
							QueryMemberDetailsHelper.getMemberIdsByDefinedRange(dimension.getString("membermodel"), p.getLong("member.id"), p.getString("number"),
									p.getInt("range"), p.getString("model.id"), DetailTypeEnum.MEMBERPERM));
				} else {
					flag.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(dimension.getString("membermodel"), p.getLong("member.id"),
							p.getInt("range"), p.getString("model.id"), DetailTypeEnum.MEMBERPERM));
				}
			}
			// Ids are never removed from ids, so a member covered both by a no-permission row and
			// by a row with another value stays in the result.
			if (p.getInt("permission") == PermEnum.NOPERM.getValue()) {
				ids.addAll(flag);
			}
			haveIds.addAll(flag);
			flag.clear();
		});
		// Only non-shared members that no row covered pick up the no-permission default; members
		// covered by any row keep what the rows gave them.
		if (dPermValue == PermEnum.NOPERM.getValue()) {
			Collection<DynamicObject> doc2 = getAllMemberDatas(dimEntityName, dimensionId);
			doc2.forEach(p -> {
				if (!StorageTypeEnum.isShare(p.getString("storagetype"))) {
					long mid = p.getLong(ID);
					if (!haveIds.contains(mid)) {
						ids.add(mid);
					}
				}
			});
		}
		return ids;
	}

	/**
	 * Same as the dimension-id version, but the dimension is found by entity name and model, and
	 * the current user's security classification is also applied.
	 */
	Set<Long> getNoPermtMembers(String dimensionType, Object modelId) {
		if (isModelManager(Long.valueOf(String.valueOf(modelId)))) {
			return new HashSet<>();
		}
		QFilter filter1 = new QFilter("membermodel", "=", dimensionType);
		QFilter filter2 = new QFilter("model", "=", LongUtil.toLong(modelId));
		long dimensionId = QueryServiceHelper.queryOne("bcm_dimension", ID, new QFilter[]{filter1, filter2}).getLong(ID);
		DynamicObjectCollection doc = getAllMemberPerms(dimensionType, dimensionId);
		int dPermValue = getDefaultPermValue(dimensionId);
		Set<Long> haveIds = new HashSet<>();
		Set<Long> flag = new HashSet<>();
		Set<Long> ids = new HashSet<>();
		doc.forEach(p -> {
			if (!StorageTypeEnum.isShare(p.getString("storagetype"))) {
				if (p.getBoolean("iscustomprop")) {
					flag.addAll(
							QueryMemberDetailsHelper.getMemberIdsByDefinedRange(dimensionType, p.getLong("member.id"), p.getString("number"),
									p.getInt("range"), p.getString("model.id"), DetailTypeEnum.MEMBERPERM));
				} else {
					flag.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(dimensionType, p.getLong("member.id"), p.getInt("range"),
							p.getString("model.id"), DetailTypeEnum.MEMBERPERM));
				}
			}
			if (p.getInt("permission") == PermEnum.NOPERM.getValue()) {
				ids.addAll(flag);
			}
			haveIds.addAll(flag);
			flag.clear();
		});
		// 安全分类的无权限成员
		ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch(dimensionType, String.valueOf(modelId),
				RequestContext.get().getUserId());
		// 核心无权限
		List<Long> noPerms = map.get("1");
		// Members under classification key "1" are no-permission outright, and adding them to
		// haveIds keeps the default pass below from looking at them again.
		if (!CollectionUtils.isEmpty(noPerms)) {
			haveIds.addAll(noPerms);
			ids.addAll(noPerms);
		}

		if (dPermValue == PermEnum.NOPERM.getValue()) {
			Collection<DynamicObject> doc2 = getAllMemberDatas(dimensionType, dimensionId);
			doc2.forEach(p -> {
				if (!StorageTypeEnum.isShare(p.getString("storagetype"))) {
					long mid = p.getLong(ID);
					if (!haveIds.contains(mid)) {
						// A member that only the default would deny is kept visible when it
						// appears under classification key "2" or "3"; see havePermclass.
						if (havePermclass(map, mid)) {
							ids.add(mid);
						}

					}
				}
			});
		}
		return ids;
	}

	/**
	 * Like getNoPermtMembers(String, Object), but read-only counts as well as no-permission, both
	 * for rows and for the default. Classification keys "1" and "2" are both treated as direct
	 * exclusions.
	 */
	public Set<Long> getNoPermtReanOnlyMembers(String dimensionType, Object modelId) {
		if (isModelManager(Long.valueOf(String.valueOf(modelId)))) {
			return new HashSet<>();
		}
		QFilter filter1 = new QFilter("membermodel", "=", dimensionType);
		QFilter filter2 = new QFilter("model", "=", LongUtil.toLong(modelId));
		long dimensionId = QueryServiceHelper.queryOne("bcm_dimension", ID, new QFilter[]{filter1, filter2}).getLong(ID);
		DynamicObjectCollection doc = getAllMemberPerms(dimensionType, dimensionId);
		int dPermValue = getDefaultPermValue(dimensionId);
		Set<Long> haveIds = new HashSet<>();
		Set<Long> flag = new HashSet<>();
		Set<Long> ids = new HashSet<>();
		doc.forEach(p -> {
			if (!StorageTypeEnum.isShare(p.getString("storagetype"))) {
				if (p.getBoolean("iscustomprop")) {
					flag.addAll(
							QueryMemberDetailsHelper.getMemberIdsByDefinedRange(dimensionType, p.getLong("member.id"), p.getString("number"),
									p.getInt("range"), p.getString("model.id"), DetailTypeEnum.MEMBERPERM));
				} else {
					flag.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(dimensionType, p.getLong("member.id"), p.getInt("range"),
							p.getString("model.id"), DetailTypeEnum.MEMBERPERM));
				}
			}
			// Read-only rows feed ids just like no-permission rows; every covered id still goes to
			// haveIds, whatever its permission.
			if (p.getInt("permission") == PermEnum.NOPERM.getValue() || p.getInt("permission") == PermEnum.READONLY.getValue()) {
				ids.addAll(flag);
			}
			haveIds.addAll(flag);
			flag.clear();
		});
		// 需要特殊处理安全分类的逻辑,如果Map存在安全性分类且两个只读都没有改成员的权限，直接过滤成员
		ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch(dimensionType, String.valueOf(modelId),
				RequestContext.get().getUserId());
		// 核心无权限
		List<Long> noPerms = map.get("1");
		noPerms.addAll(map.get("2"));

		if (!CollectionUtils.isEmpty(noPerms)) {
			haveIds.addAll(noPerms);
			ids.addAll(noPerms);
		}
		// The default applies when it is either no-permission or read-only. Members already
		// excluded or covered by a row are skipped.
		if (dPermValue == PermEnum.NOPERM.getValue() || dPermValue == PermEnum.READONLY.getValue()) {
			Collection<DynamicObject> doc2 = getAllMemberDatas(dimensionType, dimensionId);
			doc2.forEach(p -> {
				if (!StorageTypeEnum.isShare(p.getString("storagetype"))) {
					long mid = p.getLong(ID);
					if (!haveIds.contains(mid)) {
						if (havePermclass(map, mid)) {
							ids.add(mid);
						}
					}
				}
			});
		}
		return ids;
	}


	/**
	 * Returns an empty set for a null model id or a model administrator; otherwise it filters the
	 * full permission map down to the no-permission entries.
	 */
	Set<Long> getNoPermtMembersIds(String dimensionType, Object modelId) {
		if (modelId == null || isModelManager(LongUtil.toLong(String.valueOf(modelId)))) {
			return new HashSet<>();
		}
		QFilter filter1 = new QFilter("membermodel", "=", dimensionType);
		QFilter filter2 = new QFilter("model", "=", LongUtil.toLong(modelId));
		long dimensionId = QueryServiceHelper.queryOne("bcm_dimension", ID, new QFilter[]{filter1, filter2}).getLong(ID);

		// The dimension is resolved from dimensionType, but the permission map is built with the
		// fixed entity name bcm_entitymembertree.
		Map<Long, Integer> permMap = getMemberPermission("bcm_entitymembertree", dimensionId, LongUtil.toLong(modelId));
		Set<Long> noPermsId = new HashSet<Long>(16);
		permMap.forEach((k, v) -> {
			if (v == PermEnum.NOPERM.getValue()) {
				noPermsId.add(k);
			}
		});
		return noPermsId;
	}

	/**
	 * True only when mid is in neither the key "2" list nor the key "3" list; a missing key gives
	 * an empty list and so never blocks.
	 */
	private boolean havePermclass(ArrayListMultimap<String, Long> map, long mid) {
		boolean flag = true;
		List<Long> read = map.get("2");
		List<Long> write = map.get("3");
		if (!CollectionUtils.isEmpty(read) && read.contains(mid)) {
			flag = false;
		}
		if (!CollectionUtils.isEmpty(write) && write.contains(mid)) {
			flag = false;
		}
		return flag;
	}

	Map<Long, Integer> getMemberPermission(String entityName, long dimensionId, Object modelid) {
		return getMemberPermission(entityName, dimensionId, modelid, null);
	}

	/**
	 * With a null loginUserId the rows are loaded for the request's current user; otherwise they
	 * are loaded for the given user and that user's groups.
	 */
	Map<Long, Integer> getMemberPermission(String entityName, long dimensionId, Object modelid, Long loginUserId) {
		DynamicObjectCollection doc = null;
		if (loginUserId == null) {
			doc = getAllMemberPerms(entityName, dimensionId);
		} else {
			doc = getAllMemberPerms(entityName, dimensionId, loginUserId);
		}

		// Order matters: explicit rows first, then asignMemberPerm adds classification values and
		// fills every tree node from its base member or from the dimension default.
		Map<Long, Integer> memberPerm = buildMemberPerm(doc, entityName, modelid);
		int permValue = getDefaultPermValue(dimensionId);
		asignMemberPerm(entityName, memberPerm, permValue, dimensionId, modelid);
		return memberPerm;
	}


	/**
	 * Returns one PermEnum per requested member, using the cached member tree of the dimension and
	 * model.
	 */
	public Map<Long, PermEnum> getPermByMemberIds(String entityName, Object modelId, Set<Long> memberIds,
												  long dimensionId) {
		Map<Long, PermEnum> returnMap = Maps.newHashMapWithExpectedSize(memberIds.size());
		// 过滤
		Collection<IDNumberTreeNode> allNodeByDimNum = MemberReader.getAllNodeByDimNum(MemberReader.getDimensionNumById(dimensionId), MemberReader.findModelNumberById(modelId));
		// Requested ids missing from the tree are dropped here, so they are absent from the result
		// unless no requested id is found at all.
		List<IDNumberTreeNode> nodes = allNodeByDimNum.stream().filter(t -> memberIds.contains(t.getId())).collect(Collectors.toList());

		// When none of the ids exist in the tree, every requested id is reported as no-permission.
		if (CollectionUtils.isEmpty(nodes)) {
			memberIds.forEach(id -> {
				returnMap.put(id, PermEnum.NOPERM);
			});

			return returnMap;
		}

		// 成员的map
		Map<Long, Integer> memberPerm = getAllDistributeRecords(entityName, modelId, dimensionId, nodes);

		buildReturnMap(entityName, nodes, dimensionId, returnMap, memberPerm);
		return returnMap;
	}

	// 获取所有维度权限记录
	private Map<Long, Integer> getAllDistributeRecords(String entityName, Object modelId, long dimId,
													   List<IDNumberTreeNode> nodes) {
		// Starts from the current user's explicit rows and then overlays classification values,
		// keyed by base member ids.
		Map<Long, Integer> memberPerm = getDistributeMemberPerm(entityName, dimId, modelId,
				RequestContext.get().getCurrUserId());
		// Copies are mapped to their source id, so a copied node and its original share one
		// classification lookup and one permission entry.
		Set<Long> baseIds = nodes.stream().map(t -> DEFAULT_COPY_VALUE.equals(t.getCopyfromId()) ? t.getId() : t.getCopyfromId()).collect(Collectors.toSet());
		if (CollectionUtils.isEmpty(baseIds)) {
			return memberPerm;
		}
		DynamicObject[] permClass = PermClassEntityHelper.getPermClassList(entityName, baseIds, String.valueOf(modelId));
		ArrayListMultimap<String, Long> permMapBatch = PermClassEntityHelper.getPermMapBatch(modelId,
				Arrays.asList(permClass), entityName);
		// Classification values can only raise existing entries or fill gaps, so this pass never
		// weakens an explicit denial.
		permCalssHandler(baseIds, memberPerm, permMapBatch);
		return memberPerm;
	}

	private void buildReturnMap(String entityName, List<IDNumberTreeNode> members, long dimensionId,
								Map<Long, PermEnum> returnMap, Map<Long, Integer> memberPerm) {
		// An exchange-rate node is always read-write. Any other node takes its base member's
		// value, or the dimension default when that member has no entry. Example: no entry with a
		// default of 2 gives getPermTypeByVal(2).
		int defaultPermValue = getDefaultPermValue(dimensionId);
		for (IDNumberTreeNode member : members) {
			// 成员本身是汇率节点 || 父节点是汇率节点
			if (isRate(entityName, member)) {
				returnMap.put(member.getId(), PermEnum.READWRITE);
				continue;
			}
			// Copies carry a non-zero copyfromId and inherit the permission of their source
			// member.
			Long id = Objects.equals(member.getCopyfromId(), DEFAULT_COPY_VALUE) ? member.getId()
					: member.getCopyfromId();
			Integer permValue = Optional.ofNullable(memberPerm.get(id)).orElse(defaultPermValue);

			returnMap.put(member.getId(), PermEnum.getPermTypeByVal(permValue));
		}
	}

	/**
	 * 判段是否是汇率节点
	 */
	private boolean isRate(String entityName, IDNumberTreeNode member) {
		boolean isAcct = entityName.equals(DimEntityNumEnum.ACCOUNT.getEntityNum());
		// && binds tighter than ||, so the parent check applies to every entity. Only the node's
		// own "ExchangeRate" number is limited to the account dimension.
		return (isAcct && member.getNumber().equals("ExchangeRate")
				|| (member.getParent() != null && member.getParent().getNumber().equals("ExchangeRate")));
	}

	private Map<Long, Integer> getAllDistributePerm(String entityName, long dimensionId, Object modelId,
													Collection<IDNumberTreeNode> dyns, long userId) {
		// The cache key leaves out dyns, so within one thread the node set of the first call fixes
		// which ids the classification pass may touch.
		return ThreadCache.get(
				Joiner.on('-').join(entityName, dimensionId, modelId, userId, "all_distribute_perm"),
				() -> {
					Map<Long, Integer> memberPerm = getDistributeMemberPerm(entityName, dimensionId, modelId, userId);
					Set<Long> orgIds = dyns.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
					addPermClass(orgIds, memberPerm, modelId, entityName);
					return memberPerm;
				});
	}


	/**
	 * 获取用户组对应的权限（自己和自己所在用户组的成员分布）
	 */
	public Map<Long, Integer> getDistributeMemberPerm(String entityName, long dimensionId, Object modelId,
													  long loginUserId) {
		// Cached per thread by entity, dimension, model and user. The map is built from the rows
		// of the user and the user's groups, with no default value and no classification applied.
		return ThreadCache.get(Joiner.on('-').join(entityName, dimensionId, modelId, loginUserId, PermCacheKey.DISTRIBUTE_MEMBER_PERM),
				() -> {
					DynamicObjectCollection doc = getAllMemberPerms(entityName, dimensionId, loginUserId);
					return buildMemberPerm(doc, entityName, modelId);
				});
	}

	/**
	 * 不建议用户自定义维度成员使用
	 */
	public Map<Integer, Set<Long>> getCommonPermissions(String entityName, long dimensionId, Object modelId,
														List<PermEnum> permEnums, long userId) {
		// Only the requested permission values become keys, and nodes whose value is not requested
		// are left out of the result.
		Map<Integer, Set<Long>> returnMap = Maps.newHashMapWithExpectedSize(16);
		for (PermEnum permEnum : permEnums) {
			returnMap.put(permEnum.getValue(), Sets.newHashSetWithExpectedSize(16));
		}

		// An administrator who does not ask for read-write gets empty sets for every requested
		// value.
		boolean isAdmin = ifUserHasRootPermByModel(userId, String.valueOf(modelId));
		if (isAdmin && !permEnums.contains(PermEnum.READWRITE)) {
			return returnMap;
		}

		Collection<IDNumberTreeNode> dyns = MemberReader.getAllNodeByDimNum(MemberReader.getDimensionNumById(dimensionId), MemberReader.findModelNumberById(modelId));


		// An administrator gets every node of the dimension as read-write, without reading any
		// permission rows.
		if (isAdmin) {
			returnMap.put(PermEnum.READWRITE.getValue(), dyns.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
			return returnMap;
		}

		// 非管理员处理权限逻辑
		Map<Long, Integer> memberPerm = getAllDistributePerm(entityName, dimensionId, modelId, dyns, userId);

		// Nodes with no explicit or classification entry fall back to this dimension default.
		int defPermValue = getDefaultPermValue(dimensionId);

		buildReturnMap(entityName, returnMap, dyns, memberPerm, defPermValue);

		return returnMap;
	}

	private void buildReturnMap(String entityName, Map<Integer, Set<Long>> returnMap,
								Collection<IDNumberTreeNode> dyns, Map<Long, Integer> memberPerm, int defPermValue) {

		// Fills only buckets already present in returnMap, so an unrequested value silently
		// discards the node. Exchange-rate nodes go to read-write when that bucket exists.
		for (IDNumberTreeNode dyn : dyns) {
			boolean isRate = isRate(entityName, dyn);
			if (isRate) {
				if (returnMap.containsKey(PermEnum.READWRITE.getValue())) {
					returnMap.computeIfPresent(PermEnum.READWRITE.getValue(), (k, v) -> {
						v.add(dyn.getId());
						return v;
					});
				}
				continue;
			}
			// A copied node looks up its source id, so it lands in the same bucket as its
			// original.
			Integer perm = Objects.equals(dyn.getCopyfromId(), DEFAULT_COPY_VALUE) ? memberPerm.get(dyn.getId())
					: memberPerm.get(dyn.getCopyfromId());
			if (Objects.nonNull(perm)) {
				if (returnMap.containsKey(perm)) {
					returnMap.computeIfPresent(perm, (k, v) -> {
						v.add(dyn.getId());
						return v;
					});
				}
				continue;
			}
			if (returnMap.containsKey(defPermValue)) {
				returnMap.computeIfPresent(defPermValue, (k, v) -> {
					v.add(dyn.getId());
					return v;
				});
			}
		}
	}

	/**
	 * Classification values are merged first, so copies below inherit the already-adjusted value
	 * of their base member.
	 */
	private void asignMemberPerm(String entityName, Map<Long, Integer> memberPerm, int defPermValue, long dimensionId,
								 Object modelid) {
		Collection<IDNumberTreeNode> dyns = MemberReader.getAllNodeByDimNum(MemberReader.getDimensionNumById(dimensionId), MemberReader.findModelNumberById(modelid));
		Set<Long> orgIds = dyns.stream().map(dyn -> dyn.getId()).collect(Collectors.toSet());

		addPermClass(orgIds, memberPerm, modelid, entityName);
		for (IDNumberTreeNode dyn : dyns) {
			boolean isRate = isRate(entityName, dyn);
			// dyn 节点是汇率节点（行）|| dyn.getParent 汇率节点（列）
			if (isRate) {
				// Exchange-rate rows and the columns under an ExchangeRate parent get 1 no matter
				// what rows or classifications say.
				memberPerm.put(dyn.getId(), 1);
				continue;
			}
			// Writing each node's own id with its base member's value, or the default, gives every
			// tree node an entry. Non-copies simply keep their current value.
			Long baseId = dyn.getCopyfromId() != 0 ? dyn.getCopyfromId() : dyn.getId();
			memberPerm.put(dyn.getId(), memberPerm.getOrDefault(baseId, defPermValue));
		}

	}

	/**
	 * Converts the model id to Long and builds without effective-date filtering.
	 */
	public Map<Long, Integer> buildMemberPerm(List<DynamicObject> doc, String entityName, Object modelId) {
		return buildMemberPerm(doc, entityName, LongUtil.toLong(modelId), null);
	}

	/**
	 * 构建成员对应的权限，支持生效日期处理 <br>
	 * 1.授权成员本身生效，正常生效下卷 <br>
	 * 2.授权成员本身失效，分享节点有下级成员生效，不生效授权成员本身，下卷生效具有生效日期的分享节点的子级 <br>
	 * 3.其他条件无效
	 *
	 * @param doc          权限记录
	 * @param entityName   成员AppId
	 * @param modelId      模型ID
	 * @param param        合并日期参数
	 * @return Map<Long, Integer>
	 */
	public Map<Long, Integer> buildMemberPerm(List<DynamicObject> doc, String entityName,
			Long modelId, FilterOrgStructParam param) {
		// With a merge-date param, the organisation tree is split into ids effective on that
		// structure and all other ids; without one, both sets stay empty and the date logic is
		// skipped.
		Set<Long> effectiveOrgIds = new HashSet<>(16);
		Set<Long> uneffectiveOrgIds = new HashSet<>(16);
		if (param != null) {
			Map<Long, IDNumberTreeNode> orgTree = MemberReader.getAllNodeFromCache("bcm_entitymembertree", modelId);
			effectiveOrgIds.addAll(EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, orgTree.keySet()).keySet());
			uneffectiveOrgIds.addAll(orgTree.keySet());
			uneffectiveOrgIds.removeAll(effectiveOrgIds);
		}

		Map<Long, Integer> memberPerm = new HashMap<>(doc.size());
		Set<Long> allOrgIds;
		for (DynamicObject dd : doc) {
			long memberId = dd.getLong("member.id");
			int range = dd.getInt("range");
			int permission = dd.getInt("permission");
			String number = dd.getString("number");

			// Custom-property rows expand through the defined property range, extension-structure
			// rows through the extension range helper, and all others through the ordinary member
			// range.
			if (dd.getBoolean("iscustomprop")) {
				// 是自定义节点的成员
				allOrgIds = QueryMemberDetailsHelper.getMemberIdsByDefinedRange(entityName, memberId, number, range,
						String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
			} else if ("bcm_structofextend".equals(entityName)) {
				allOrgIds = QueryMemberDetailsHelper.queryMemberIdsByRangeOfExt(entityName, memberId, range,
						String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
			} else {
				allOrgIds = QueryMemberDetailsHelper.queryMemberIdsByRange(entityName, memberId, range,
						String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
			}
			// Only the entity dimension is limited by effective dates and mapped to base members.
			// Other dimensions use the range ids as they are.
			if ("bcm_entitymembertree".equals(entityName)) {
				Set<Long> rowEffectiveOrgIds = new HashSet<>(allOrgIds);;
				if (param != null) {
					rowEffectiveOrgIds.removeAll(uneffectiveOrgIds);
					IDNumberTreeNode distMember =  MemberReader.findMemberById(modelId, entityName, memberId);
					// Case 2 of the rule above: a granted member that is not effective itself, but
					// whose base node has an effective share node, has its children filtered by
					// the merge structure. The member itself is restored only if its range
					// included it.
					if (uneffectiveOrgIds.contains(memberId) && distMember.getBaseTreeNode().getShareNodes().stream().anyMatch(s -> effectiveOrgIds.contains(s.getId()))) {
						boolean hasSubRootNode = allOrgIds.remove(memberId);
						rowEffectiveOrgIds.addAll(EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, allOrgIds).keySet());
						if (hasSubRootNode) {
							rowEffectiveOrgIds.add(memberId);
						}
					}

				}

				// Share copies are mapped back to their base members, so the row's permission
				// lands on the ids that the other lookups key on; putData2Map then merges it into
				// memberPerm.
				allOrgIds = getOrgRangeBaseMember(rowEffectiveOrgIds, modelId);
			}
			// 具有生效日期分享成员及下级成员依然生效，若反卷影响下级则不生效
			putData2Map(modelId, allOrgIds, permission, memberPerm);

		}
		return memberPerm;
	}

	/**
	 * Expects modelid's text form to parse as a long; the conversion to base members runs in
	 * MemberReader.
	 */
	private Set<Long> getOrgRangeBaseMember(Set<Long> allOrgIds, Object modelid) {
		return MemberReader.change2BaseMember(Long.parseLong(modelid.toString()), "bcm_entitymembertree", allOrgIds);
	}


	public int getDefaultPermValue(Object dimensionId) {
		// Joiner uses toString, so a String "5" and a Long 5 give the same key "5_default_perm"
		// and share the cached value.
		return ThreadCache.get(Joiner.on('_').join(dimensionId, "default_perm"), () -> {
			return getDefaultPermValueFormDb(dimensionId);
		});
	}

	private int getDefaultPermValueFormDb(Object dimensionId) {
		// 兼容老的参数类型，之前有入参为long,有的为string,导致缓存无法使用
		if (dimensionId instanceof String) {
			// Normalises a string id to Long so the query filter gets a numeric value.
			dimensionId = Long.valueOf(dimensionId.toString());
		}
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_dimension", "isuseddataperm",
				new QFilter[]{new QFilter("id", "=", dimensionId)});
		if (dy != null) {
			return dy.getInt("isuseddataperm");
		}
		// A dimension that cannot be found yields 1.
		return 1;
	}

	public int getDefaultPermValue(long modelId, long dimensionId) {
		// Loads every dimension's isuseddataperm for the model in one query and caches the map
		// globally under a key that holds only the model id.
		Map<Long, Integer> map = GlobalCacheServiceHelper.getOrLoadNodeFixKey("getDefaultPermValue" + modelId, () -> {
			Map<Long, Integer> map1 = new HashMap<>(16);
			QueryServiceHelper
					.query("bcm_dimension", "id,isuseddataperm",
							new QFilter[]{new QFilter(MODEL, "=", modelId)})
					.forEach(e -> {
						map1.put(e.getLong("id"), e.getInt("isuseddataperm"));
					});
			return map1;
		});
		return map.get(dimensionId);
	}

	// 加载模型下所有维度成员
	private Collection<DynamicObject> getAllMemberDatas(String entityName, Object dimensionId) {
		// Loads all members of the dimension from the business cache. The filter first goes
		// through delExchangeRatePlanFilter for this entity.
		QFilter filter = new QFilter("dimension", "=", dimensionId);
		ExchageRateServiceHelper.delExchangeRatePlanFilter(filter,entityName);
		return BusinessDataServiceHelper.loadFromCache(entityName, "id,number,storagetype,member.id", new QFilter[]{filter}).values();
	}

	// 加载当前用户所有的维度成员权限
	private DynamicObjectCollection getAllMemberPerms(String entityName, Object dimensionId) {
		// Uses the request's current user id, which must parse as a long.
		long loginUserId = Long.parseLong(RequestContext.get().getUserId());
		return getAllMemberPerms(entityName, dimensionId, loginUserId);
	}
	/**
	 * 根据过滤条件查询管理员的模型权限记录
	 */
	public DynamicObjectCollection getFidmModelAdmin(QFilter[] filters) {
		// The thread cache key holds only the filter values, so two calls whose filters differ
		// only in field or operator share one result.
		List<Object> filterVal = Arrays.stream(filters).map(QFilter::getValue).collect(Collectors.toList());
		return ThreadCache.get(Joiner.on('-').join(filterVal , "fidm_admin"),
				() -> QueryServiceHelper.query("bcm_modelperm", "fidmmodel.id", filters));
	}

	/**
	 * 判断当前用户是否为当前有管理员权限
	 */
	public boolean getFidmModelSuperAdmin(String application) {
		DynamicObject managerRole = null;
		// Only the FIDM and FAR applications have an admin role here; any other application
		// returns false.
		if (ApplicationTypeEnum.FIDM.appnum.equals(application)) {
			managerRole = BusinessDataServiceHelper.loadSingle("bcm_perm_role", "id,enable,bizdomain",
					new QFilter("number", "=", ROLEADMINFIDM).and("enable", "=", true).toArray());
		} else if (ApplicationTypeEnum.FAR.appnum.equals(application)) {
			managerRole = BusinessDataServiceHelper.loadSingle("bcm_perm_role", "id,enable,bizdomain",
					new QFilter("number", "=", ROLEADMINFAR).and("enable", "=", true).toArray());
		}
		if (managerRole == null) {
			return false;
		}
		RequestContext tx = RequestContext.get();
		long userId = Long.parseLong(tx.getUserId());
		String id = managerRole.getString("id");
		if (StringUtils.isNotEmpty(id)) {
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_userrole", "user",
					new QFilter("role", "=", id).and(new QFilter("user", "=", userId)).toArray());
			if (dynamicObjects != null && dynamicObjects.length > 0) {
				return true;
			}
		}
		return false;
	}
	public DynamicObjectCollection getAllMemberPerms(String entityName, Object dimensionId, long loginUserId) {
		// Adds the user to the set of group ids, so rows given directly to the user and rows given
		// to any of the user's groups are all loaded.
		Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(loginUserId);
		groupIds.add(loginUserId);
		QFilter filter1 = new QFilter("membertype", "=", entityName);
		QFilter filter2 = new QFilter("dimension", "=", LongUtil.toLong(dimensionId));
		QFilter filter3 = new QFilter("users", "in", groupIds.toArray());
		QFilter[] filters = new QFilter[]{filter1, filter2, filter3};
		return getAllMemberPerms(entityName, filters);
	}

	public DynamicObjectCollection getAllMemberPerms(String entityName, QFilter[] filters) {
		// member.number is aliased as number, but it is overwritten below by the number looked up
		// from the member or property entity.
		String selectFields = "membertype,model.id,member,member.id,member.number as number,member.storagetype as storagetype,range,permission,iscustomprop,users,usertype";
		DynamicObjectCollection doc = new DynamicObjectCollection();
		doc.addAll(QueryServiceHelper.query("bcm_memberperm", selectFields, filters));
		// Keys are the distinct member ids of the rows, and their values are filled in by the two
		// cache loads below.
		Map<Long, String> numbers = new HashMap<>();
		doc.forEach(d -> {
			numbers.put(d.getLong("member"), null);
		});
		Map<Object, DynamicObject> mems = BusinessDataServiceHelper.loadFromCache(entityName, "id,number",
				new QFilter[]{new QFilter("id", "in", numbers.keySet())});
		Map<Object, DynamicObject> pros = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", "id,number",
				new QFilter[]{new QFilter("id", "in", numbers.keySet())});

		mems.values().forEach(m -> {
			numbers.put(m.getLong("id"), m.getString("number"));
		});
		// Property values are written after members, so if an id exists in both entities the
		// defined-property number wins.
		pros.values().forEach(m -> {
			numbers.put(m.getLong("id"), m.getString("number"));
		});
		// Ids found in neither entity get a null number, and member.id is copied from the raw
		// member column.
		doc.forEach(d -> {
			d.set("number", numbers.get(d.getLong("member")));
			d.set("member.id", d.get("member"));
		});
		return doc;
	}

	public DynamicObject[] getUserDispPerms(Object dimensionId, long userId) {
		Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
		groupIds.add(userId);
		String selectFields = "membertype,member,member.id,member.number,member.longnumber,range,permission,iscustomprop,id";
		QFilter filter2 = new QFilter("dimension", "=", dimensionId);
		QFilter filter3 = new QFilter("users", "in", groupIds.toArray());
		QFilter[] filters = new QFilter[]{filter2, filter3};
		// The global cache key holds the dimension id and the group set's text. The rows are the
		// user's and the user's groups' permission records for the dimension.
		DynamicObjectCollection allPerm = GlobalCacheServiceHelper.getOrLoadFromCommonCache("bcm_memberperm_" + dimensionId + "_" + groupIds.toString(),
				() -> QueryServiceHelper.query("bcm_memberperm", selectFields, filters, null));
		DynamicObject[] allPerms = new DynamicObject[allPerm.size()];
		List<Object> ids = new ArrayList<>();
		Map<Object, DynamicObject> cusDynaMap = new HashMap<>();
		int i = 0;
		// member.id starts as the raw member id. Only custom-property rows are collected for the
		// second lookup.
		for (DynamicObject d : allPerm) {
			d.set("member.id", d.get("member"));
			if (d.getBoolean("iscustomprop")) {
				ids.add(d.get("id"));
			}
			allPerms[i++] = d;
		}
		// Custom-property rows point at bcm_definedpropertyvalue records. Their member column is
		// re-read by row id, and the property value is then loaded.
		if (!ids.isEmpty()) {
			DynamicObjectCollection cusDynas = QueryServiceHelper.query("bcm_memberperm", "id,member",
					new QFilter[]{new QFilter("id", "in", ids.toArray())});
			ids.clear();
			Map<Object, Object> perm2CusMap = new HashMap<>();
			cusDynas.forEach(e -> {
				ids.add(e.get("member"));
				perm2CusMap.put(e.get("id"), e.get("member"));
			});
			if (!ids.isEmpty()) {
				ORM.create();
				cusDynas = QueryServiceHelper.query("bcm_definedpropertyvalue",
						"id,longnumber,number",
						new QFilter[]{new QFilter("id", "in", ids.toArray())});
				cusDynas.forEach(e -> {
					cusDynaMap.put(e.get("id"), e);
				});
				// For rows whose property value was found, the member id, number and longnumber
				// are replaced with the property's. Rows without a match keep the raw values.
				for (DynamicObject d : allPerms) {
					if (perm2CusMap.containsKey(d.get("id"))) {
						DynamicObject cusDyna = cusDynaMap.get(perm2CusMap.get(d.get("id")));
						if (cusDyna != null) {
							d.set("member.id", cusDyna.get("id"));
							d.set("member.number", cusDyna.get("number"));
							d.set("member.longnumber", cusDyna.get("longnumber"));
						}
					}
				}
			}
		}
		return allPerms;
	}

	private void putData2Map(long modelId, Set<Long> ids, int permission, Map<Long, Integer> memberPerm) {
		// On an overlap, isPermissionPrioritySort true keeps the smaller value and false keeps the
		// larger. Example: existing 2, new 1 gives 1 when true and 2 when false. The ids set is
		// cleared at the end, so callers cannot reuse it.
		ids.forEach(p -> {
			Integer value = memberPerm.put(p, permission);
			if (value != null) {
				if (ConfigServiceHelper.getBoolParam(modelId, "isPermissionPrioritySort")) {
					memberPerm.put(p, value < permission ? value : permission);
				} else {
					memberPerm.put(p, value > permission ? value : permission);
				}
			}
		});
		// 释放无用内存
		ids.clear();
	}

	// 成员是否可显示
	boolean memberCanShow(Object memberId, PermPackageList perms, Map<Long, List<Long>> relationMap) {
		// A null member, a null perms or a member with no PermEnum is hidden.
		if (memberId == null || perms == null)
			return false;
		PermEnum permEnum = perms.getPermEnum(LongUtil.toLong(memberId));
		if (permEnum == null)
			return false;
		// Any value below no-permission makes the member itself visible.
		if (permEnum.getValue() < PermEnum.NOPERM.getValue()) {
			return true;
		}

		// A denied member is still shown when any descendant is visible. The recursion walks
		// relationMap's children depth first and stops at the first visible one.
		if (relationMap.get(memberId) != null) {
			for (long l : relationMap.get(memberId)) {
				if (memberCanShow(l, perms, relationMap))
					return true;
			}
		}
		return false;
	}

	// 建立父子关系
	Map<Long, List<Long>> BuildPCRelation(DynamicObjectCollection doc) {
		// Maps each parent id to its children in row order. Top-level rows are grouped under
		// whatever parent value they carry.
		Map<Long, List<Long>> relationMap = new HashMap<>();
		doc.forEach(p -> {
			long id = p.getLong(ID);
			// The parent field may come back as a loaded object or as a raw id, so both forms are
			// read.
			long parentId = p.get("parent") instanceof DynamicObject ? p.getLong("parent_id") : p.getLong("parent");
			if (relationMap.get(parentId) != null) {
				relationMap.get(parentId).add(id);
			} else {
				List<Long> children = new ArrayList<>();
				children.add(id);
				relationMap.put(parentId, children);
			}
		});
		return relationMap;
	}

	// 建立父子关系
	Map<Long, List<Long>> BuildPCRelation(List<Map<String, String>> treeList) {
		// Both id and parentid must be present and numeric, or Long.parseLong throws.
		Map<Long, List<Long>> relationMap = new HashMap<>();
		treeList.forEach(p -> {
			long id = Long.parseLong(p.get(ID));
			long parentId = Long.parseLong(p.get("parentid"));
			if (relationMap.get(parentId) != null) {
				relationMap.get(parentId).add(id);
			} else {
				List<Long> children = new ArrayList<>();
				children.add(id);
				relationMap.put(parentId, children);
			}
		});
		return relationMap;
	}

	/**
	 * Builds the parent-child map from every member row of the dimension in entityName.
	 */
	Map<Long, List<Long>> getPCRelationByEntity(String entityName, Object dimensionId) {
		QFilter filter = new QFilter("dimension", "=", dimensionId);
		DynamicObjectCollection doc = QueryServiceHelper.query(entityName, "id,parent", new QFilter[]{filter});
		return BuildPCRelation(doc);
	}

	Map<Long, Integer> getCslMemberPermission(String entityName, Long modelid, DynamicObjectCollection queryNodes) {
		// 成员范围权限
		Map<Long, Integer> permMap = new HashMap<>();
		// Duplicate ids in queryNodes make Collectors.toMap throw IllegalStateException.
		Map<Long, DynamicObject> cslMap = queryNodes.stream().collect(Collectors.toMap(x -> (Long) x.getLong(ID), x -> x));

		// Only classification values are used here; no bcm_memberperm rows or defaults are read,
		// so members without a classification are absent.
		addPermClass(cslMap.keySet(), permMap, modelid, entityName);
		boolean adminUserBol = ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), modelid.toString());
		// Administrators have every entry they received turned to 1; entries are not added for
		// members that have none.
		if (adminUserBol) {
			// 拥有管理员权限的用户 处理成 读写 权限
			permMap.forEach((k, v) -> {
				permMap.put(k, 1);
			});
		}
		return permMap;
	}

	/**
	 * 根据模型id集合和应用类型获取所有admin用户
	 *
	 * @param modelIds 模型id集合
	 * @param appType  应用类型
	 */
	public DynamicObjectCollection getDiscModelAdmin(Set<Long> modelIds, String appType) {
		// Returns one row per matching model perm record, with the model id and user name.
		String fields = "fidmmodel.id,username";
		return QueryServiceHelper.query("bcm_modelperm", fields,
				new QFilter[]{new QFilter("fidmmodel.id" , "in", modelIds).and(new QFilter("app", "=", appType))});
	}


	/**
	 * 判断当前用户是否是模型管理员
	 *
	 * @param modelId 模型Id
	 */
	public boolean isModelManager(Long modelId) {
		// Checks membership in the list built with no application, which filters only by the user
		// and the user's groups.
		Set<Long> ids = getLimitedModelListByUser();// 获取模型管理员能管理到模型ID清单
		return ids.contains(modelId);
	}

	/**
	 * 查询用户管理模型权限
	 *
	 * @return bcm模型清单
	 */
	public Set<Long> getLimitedModelListByUser() {
		return getLimitedModelListByUser(null);
	}

	/**
	 * 查询用户管理模型权限
	 *
	 * @param application 应用类型
	 */
	public Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
		// Defaults to no admin-role check and to audited models only; the status check applies
		// only when an application is given.
		return getLimitedModelListByUser(application, false, true);
	}

	/**
	 * 查询用户管理模型权限
	 *
	 * @param application    应用类型
	 * @param ifCheckManager 是否校验管理员用户，true会判断用户角色是否是管理员角色
	 * @param isCheckStatus  是否校验模型状态，true时只查询已审核状态的模型
	 */
	public Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application, Boolean ifCheckManager,
											   Boolean isCheckStatus) {
		RequestContext tx = RequestContext.get();
		long userId = Long.parseLong(tx.getUserId());
		// Cached per thread under a key made of the user id and the three arguments' text,
		// including "null" for a missing application.
		return ThreadCache.get("limit_model_" + userId + application + ifCheckManager + isCheckStatus, () -> {
			Set<Long> modelIds = new HashSet<>();

			Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
			groupIds.add(userId);
			QFilter filter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
			if (application != null) {
				// 如果需要验证当前用户的管理员权限
				filter = getIsManagerQFilter(application, ifCheckManager, filter);
				// RPT also accepts CM and PUB report types, DI only CM, and BGMD accepts BGMD, EB
				// and "6". BGBD adds no report-type filter; any other application must match its
				// own index.
				if (application == ApplicationTypeEnum.RPT) {
					filter.and(
							new QFilter("model.reporttype", "in", new String[]{ApplicationTypeEnum.RPT.index, ApplicationTypeEnum.CM.index, ApplicationTypeEnum.PUB.index}));
				} else if (application == ApplicationTypeEnum.DI) {
					filter.and(new QFilter("model.reporttype", "=", ApplicationTypeEnum.CM.index));
				} else if (application == ApplicationTypeEnum.BGMD) {
					filter.and(new QFilter("model.reporttype", "in", new String[]{ApplicationTypeEnum.BGMD.index, ApplicationTypeEnum.EB.index, "6"}));
				} else if (application != ApplicationTypeEnum.BGBD) {
					filter.and(new QFilter("model.reporttype", "=", application.index));
				}
				if (isCheckStatus) {
					filter.and(new QFilter("model.status", "=", ModelStatusEnum.AUDIT.getValue()));
				}
			}

			QFilter[] filters = getRptModelQFilter(filter);
			String entityname = "bcm_modelperm";
			// BGMD models are read from epm_modelperm; every other case reads bcm_modelperm.
			if (application == ApplicationTypeEnum.BGMD) {
				entityname = "epm_modelperm";
			}
			DynamicObjectCollection dys = QueryServiceHelper.query(entityname, "model.id",
					filters);
			if (!CollectionUtils.isEmpty(dys)) {
				// Rows with model id 0 are dropped, and an empty query result leaves an empty set.
				modelIds = dys.stream().filter(dy -> dy.getLong("model.id") != 0)
						.map(dy -> dy.getLong("model.id")).collect(Collectors.toSet());
			}
			return modelIds;
		});
	}

	public QFilter getIsManagerQFilter(ApplicationTypeEnum application, Boolean ifCheckManager, QFilter filter) {
		// For a user in the application's admin role, the user filter is replaced by one that
		// matches any entry with a user, so every model qualifies.
		if (ifCheckManager != null && ifCheckManager && isManager(application)) {
			filter = new QFilter("modelpermentry.eusers", ">", 0L);
		}
		return filter;
	}

	/**
	 * 将过滤条件包装为数组
	 */
	private QFilter[] getRptModelQFilter(QFilter filter) {
		QFilter[] filters;
		filters = new QFilter[]{filter};
		return filters;
	}

	/**
	 * 仅对模型管理员页面，根据应用判断当前用户是否为管理员
	 *
	 * @param application 应用类型
	 * @param formId      模型管理员页面标识
	 */
	public boolean isManager(ApplicationTypeEnum application, String formId) {
		// Only the two model-administrator forms can report true; any other form id returns false.
		if (!"bcm_modelperm_manager".equals(formId) && !"report_modelperm_manager".equals(formId)) {
			return false;
		}
		return isManager(application);
	}

	/**
	 * 根据用户查询是否为管理员
	 *
	 * @param application 应用类型
	 */
	public boolean isManager(ApplicationTypeEnum application) {
		DynamicObject managerRole = null;
		// Only CM and RPT have an admin role lookup; other applications return false.
		if (ApplicationTypeEnum.CM == application) {
			managerRole = BusinessDataServiceHelper.loadSingle("bcm_perm_role", "id,enable,bizdomain",
					new QFilter("number", "=", ROLEADMINBCM).and("enable", "=", true).toArray());
		} else if (ApplicationTypeEnum.RPT == application) {
			managerRole = BusinessDataServiceHelper.loadSingle("bcm_perm_role", "id,enable,bizdomain",
					new QFilter("number", "=", ROLEADMINRPT).and("enable", "=", true).toArray());
		}
		if (managerRole == null) {
			return false;
		}
		RequestContext tx = RequestContext.get();
		long userId = Long.parseLong(tx.getUserId());
		String id = managerRole.getString("id");
		if (StringUtils.isNotEmpty(id)) {
			// True when a perm_userrole row links the current user to the enabled admin role.
			return QueryServiceHelper.exists("perm_userrole",
					new QFilter("role", "=", id).and(new QFilter("user", "=", userId)).toArray());
		}
		return false;
	}

	/**
	 * 判断用户在某个模型下是否是管理员
	 *
	 * @param userId 用户id
	 * @param modelId 模型id
	 */
	public boolean ifUserHasRootPermByModel(long userId, String modelId) {
		// Cached per thread by model and user, so later changes to admin entries are not seen
		// within the same thread.
		return ThreadCache.get(Joiner.on('-').join(modelId, userId, "check_admin"),
				() -> ifUserHasRootPermByModelFromDb(userId, modelId));
	}

	public boolean ifUserHasRootPermByModelFromDb(long userId, String modelId) {
		// When the isGalaxySystem setting is "true", no user is treated as a model administrator.
		String isGalaxySystem = ConfigurationUtil.getString(ISGALAXYSYSTEM);
		if (isGalaxySystem != null && isGalaxySystem.equalsIgnoreCase("true")) {
			return false;
		}
		Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
		groupIds.add(userId);
		QFilter filter1 = new QFilter(MODEL, "=", ConvertUtil.convertStrToLong(modelId));
		try (DataSet ds = QueryServiceHelper.queryDataSet("MemberPermSpreadLogic.ifUserHasRootPermByModel", "bcm_modelperm",
				"id," + MODEL_PERM_ENTRY_EUSERS_ID, new QFilter[]{filter1}, null)) {
			// Returns on the first model perm entry that names the user or one of the user's
			// groups.
			for (Row row : ds) {
				if (groupIds.contains(row.getLong(MODEL_PERM_ENTRY_EUSERS_ID))) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * 查询模型下的管理员用户id集合，包括管理员用户组下的用户
	 * @param userIds
	 * @param modelId
	 * @return
	 */
	public Set<Long> checkUsersIsAdmin(Set<Long> userIds , long modelId) {
		// Returns an immutable empty set when isGalaxySystem is "true", so callers must not add to
		// it.
		String isGalaxySystem = ConfigurationUtil.getString(ISGALAXYSYSTEM);
		if (isGalaxySystem != null && isGalaxySystem.equalsIgnoreCase(Boolean.TRUE.toString())) {
			return Collections.emptySet();
		}
		// Only model perm records with fidmmodel 0 count. Rows are grouped by entry type so users
		// and groups are handled apart.
		QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId) ;
		qfBuilder.and("fidmmodel" , "=" , 0L) ;
		Map<Object, List<DynamicObject>> collect =
				QueryServiceHelper.query("bcm_modelperm", ADMIN_BY_USER_FIELD, qfBuilder.toArray())
						.stream().collect(Collectors.groupingBy(t -> t.getString("modelpermentry.etype"))) ;
		Set<Long> res = Sets.newHashSetWithExpectedSize(16) ;
		// 只处理用户和用户组两种类型
		List<DynamicObject> users = collect.get(UserTypeEnum.USER.getName());
		// User entries go straight into the result; entries of other types are ignored.
		Set<Long> uIds = null ;
		if (CollectionUtils.isEmpty(users)) {
		} else {
			uIds = users.stream().map(t -> t.getLong(MODEL_PERM_ENTRY_EUSERS_ID)).collect(Collectors.toSet()) ;
			res.addAll(uIds) ;
		}
		List<DynamicObject> userGrps = collect.get(UserTypeEnum.USERGROUP.getName());
		if (CollectionUtils.isEmpty(userGrps)) {
		} else {
			// Group entry ids go through the set overload of queryAllGroupByUserId, and whatever
			// it returns is added to the result.
			Set<Long> longs =
					UserDistributeServiceHelper.queryAllGroupByUserId(userGrps.stream().map(t -> t.getLong(MODEL_PERM_ENTRY_EUSERS_ID)).collect(Collectors.toSet()));
			if (!CollectionUtils.isEmpty(longs)) {
				res.addAll(longs);
			}
		}
		return res ;
	}
    /**
     * 根据numbers集合，筛选出 有权限的成员构成Map(number-hasPermId)
     *
     * @param modelId
     * @param dimNum  维度编码
     * @param numbers number集合
     * @return
     */
    public Map<String, Set<Long>> getHasPermByNumber(Long modelId, String entityName, String dimNum, List<String> numbers) {
        // For each number, works out which users can read and write that member. Classification
        // records and bcm_memberperm rows are merged, groups are expanded to users, and the result
        // is intersected with users who have functional rights on the model.
        Map<String, Set<Long>> returnMap = Maps.newHashMap();

        // This single empty set is shared by the fallbacks and by every entry that short-circuits,
        // so nothing may add to it.
        Set<Long> emptySet = Sets.newHashSet();
        // number 和id  集合的映射
        Map<String, Long> numberIdMap = Maps.newHashMap();

        // Numbers not found in the model's dimension tree are left out, and they get no entry in
        // the result.
        buildNumberMap(modelId, dimNum, numbers, numberIdMap);
        if (CollectionUtils.isEmpty(numberIdMap)) {
            return returnMap;
        }
        // 权限分类Map<成员id,权限分类id>
        Map<Long, Long> permClassMap = Maps.newHashMap();
        // 需要获取用户数据中用户组的用户
        Set<Long> groupIds = Sets.newHashSet();
        // Also fills permClassMap with each member's class and groupIds with the groups named in
        // the class's auth records.
        Map<Long, List<DynamicObject>> authRecords =
                getDataAuthRecord(modelId, entityName, numberIdMap.values(), groupIds, permClassMap);
        // 种子表中此分配记录
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId);
        qfBuilder.and(new QFilter("membertype", "=", entityName));
        // Rows of every user and group for this entity and model, cached per thread, so all
        // numbers in the loop share them.
        DynamicObjectCollection allMemberPerms = ThreadCache.get(
                Joiner.on('-').join(entityName, modelId, "single_dim_distribe_perm"),
                () -> getAllMemberPerms(entityName, qfBuilder.toArray()));

        groupIds.addAll(allMemberPerms.stream()
                .filter(t -> UserTypeEnum.USERGROUP.getName().equals(t.getString("usertype")))
                .map(t -> t.getLong("users")).collect(Collectors.toSet()));
        // Users with functional rights come from direct model permissions and from role
        // assignments on the model.
        Set<Long> hasFunPermIds = this.getPermUserIdByModelId(modelId);
        Map<Long, Set<Long>> groupMap = buildUserGroupUserMap(groupIds);

        for (Map.Entry<String, Long> entry : numberIdMap.entrySet()) {
            // 针对每个属性的map  处理附加和绝对
            Map<String, Set<Long>> noPermMap = Maps.newHashMap();
            Map<String, Set<Long>> hasPermMap = Maps.newHashMap();

            List<DynamicObject> records = authRecords.get(entry.getValue());
            // A member that has a classification with no auth records is visible to nobody, so its
            // entry is the shared empty set.
            if (permClassMap.get(entry.getValue()) != null && CollectionUtils.isEmpty(records)) {
                // 跳出本次循环
                returnMap.put(entry.getKey(), emptySet);
                continue;
            }

            // Classification records run first and their denials are final. memberPermHandler
            // skips users already denied here.
            dataAuthHandler(noPermMap, hasPermMap, records);
            memberPermHandler(modelId, entityName, entry.getValue(), noPermMap, hasPermMap, allMemberPerms);

            // 当前成员确定的不可见的权限
            Set<Long> noPermIds = new HashSet<>(noPermMap.getOrDefault(UserTypeEnum.USER.getName(), emptySet));
            // 当前成员确定可见的用户Id
            Set<Long> hasPermIds = new HashSet<>(hasPermMap.getOrDefault(UserTypeEnum.USER.getName(), emptySet));
            // 将用户组中的用户临时放入User对应的Set中进行统一处理
            for (Long groupId : noPermMap.getOrDefault(UserTypeEnum.USERGROUP.getName(), emptySet)) {
                noPermIds.addAll(groupMap.getOrDefault(groupId, emptySet));
            }
            // 将用户组中的用户临时放入User对应的Set中进行统一处理
            for (Long groupId : hasPermMap.getOrDefault(UserTypeEnum.USERGROUP.getName(), emptySet)) {
                hasPermIds.addAll(groupMap.getOrDefault(groupId, emptySet));
            }

            // A denial wins: a user whom one group allows and another denies is dropped. Example:
            // allowed {7, 8} with denied {8} leaves {7}, which is then kept only if 7 has
            // functional rights.
            hasPermIds.removeAll(noPermIds);
            // 过滤功能权限
            hasPermIds.retainAll(hasFunPermIds);
            returnMap.put(entry.getKey(), hasPermIds);
        }

        return returnMap;
    }

    /**
     * Looks each number up in the model's member tree; a miss returns the NotFoundTreeNode marker
     * and is skipped.
     */
    private void buildNumberMap(Long modelId, String dimNum, List<String> numbers,
                                Map<String, Long> numberIdMap) {
        for (String number : numbers) {
            // 此处需要处理没有权限的成员
            IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId),
                    dimNum, number);
            if (!Objects.equals(IDNumberTreeNode.NotFoundTreeNode, memberByNumber)) {
                numberIdMap.put(number, memberByNumber.getId());
            }
        }
    }

    // 通过种子表管理员分配维度成员的权限记录，对成员进行筛选
    private void memberPermHandler(Long modelId, String entityName, Long memberId,
                                   Map<String, Set<Long>> noPermMap, Map<String, Set<Long>> hasPermMap, DynamicObjectCollection allMemberPerms) {
        // Groups the rows by "usertype;users", so each user or group gets its own permission map.
        // The grouping is rebuilt for every member processed.
        Map<String, List<DynamicObject>> map =
                allMemberPerms.stream().collect(Collectors.groupingBy(memberPerm -> new StringJoiner(SEPARATOR)
                        .add(memberPerm.getString("usertype")).add(memberPerm.getString("users")).toString()));
        for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
            String[] split = entry.getKey().split(SEPARATOR);
            // String.split drops trailing empty strings, so a row with an empty users value gives
            // one part and is skipped.
            if (split.length < 2) {
                continue;
            }
            Long userId = LongUtil.toLong(split[1]);
            String userType = split[0];
            // 无权限的map不为空，且用户或用户组在列表中，不处理
            Set<Long> noPermIds = noPermMap.get(userType);
            // A user or group already denied for this member, by classification or by an earlier
            // entry, is not checked again.
            if (!CollectionUtils.isEmpty(noPermIds) && noPermIds.contains(userId)) {
                continue;
            }
            // Each user's or group's map is cached per thread by key, entity and model, so later
            // members reuse it. Its values carry no default and no classification.
            Map<Long, Integer> permMap = ThreadCache.get(
                    Joiner.on('-').join(entry.getKey(), entityName, modelId, "build_perm_map"),
                    () -> buildMemberPerm(entry.getValue(), entityName, modelId));
            Integer perm = permMap.get(memberId);
            if (perm == null) {
                // 该成员没有分配给该用户或用户组的权限记录
                continue;
            } else if (perm == PermEnum.READWRITE.getValue()) {
                // Read-write grants visibility; any other explicit value counts as a denial, and
                // no entry leaves the user undecided.
                hasPermMap.computeIfAbsent(userType, k -> new HashSet<>()).add(userId);
            } else {
                noPermMap.computeIfAbsent(userType, k -> new HashSet<>()).add(userId);
            }
        }

    }

    /**
     * 外部安全性分类的数据去处理
     */
    private void dataAuthHandler(Map<String, Set<Long>> noPermMap, Map<String, Set<Long>> hasPermMap,
                                 List<DynamicObject> authRecords) {
        // A null or empty list leaves both maps unchanged.
        if (CollectionUtils.isEmpty(authRecords)) {
            return;
        }
        authRecords.forEach(auth -> {
            long users = auth.getLong("users");
            int perm = auth.getInt("data_auth");
            String userType = auth.getString("usertype");
            // 处理权限类型
            perm = 4 - perm;
            // The stored data_auth is mapped as 4 minus itself before the comparison. Example:
            // data_auth 3 becomes 1, and only a result equal to READWRITE's value grants access.
            if (PermEnum.READWRITE.getValue() == perm) {
                // 有权限的用户或用户组
                hasPermMap.computeIfAbsent(userType, k -> new HashSet<>()).add(users);
            } else {
                noPermMap.computeIfAbsent(userType, k -> new HashSet<>()).add(users);
            }
        });
    }

    /**
     * 获取成员对应的安全性分组成员记录
     */
    private Map<Long, List<DynamicObject>> getDataAuthRecord(Long modelId, String entityName,
                                                             Collection<Long> memberIds,
                                                             Set<Long> groupIds, Map<Long, Long> permClassMap) {
        // Finds the classification of each member in the model, and returns an empty map if none
        // has one.
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId);
        qfBuilder.and(new QFilter("entityname", "=", entityName));
        qfBuilder.and(new QFilter("entityid", "in", memberIds));
        // 根据成员id和模型查询所对应的安全性分组
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_permclass_entity",
                "entityid,permclass.id", qfBuilder.toArray());
        if (CollectionUtils.isEmpty(dys)) {
            return Collections.emptyMap();
        }

        // 目前的处理逻辑，同一个模型下相同的安全性成员的后一个值会覆盖
        permClassMap.putAll(dys.stream().collect(Collectors.toMap(t -> t.getLong("entityid"),
                t -> t.getLong("permclass.id"), (t1,t2)-> t2)));

        // 构建查询条件，查询安全性分组对应的权限记录
        QFBuilder qfBuilder2 = new QFBuilder(MODEL, "=", modelId);
        // One query loads the auth records for every class found, and they are then grouped by
        // class id.
        qfBuilder2.and(new QFilter("authclass", "in", permClassMap.values()));

        String selectFields = "users,usertype,authclass,data_auth";

        DynamicObjectCollection query =
                QueryServiceHelper.query("bcm_auth_info", selectFields, qfBuilder2.toArray());

        Map<Long, List<DynamicObject>> authclass =
                query.stream().collect(Collectors.groupingBy(t -> t.getLong("authclass")));
        // Group ids named in auth records are collected so that buildUserGroupUserMap can expand
        // them to users later.
        groupIds.addAll(query.stream()
                .filter(t -> UserTypeEnum.USERGROUP.getName().equals(t.getString("usertype")))
                .map(t -> t.getLong("users")).collect(Collectors.toSet()));

        // Every classified member gets an entry; a class with no auth records maps to an empty
        // list.
        Map<Long, List<DynamicObject>> maps = Maps.newHashMapWithExpectedSize(permClassMap.size());
        for (Map.Entry<Long, Long> entry : permClassMap.entrySet()) {
            maps.put(entry.getKey(), authclass.getOrDefault(entry.getValue(), Lists.newArrayList()));
        }
        return maps;
    }

    /**
     * 构建一个userGroupId -> SetUserId
     */
    private Map<Long, Set<Long>> buildUserGroupUserMap(Set<Long> groupIds) {
        // Maps each group id to the set of its user ids from bos_usergroupstaff; groups with no
        // staff get no entry.
        String selectFields = "user.id,usergroup.id";
        DynamicObjectCollection usergroup = QueryServiceHelper.query("bos_usergroupstaff", selectFields,
                new QFilter[]{new QFilter("usergroup", "in", groupIds)});
        return usergroup.stream().collect(Collectors.groupingBy(t -> t.getLong("usergroup.id"),
                Collectors.mapping(dy -> dy.getLong("user.id"), Collectors.toSet())));
    }

    /**
     * 查询用户对模型有功能权限的用户ID
     * 方法：按模型查询用户权限分配表与用户角色表，合并得到用户ID
     * @param modelid, 模型标识
     * @return 有权限的用户ID
     */
    private Set<Long> getPermUserIdByModelId(Long modelid) {
        // Direct permissions count only when their dimension type is the model dimension and their
        // org is this model.
        QFBuilder qb = new QFBuilder(ORG, "=", modelid);
        qb.add(new QFilter(DIMTYPE, "=", DIM_BCM_MODEL));

        String selectField = ORG + "," + USER;

        DynamicObjectCollection records = QueryServiceHelper.query("perm_userperm", selectField, qb.toArray());
        QFBuilder qfBuilder = new QFBuilder(ORG, "=", modelid);
        // Role assignments are matched on org alone, and the user ids of both queries are merged
        // into one set.
        DynamicObjectCollection roleUser = QueryServiceHelper.query("perm_userrole", selectField, qfBuilder.toArray());
        Set<Object> ids = DynamicObjectCollectionUtil.getFieldSet(records, USER);

        ids.addAll(DynamicObjectCollectionUtil.getFieldSet(roleUser, USER));
        // Ids are converted with LongUtil.toLong, so mixed object types from the two queries
        // collapse into one set of longs.
        return ids.stream().map(LongUtil::toLong).collect(Collectors.toSet());
    }
}
