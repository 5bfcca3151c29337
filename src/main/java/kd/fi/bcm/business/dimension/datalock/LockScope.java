/*
 * Answers whether a year, period, currency and entity cell is locked for a set of lock keys, using
 * indexes that initData must build first. Archived rows go into archLocks under a year_period key
 * and lock the whole period for any currency or entity. Unarchived lock scope rows go into
 * lockMemberMap, nested as year_period_currency, then entity number, then lock key, then a list of
 * (stage name, scheme name) pairs. isLock checks the on/off flag, then the archive set, then walks
 * the nested map. initData only adds entries, so repeated calls accumulate.
 */
package kd.fi.bcm.business.dimension.datalock;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.CollectionUtil;

public class LockScope implements Serializable {

	private static final long serialVersionUID = 7436879202567011423L;

	/**
	 * Joins the parts of data keys, and also marks where isLock cuts a suffix off entity numbers.
	 */
	private static final String KEY_SEPARATOR = "_";

	/**
	 * Defaults to true, so lookups run unless setDataLock(false) is called.
	 */
	private boolean isDataLock = true;

	private Set<String> archLocks = new HashSet<>(16);

	/**
	 * The innermost key is either a lock dimension member or a stage number, depending on the
	 * isLockDim flag passed to initData.
	 */
	private final Map<String, Map<String, Map<String, List<Pair<String, String>>>>> lockMemberMap = new HashMap<>();

	public Pair<Boolean, List<Pair<String, String>>> isLock(String yearNum, String periodNum, String currencyNum,
															String entity, String lockDimNum) {
		// Wraps the single lock key in a Guava HashSet and delegates to the set overload.
		return isLock(yearNum,periodNum,currencyNum,entity,Sets.newHashSet(lockDimNum));
	}

	public Pair<Boolean, List<Pair<String, String>>> isLock(String yearNum, String periodNum, String currencyNum,
															String entity, Set<String> lockDimNum) {
		if (!isDataLock()) {
			return Pair.onePair(false, Collections.emptyList());
		}

		// Archived entries are keyed without currency, so year "Y1" and period "P3" give "Y1_P3".
		// A hit reports locked with an empty stage/scheme list.
		if (archLocks.contains(getDataKey(yearNum, periodNum, null))) {
			return Pair.onePair(true, Collections.emptyList());
		}

		// With currency "CNY" the key becomes "Y1_P3_CNY".
		Map<String, Map<String, List<Pair<String, String>>>> entityMap =
				lockMemberMap.get(getDataKey(yearNum, periodNum, currencyNum));

		if (entityMap == null || entityMap.isEmpty()) {
			return Pair.onePair(false, Collections.emptyList());
		}

		// Only the text before the first underscore is used, so "E01_X" is looked up as "E01".
		String entityNum = entity.contains(KEY_SEPARATOR) ? entity.split(KEY_SEPARATOR)[0] : entity;

		Map<String, List<Pair<String, String>>> lockDimMap = entityMap.get(entityNum);

		if(lockDimMap == null || lockDimMap.isEmpty()){
			return Pair.onePair(false, Collections.emptyList());
		}
		// Returns the list for the first key in the set's iteration order that has a non-empty
		// list. If several keys match, which list is returned depends on that order.
		for (String lock : lockDimNum) {
			List<Pair<String, String>> stageSchemeList = lockDimMap.get(lock);
			if (stageSchemeList == null || CollectionUtil.isEmpty(stageSchemeList)) {
				continue;
			}
			return Pair.onePair(true, stageSchemeList);
		}
		return Pair.onePair(false, Collections.emptyList());
	}

	/**
	 * A null currency leaves out the third part, giving the archive key form.
	 */
	private String getDataKey(String yearNum, String periodNum, String currencyNum) {
		String dataKey = yearNum + KEY_SEPARATOR + periodNum;
		if (currencyNum != null) {
			dataKey += KEY_SEPARATOR + currencyNum;
		}
		return dataKey;
	}

	public void initData(List<DynamicObject> archDynList, List<DynamicObject> antiArchDynList,
						 DynamicObjectCollection orgDoc, boolean isLockDim) {

		if (!CollectionUtil.isEmpty(archDynList)) {
			archDynList.forEach(e -> archLocks.add(getDataKey(e.getString("year"), e.getString("period"), null)));
		}

		// Maps each lock scope id to the org numbers that orgDoc rows assign to it.
		Map<Long, Set<String>> scopeOrgMap = new HashMap<>(16);

		if (orgDoc != null && !orgDoc.isEmpty()) {
			for (DynamicObject item : orgDoc) {
				scopeOrgMap.computeIfAbsent(item.getLong("lockscope.id"),
						v -> new HashSet<>(16)).add(item.getString("org"));
			}
		}

		if (!CollectionUtil.isEmpty(antiArchDynList)) {
			for (DynamicObject dyn : antiArchDynList) {

				// The year_period_currency entry is created even when the scope has no orgs. It is
				// then left empty, and isLock treats an empty map as unlocked.
				Map<String, Map<String, List<Pair<String, String>>>> ypcMap =
						lockMemberMap.computeIfAbsent(getDataKey(dyn.getString("year"),
								dyn.getString("period"), dyn.getString("currency")), v -> new HashMap<>(16));

				// The "lockdim" column holds a JSON array that is parsed into a raw Set of member
				// numbers.
				Set<String> lockDimMembers = SerializationUtils.fromJsonString(dyn.getString("lockdim"),Set.class);

				// A scope with no org rows gets an empty set and adds no entity entries.
				Set<String> entityNums = scopeOrgMap.getOrDefault(dyn.getLong("id"),new HashSet<>(1));

				String stageNumber = dyn.getString("stage.number");
				String stageName = dyn.getString("stage.name");
				String schemeName = dyn.getString("scheme.name");

				for (String entityNum : entityNums) {
					Map<String, List<Pair<String, String>>> entityMap = ypcMap.computeIfAbsent(entityNum,
							v -> new HashMap<>(16));
					// With isLockDim, each lock dimension member becomes a key; otherwise the
					// stage number is the only key.
					if (isLockDim) {
						for (String lockDimMember : lockDimMembers) {
							List<Pair<String, String>> stageSchemeList = entityMap.computeIfAbsent(lockDimMember,
									v -> new ArrayList<>(16));
							// Pairs are appended without de-duplication, so two scopes with the
							// same stage and scheme produce two equal pairs.
							stageSchemeList.add(Pair.onePair(stageName, schemeName));
						}
					} else {
						List<Pair<String, String>> stageSchemeList = entityMap.computeIfAbsent(stageNumber,
								v -> new ArrayList<>(16));
						stageSchemeList.add(Pair.onePair(stageName, schemeName));
					}

				}
			}
		}
	}


	public boolean isDataLock() {
		return isDataLock;
	}

	public void setDataLock(boolean dataLock) {
		isDataLock = dataLock;
	}

}
