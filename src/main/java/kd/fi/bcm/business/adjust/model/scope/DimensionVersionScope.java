/*
 * Holds, for one model and one dimension, an ordered list of IDimensionMember selections, and
 * resolves them into a set of member ids or member numbers. Resolution groups the selections by
 * apply type. It takes the union of what APPLICABLE selections resolve to, then removes whatever
 * NOT_APPLICABLE selections resolve to, so exclusions win. Results are memoized in BcmThreadCache
 * under a per-instance key that is generated lazily and reset to 0 whenever the list changes;
 * setMemberCache(false) bypasses the cache. The scope can be serialized to a string and restored.
 */
package kd.fi.bcm.business.adjust.model.scope;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * @Description 维度选择范围
 */
public class DimensionVersionScope implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Used in place of a null filter, so the member implementations always receive a non-null
     * FilterCondition.
     */
    private static final FilterCondition EMPTY_FILTER_CONDITION = new FilterCondition();

    // 缓存解析结果使用的唯一id，成员变化时重置
    private long cachePkId;

    // 模型id
    private final long modelId;

    // 纬度
    private final Dimension dimension;

    // 选择成员集合
    private final List<IDimensionMember> memberList = new ArrayList(16);

    // 是否缓存本次解析结果
    private boolean isMemberCache = true;

    public DimensionVersionScope(long modelId, long dimensionId) {
        this.modelId = modelId;
        // The dimension is looked up once, at construction, from the thread-cached scheme context
        // for the model.
        this.dimension = SchemeContext.getInstanceThreadCahce(modelId).getDimensionById(dimensionId);
    }

    public void addSelectMemberRange(DynamicObject selectedMember, ExceptEnum applyType) {
        if (selectedMember == null) {
            return;
        }
        // Reads the member id from "mid1" and the range from "filltypevalue1"; a null selection is
        // ignored.
        addSelectMemberRange(selectedMember.getLong("mid1"), selectedMember.getInt("filltypevalue1"), applyType);
    }

    public void addSelectMemberRange(long memberId, int scope, ExceptEnum applyType) {

        //尝试添加纬度成员，否则尝试添加维度属性值
        IDNumberTreeNode treeNode;
        // The id is first looked for among the dimension's own members and added with its scope.
        // Otherwise it is looked for among defined property values and added with the default
        // property range, dropping the scope argument. An id found in neither is silently ignored.
        if ((treeNode = MemberReader.getAllNodeFromCache(this.getDimension().getEntity(), this.getModelId()).get(memberId)) != null) {
            this.addDimMemRange(treeNode.getId(), scope, applyType);
        } else if ((treeNode = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", this.getModelId()).get(memberId)) != null) {
            this.addDimPropertyRange(treeNode.getId(), applyType);
        }

    }

    /**
     * 此方法不校验memberId的合法性
     *
     * @param memberId
     * @param scope
     * @param applyType
     */
    public void addDimMemRange(long memberId, int scope, ExceptEnum applyType) {
        addDimeMemRange(new DimensionMember(memberId, scope, applyType));
    }

    /**
     * 此方法不校验propId的合法性
     *
     * @param propId 且不允许含有scope
     * @param applyType
     */
    public void addDimPropertyRange(long propId, ExceptEnum applyType) {
        addDimeMemRange(new PropMember(propId, applyType));
    }

    /**
     * 此方法不校验propId的合法性
     *
     * @param propId
     * @param scope
     * @param applyType
     */
    public void addDimPropertyRange(long propId, int scope, ExceptEnum applyType) {
        addDimeMemRange(new PropMember(propId, scope, applyType));
    }

    /**
     * 此方法不校验commonfield的合法性
     *
     * @param commonfield “字段key,映射字段value”
     */
    public void addDimPreAttribute(String commonfield) {
        addDimeMemRange(new PrefPropertyMember(commonfield));
    }

    public void addDimeMemRange(IDimensionMember dimMember) {
        this.memberList.add(dimMember);
        // Resetting to 0 makes the next getCachePkId generate a new key, so results cached before
        // the change are not reused.
        this.cachePkId = 0;
    }

    public void setMemberCache(boolean isMemberCache) {
        // When false, every contains and get call resolves the selections again.
        this.isMemberCache = isMemberCache;
    }

    /**
     * 是否包含维度成员
     *
     * @param filterCondition
     * @param memNum
     * @return
     */
    public boolean containsNum(FilterCondition filterCondition, String memNum) {

        if (!isMemberCache) {
            return getResolveScopeMemNumSet(filterCondition).contains(memNum);
        }
        // Cached per combination of scope key, operation name, filter and member number; on a miss
        // it tests the number set, which is itself cached.
        return BcmThreadCache.get(this.getCachePkId(), "containsNum", filterCondition, memNum, () -> getResolveScopeMemNumSet(filterCondition).contains(memNum));

    }

    /**
     * 是否包含维度成员
     *
     * @param filterCondition
     * @param memId
     * @return
     */
    public boolean containsId(FilterCondition filterCondition, long memId) {

        if (!isMemberCache) {
            return getResolveScopeMemIdSet(filterCondition).contains(memId);
        }
        // Same scheme as containsNum, built on the resolved id set.
        return BcmThreadCache.get(this.getCachePkId(), "containsId", filterCondition, memId, () -> getResolveScopeMemIdSet(filterCondition).contains(memId));
    }

    /**
     * 获取结果集
     *
     * @return
     */
    public Set<String> getResolveScopeMemNumSet(FilterCondition filterCondition) {

        if (!isMemberCache) {
            return resolveScopeMemNumSet(filterCondition);
        }
        return BcmThreadCache.get(this.getCachePkId(), "getResolveScopeMemNumSet", filterCondition, () -> resolveScopeMemNumSet(filterCondition));
    }

    /**
     * 获取结果集
     *
     * @return
     */
    public Set<Long> getResolveScopeMemIdSet(FilterCondition filterCondition) {

        if (!isMemberCache) {
            return resolveScopeMemIdSet(filterCondition);
        }
        return BcmThreadCache.get(this.getCachePkId(), "getResolveScopeMemIdSet", filterCondition, () -> resolveScopeMemIdSet(filterCondition));
    }

    private Set<String> resolveScopeMemNumSet(FilterCondition filterCondition) {
        // A null filter falls back to the shared empty condition.
        FilterCondition filterConditionClone = filterCondition == null ? EMPTY_FILTER_CONDITION : filterCondition;
        Set<String> applyIds;
        Map<ExceptEnum, Set<IDimensionMember>> resolveScopeMemMap = getResolveScopeMemMap();
        Set<IDimensionMember> applyMemberScops = resolveScopeMemMap.get(ExceptEnum.APPLICABLE);
        // With no applicable selections the result is an immutable empty set, even if exclusions
        // exist.
        if (CollectionUtil.isEmpty(applyMemberScops)) {
            return Collections.emptySet();
        }

        applyIds = new HashSet<>(16);
        // Collects by number, so members reached by overlapping selections count once. Example:
        // applicable selections resolving {A, B} and {B, C}, with an exclusion resolving {B}, give
        // {A, C}.
        applyMemberScops.forEach(e -> e.resolveItems(this, filterConditionClone).forEach((key, item) -> applyIds.add(item.getNumber())));

        // 如果适用范围为空则直接返回空的结果集
        if (applyIds.isEmpty()) {
            // Skips resolving the exclusions when nothing is applicable.
            return applyIds;
        }

        // 处理禁用范围
        resolveScopeMemMap.getOrDefault(ExceptEnum.NOT_APPLICABLE, Collections.emptySet()).forEach(e -> e.resolveItems(this, filterConditionClone).forEach((key, item) -> applyIds.remove(item.getNumber())));

        return applyIds;
    }

    private Set<Long> resolveScopeMemIdSet(FilterCondition filterCondition) {
        FilterCondition filterConditionClone = filterCondition == null ? EMPTY_FILTER_CONDITION : filterCondition;
        Set<Long> applyIds;
        Map<ExceptEnum, Set<IDimensionMember>> resolveScopeMemMap = getResolveScopeMemMap();
        Set<IDimensionMember> applyMemberScops = resolveScopeMemMap.get(ExceptEnum.APPLICABLE);
        if (CollectionUtil.isEmpty(applyMemberScops)) {
            return Collections.emptySet();
        }

        applyIds = new HashSet<>(16);
        // Same algorithm as the number variant, using the resolved map keys, which are member ids.
        applyMemberScops.forEach(e -> applyIds.addAll(e.resolveItems(this, filterConditionClone).keySet()));

        // 如果适用范围为空则直接返回空的结果集
        if (applyIds.isEmpty()) {
            return applyIds;
        }

        // 处理禁用范围
        resolveScopeMemMap.getOrDefault(ExceptEnum.NOT_APPLICABLE, Collections.emptySet()).forEach(e -> applyIds.removeAll(e.resolveItems(this, filterConditionClone).keySet()));

        return applyIds;
    }

    // 按适用类型分组范围成员
    private Map<ExceptEnum, Set<IDimensionMember>> getResolveScopeMemMap() {
        // The shown implementations do not override equals, so identical-looking selections stay
        // as separate set entries.
        Map<ExceptEnum, Set<IDimensionMember>> resultMap = new HashMap<>(this.getMemberList().size());
        for (IDimensionMember dimensionMember : this.getMemberList()) {
            resultMap
                    .computeIfAbsent(dimensionMember.getApplyType(), key -> Sets.newHashSet())
                    .add(dimensionMember);
        }
        return resultMap;
    }

    // 获取范围成员的选择信息
    public List<Map<String, String>> getSelectRangeList() {
        // Gives one map per selection, in list order.
        return this.getMemberList().stream().map(p -> p.getSelectRange(this)).collect(Collectors.toList());
    }

    public String toPlantString(boolean isShowApplyType) {
        StringJoiner sb = new StringJoiner(";");
        // Joins each selection's text with ";" in list order; an empty list gives an empty string.
        this.getMemberList().forEach(dimensionMember -> sb.add(dimensionMember.toPlantString(this, isShowApplyType)));
        return sb.toString();
    }
    
    public String toNumberString(boolean isShowApplyType) {
        StringJoiner sb = new StringJoiner(";");
        this.getMemberList().forEach(dimensionMember -> sb.add(dimensionMember.toNumberString(this, isShowApplyType)));
        return sb.toString();
    }


    /**
     * 获取不可修改的成员列表
     *
     * @return
     */
    public List<IDimensionMember> getUnmodifiableMemberList() {
        // Read-only view over the live list, so later additions and clear() show through it.
        return Collections.unmodifiableList(this.memberList);
    }

    // 获取可能被修改的成员列表
    private List<IDimensionMember> getMemberList() {
        return this.memberList;
    }


    public void clear() {
        this.getMemberList().clear();
        // Clearing also resets the cache key, as adding does.
        this.cachePkId = 0;
    }

    public long getModelId() {
        return this.modelId;
    }

    public Dimension getDimension() {
        return this.dimension;
    }

    public String toByteSerialized() {
        return ObjectSerialUtil.toByteSerialized(this);
    }

    public static DimensionVersionScope deSerializedBytes(String json) {
        if (json == null || json.isEmpty()) {
            // A null or empty string gives null rather than an empty scope.
            return null;
        }
        return (DimensionVersionScope) ObjectSerialUtil.deSerializedBytes(json);
    }

    public long getCachePkId() {
        // 0 means no key yet; a new global id is generated on first use after each reset.
        if (this.cachePkId == 0) {
            this.cachePkId = GlobalIdUtil.genGlobalLongId();
        }
        return this.cachePkId;
    }

    public boolean isEmpty(FilterCondition filterCondition) {
        // Resolves through the cached or uncached id path according to isMemberCache.
        return getResolveScopeMemIdSet(filterCondition).isEmpty();
    }
}
