/*
 * Decides whether a combination of dimension members is locked and, if so, by which stage and lock
 * plan. parseLockScope must run first. It records archived combine keys and the default org and
 * currency numbers, loads the lock plans and stages that unarchived scopes refer to, groups scope
 * ids by combine key, and parses each scope's member sets per dimension. isLocked reads these
 * maps, and isLockedForExtendDim either delegates to it or lists the requested stages directly.
 * isDataLock defaults to false, so both report unlocked until setDataLock(true) is called.
 */
package kd.fi.bcm.business.dimension.datalock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class MultiDimLockScope implements Serializable {

	private static final long serialVersionUID = -7135425630458709395L;

	/**
	 * Maps each row's combine key to its scope ids. isLocked finds a group only when a combine key
	 * equals archCombineKey joined to the currency by an underscore.
	 */
	private final Map<String,List<Long>> lockGroupMap = new HashMap<>(16);

	/**
	 * Maps scope id to dimension number to allowed members. A dimension that is absent or has an
	 * empty set here matches any member.
	 */
	private final Map<Long, Map<String, Set<String>>> allLockDimMembersMap = new HashMap<>(16);

	private final Map<Long,LockScopeInfo> lockScopeInfoMap = new HashMap<>(16);

	private final Map<Long,LockPlanInfo> lockPlanMap = new HashMap<>(16);

	private final Map<Long,StageInfo> stageInfoMap = new HashMap<>(16);

	private final Set<String> archedLockKeys = new HashSet<>(16);

	private final Map<Long, Set<String>> lock2OrgNumbers = new HashMap<>(16);

	/**
	 * Maps dimension number to the scope row field holding its members. Its keys are also the
	 * dimensions that isLocked tests.
	 */
	private final Map<String,String> lockDimInfoMap = new HashMap<>(16);

	/**
	 * Fallback values used when dimValues has no Entity or Currency entry.
	 */
	private String currentOrgNumber = "";

	private String currentCurrencyNumber = "";

	private String archCombineKey = "";

	private boolean isDataLock = false;

	public boolean isDataLock() {
		return isDataLock;
	}

	public void setDataLock(boolean dataLock) {
		isDataLock = dataLock;
	}

	/**
	 * 解析锁定范围数据
	 *
	 * @param combineKey     组合键，用于匹配归档记录及锁定分组
	 * @param orgNumber      组织编码，维度值中未提供组织时使用
	 * @param currencyNumber 币别编码，维度值中未提供币别时使用
	 * @param archDynList    归档数据
	 * @param antiArchDynList 未归档的锁定范围数据
	 * @param lockOrgNumbersMap 锁定范围ID对应的组织编码
	 * @param lockDimFieldMap  维度编码对应的锁定成员字段名
	 * 解析后数据存入到类中容器中，供后续业务逻辑使用
	 */
	public void parseLockScope(String combineKey, String orgNumber, String currencyNumber, List<DynamicObject> archDynList,
							   List<DynamicObject> antiArchDynList, Map<Long, Set<String>> lockOrgNumbersMap,
							   Map<String,String> lockDimFieldMap) {
		// Archived keys are recorded even with no unarchived rows, together with the combine key
		// that isLocked compares them against.
		if (!CollectionUtil.isEmpty(archDynList)) {
			// Set in both branches, so a call with only archived rows still enables the archive
			// check in isLocked.
			archCombineKey = combineKey;
			archDynList.forEach(e -> archedLockKeys.add(e.getString("combinekey")));
		}

		if (!CollectionUtil.isEmpty(antiArchDynList)) {
			archCombineKey = combineKey;
			currentOrgNumber = orgNumber;
			currentCurrencyNumber = currencyNumber;
			// putAll merges into earlier data, and same keys are overwritten when parseLockScope
			// is called again.
			lock2OrgNumbers.putAll(lockOrgNumbersMap);
			lockDimInfoMap.putAll(lockDimFieldMap);

			Set<Long> lockPlanIds = antiArchDynList.stream().map(r -> (Long) r.getLong("scheme.id")).collect(Collectors.toSet());
			QFilter qFilter = new QFilter("id", "in", lockPlanIds);
			// The "stage asc" sort has no effect on the result, because the plans are stored by id
			// in a map.
			DynamicObject[] lockPlans = BusinessDataServiceHelper.load("bcm_datalockplanentity",
					"id,number,name,stage,dseq", qFilter.toArray(),"stage asc");
			for (DynamicObject lockPlan : lockPlans) {
				lockPlanMap.put(lockPlan.getLong("id"),
						new LockPlanInfo(lockPlan.getLong("id"),
								lockPlan.getString("number"),
								(OrmLocaleValue) lockPlan.getLocaleString("name"),
								lockPlan.getLong("stage.id"),
								lockPlan.getInt("dseq")));
			}

			Set<Long> stageIds = antiArchDynList.stream().map(r -> (Long) r.getLong("stage.id")).collect(Collectors.toSet());
			QFilter stageFilter = new QFilter("id","in",stageIds);
			DynamicObject[] stageList = BusinessDataServiceHelper.load("bcm_datalockscene",
					"id,stage,number,name,dseq",stageFilter.toArray());
			for (DynamicObject stage : stageList) {
				stageInfoMap.put(stage.getLong("id"),
						new StageInfo(stage.getLong("id"),
								stage.getString("number"),
								(OrmLocaleValue) stage.getLocaleString("name"),
								stage.getString("stage")));
			}

			// Each combine key gets the ids of all rows sharing it. On a repeated call, the list
			// for a key seen before is replaced, not extended.
			lockGroupMap.putAll(antiArchDynList.stream()
					.collect(Collectors.groupingBy(e -> e.getString("combinekey"),
							Collectors.mapping(e -> e.getLong("id"), Collectors.toList()))));

			for (DynamicObject lockScopeRecord : antiArchDynList) {
				Map<String,Set<String>> multiDimMembers = new HashMap<>(16);
				// Only dimensions with a non-null number and a non-empty field value get an entry.
				// The others are left out and so match any member.
				lockDimFieldMap.forEach((dimNumber,fieldName) -> {
					String memberScopeStr = lockScopeRecord.getString(fieldName);
					if (dimNumber != null && StringUtils.isNotEmpty(memberScopeStr)) {
						Set<String> members = SerializationUtils.fromJsonString(memberScopeStr,Set.class);
						multiDimMembers.put(dimNumber,members);
					}
				});
				allLockDimMembersMap.put(lockScopeRecord.getLong("id"),multiDimMembers);

				lockScopeInfoMap.put(lockScopeRecord.getLong("id"), new LockScopeInfo(lockScopeRecord.getLong("id"),
						lockScopeRecord.getString("combinekey"),
						lockScopeRecord.getLong("stage.id"), lockScopeRecord.getLong("scheme.id"),
						lockScopeRecord.getInt("dseq")));
			}
		}
	}

	/**
	 * 判断某个维度组合是否被锁定
	 *
	 * @param dimValues 维度组合数据，key值为维度编码，value值为成员编码
	 * @return Pair<Boolean, List < Pair < String, String>>> 第一个值为是否被锁定，第二个值为锁定的阶段信息和方案信息，若
	 * 维度组合对应多个锁定条件，则返回多个锁定条件的验证数据
	 */
	public Pair<Boolean, List<Pair<String, String>>> isLocked(Map<String, String> dimValues) {
		if (!isDataLock) {
			return Pair.onePair(false, Collections.emptyList());
		}

		// When the current combine key is archived, the result is locked with no stage or plan
		// detail.
		if (archedLockKeys.contains(archCombineKey)) {
			return Pair.onePair(true, Collections.emptyList());
		}

		List<Pair<String, String>> lcokStageSchemeList = new ArrayList<>(10);

		// 用于记录已命中的阶段与方案组合，避免重复的阶段方案信息记录到返回值中
		Set<String> hasRecordLockIds = new HashSet<>(16);

		String currencyNumber = dimValues.get("Currency");

		if (StringUtils.isEmpty(currencyNumber)) {
			currencyNumber = currentCurrencyNumber;
		}
		if (StringUtils.isEmpty(currencyNumber)) {
			return Pair.onePair(false, Collections.emptyList());
		}

		String orgNumber = dimValues.get("Entity");

		if (StringUtils.isEmpty(orgNumber)) {
			orgNumber = currentOrgNumber;
		}
		if (StringUtils.isEmpty(orgNumber)) {
			return Pair.onePair(false, Collections.emptyList());
		}

		// For example, combine key "K" and currency "CNY" give the group key "K_CNY".
		String lockGroupKey = archCombineKey + "_" + currencyNumber;
		List<Long> lockGropList = lockGroupMap.getOrDefault(lockGroupKey, Collections.emptyList());

		// "E01_X" is matched as "E01", the text before the first underscore.
		String finalOrgNumber = orgNumber.contains("_") ? orgNumber.split("_")[0] : orgNumber;

		lockGropList.forEach(lockId -> {

			boolean isOrgMatch = lock2OrgNumbers.getOrDefault(lockId, Collections.emptySet())
					.contains(finalOrgNumber);

			if (isOrgMatch) {
				Map<String, Set<String>> lockDimMembers = allLockDimMembersMap.getOrDefault(lockId, Collections.emptyMap());
				// Every dimension in lockDimInfoMap must pass. For example, with scope members
				// {Account: [A1, A2]}, Account=A1 passes and Account=A3 fails. With no configured
				// dimensions, allMatch is true.
				boolean isLock = lockDimInfoMap.entrySet().stream().allMatch(entry ->{
					String dimNumber = entry.getKey();
					String memberNumber = dimValues.get(dimNumber);
					Set<String> lockMemberScope = lockDimMembers.getOrDefault(dimNumber, Collections.emptySet());
					return lockMemberScope.isEmpty() || lockMemberScope.contains(memberNumber);
				});

				if (isLock) {
					LockScopeInfo lockScopeInfo = lockScopeInfoMap.get(lockId);
					if (lockScopeInfo != null) {

						// Several matching scopes with the same stage and plan add only one pair.
						String uniqueKey = lockScopeInfo.getStageId() + "_" + lockScopeInfo.getLockPlanId();

						// Scopes without a stage id are skipped, so they cannot make the result
						// locked.
						if (lockScopeInfo.getStageId() != null && hasRecordLockIds.add(uniqueKey)) {
							LockPlanInfo lockPlanInfo = lockPlanMap.get(lockScopeInfo.getLockPlanId());
							StageInfo stageInfo = stageInfoMap.get(lockScopeInfo.getStageId());
							if (lockPlanInfo != null && stageInfo != null) {
								lcokStageSchemeList.add(Pair.onePair(stageInfo.getName().getLocaleValue(), lockPlanInfo.getName().getLocaleValue()));
							}
						}
					}
				}

			}
		});

		// The result is locked only if a pair was recorded. A matching scope whose plan or stage
		// was not loaded therefore reports unlocked.
		return Pair.onePair(!lcokStageSchemeList.isEmpty(), lcokStageSchemeList);
	}

	/**
	 * 判断某个维度组合是否被锁定；若指定了阶段ID，则按阶段判断
	 *
	 * @param dimValues 维度组合数据，key值为维度编码，value值为成员编码
	 * @param stageIds  阶段ID集合，不为空时返回其中已解析的阶段信息
	 * @return Pair<Boolean, List < Pair < String, String>>> 第一个值为是否被锁定，第二个值为锁定的阶段信息
	 */
	public Pair<Boolean, List<Pair<String, String>>> isLockedForExtendDim(Map<String, String> dimValues, Set<Long> stageIds) {

		// With no stage ids, the call falls back to isLocked, or reports unlocked when dimValues
		// is null or empty.
		if (stageIds == null || stageIds.isEmpty()) {
			if (dimValues != null && !dimValues.isEmpty()) {
				return isLocked(dimValues);
			} else {
				return Pair.onePair(false,Collections.emptyList());
			}
		}

		List<Pair<String, String>> lcokStageSchemeList = new ArrayList<>(10);

		// When stage ids are given, dimValues, isDataLock and the archive keys are not consulted.
		// Each loaded stage in the set is reported with its name in both positions of the pair.
		stageInfoMap.forEach((stageId, stageInfo) -> {
			if (stageIds.contains(stageId)) {
				lcokStageSchemeList.add(Pair.onePair(stageInfo.getName().getLocaleValue(), stageInfo.getName().getLocaleValue()));
			}
		});

		return Pair.onePair(!lcokStageSchemeList.isEmpty(), lcokStageSchemeList);
	}

}
