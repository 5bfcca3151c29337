/*
 * Caches one MembPermCacheItem per dimension number for a single model and builds it on first
 * request with the current request user's permissions. The lookup methods delegate to that item.
 * getMembPermInfo turns the item's configured ranges into either the set of member ids the user
 * may see or the set they may not, depending on the dimension default.
 */
package kd.fi.bcm.business.permission.cache;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * <strong style="color:red;">
 * 维度成员的配置权限，按模型缓存.
 * </strong>
 * Used to store the member permission configuration
 * information of a model
 *
 */
public class MembPermCacheManager implements Serializable {
	
	public static final String DIM_NUMBER_PREFIX = "dimnum_";
	private static final long serialVersionUID = 1L;
	/**
	 * Keyed by dimension number. Each value holds that dimension's items and its per-member
	 * results.
	 */
	private Map<String, MembPermCacheItem> cache;
	
	private Object modelId;

	public MembPermCacheManager(Object modelId) { 
		this.modelId = modelId;
		cache = new ConcurrentHashMap<>();
	}
	
	public PermEnum getMembPermControlType(String dimNum, String mNum){
		if(!cache.containsKey(dimNum)){
			initMembPermCache(dimNum);
		}
		// After the check above, the entry exists, so get does not return null here.
		return cache.get(dimNum).getMembPermControlType(modelId, dimNum, mNum);
	}
	public PermEnum getMemPermControlTypeAllowNull(String dimNum, String mNum) {
		if (!cache.containsKey(dimNum)) {
			initMembPermCache(dimNum);
		}
		return cache.get(dimNum).getMemPermControlTypeAllowNull(modelId, dimNum, mNum);
	}

	/**
	 * The dimension is loaded on first request if not already cached.
	 * mNum is not used.
	 */
	public PermEnum getMemDefaultPermType(String dimNum, String mNum) {
		if (!cache.containsKey(dimNum)) {
			initMembPermCache(dimNum);
		}
		return cache.get(dimNum).getDimDefaultPermType();
	}

	private void initMembPermCache(String dimNum) {
		// Uses the user from RequestContext, so the cached permissions belong to whoever first
		// asked for this dimension.
		MembPermCacheItem ref = new MembPermCacheItem(modelId, getDimId(dimNum));
		cache.put(dimNum, ref);
	}

	private Object getDimId(String dimNum) {
		return MemberReader.getDimensionIdByNum(Long.parseLong(modelId.toString()), dimNum);
	}
	
	public Map<String, MembPermCacheItem> getCache(){
		return cache;
	}
	public Object getModelId() {
		return modelId;
	}
	
	public Pair<Integer, Set<Long>> getMembPermInfo(String dimMem){
		// Always rebuilds the item and replaces any cached one, which drops its memoized
		// per-member results.
		initMembPermCache(dimMem);
		PermEnum dimDefaultPermType = cache.get(dimMem).getDimDefaultPermType();
		Set<Long> hasPermIds = Sets.newHashSetWithExpectedSize(16);
		Set<Long> noPermIds = Sets.newHashSetWithExpectedSize(16);
		List<MembPermItem> membHasPermItems = cache.get(dimMem).getPerms().searchPermItemByPermType(PermEnum.READONLY);
		membHasPermItems.addAll(cache.get(dimMem).getPerms().searchPermItemByPermType(PermEnum.READWRITE));
		List<MembPermItem> membNoPermItems = cache.get(dimMem).getPerms().searchPermItemByPermType(PermEnum.NOPERM);
		// Readable ids are gathered only when the default is NOPERM, because in the other case
		// only the NOPERM ranges matter.
		if(PermEnum.NOPERM == dimDefaultPermType) {
			collectRangeMemb(hasPermIds, membHasPermItems);
		}
		collectRangeMemb(noPermIds, membNoPermItems);
		if(PermEnum.NOPERM == dimDefaultPermType) {
			// For example, with default NOPERM, readable ranges covering {1,2,3} and NOPERM ranges
			// covering {2}, the result is (0, {1,3}). Any other default returns (1, NOPERM ids).
			hasPermIds.removeAll(noPermIds);
			return Pair.onePair(0, hasPermIds);
		}
		return Pair.onePair(1, noPermIds);
	}

	private void collectRangeMemb(Set<Long> contain, List<MembPermItem> MembPermItemList) {
		// Each item's range is expanded to concrete members, and their ids are added after parsing
		// through toString.
		MembPermItemList.forEach(e -> e.matchItems(item -> contain.add(Long.valueOf(item.id.toString()))));
	}

	
}
