/*
 * Holds the float scope of each dimension for an adjustment cell and decides whether a float key
 * falls within it. The constructor turns the entry's dimscope rows into DimensionScope objects.
 * isHit resolves member sets once through initFloatCache, using versionParam and validDim. Those
 * two must therefore be set before the first isHit, since later changes are not seen. Accepted
 * combinations are gathered with addValidFloatDimKey and replayed through forEachFloatPackKey. The
 * whole package can be turned into a string and restored.
 */
package kd.fi.bcm.business.adjust.formula.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.util.DimensionFloatScopeUtil;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.enums.adjust.AdjustFunctionTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 维度单元格维度浮动方案
 */
public class DimFloatScopePackage implements IFloatScopePackage<DimFloatPackKey>, Serializable {

    private static final long serialVersionUID = -7133002746090817808L;

    /**
     * 浮动维度编码组成的key，不包含方案组合
     */
    private String floatDimKey;
    private VersionParam versionParam;
    /**
     * 可用维度，key:维度number
     */
    private Map<String, Set<String>> validDim;
    /**
     * 浮动方案聚合数据
     */
    private final Map<Dimension, DimensionScope> floatScope = new LinkedHashMap<>(16);
    /**
     * Built on the first isHit; holds the resolved member numbers for each dimension that survived
     * validDim filtering.
     */
    private Map<Dimension, Set<String>> floatScopeCache;
    /**
     * Keyed by getKey, so two combinations with the same member numbers replace each other.
     */
    private Map<String, DimFloatPackKey> validFloatDimKeys;

    public DimFloatScopePackage() {
        super();
    }

    public DimFloatScopePackage(Long modelId, DynamicObject entry, Set<Long> floatDimIdScope) {
        super();
        SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(modelId);
        // A null floatDimIdScope keeps every row. Dimensions in the unsupported set for FUNC_INV
        // are skipped. Several rows of one dimension merge into a single DimensionScope.
        entry.getDynamicObjectCollection("dimscope")
                .stream()
                .filter(dimScope -> floatDimIdScope == null || floatDimIdScope.contains(dimScope.getLong("dimension.id")))
                .forEach(dimScope -> {
                    Dimension dimension = schemeContext.getDimensionById(dimScope.getLong("dimension.id"));
                    if (!DimensionFloatScopeUtil.getNoSupportDimensionSet(AdjustFunctionTypeEnum.FUNC_INV).contains(dimension.getNumber())) {
                        floatScope.computeIfAbsent(dimension, dim -> new DimensionScope(modelId + "", dimension))
                                .addDimeMemRange(dimScope.getLong("dimensionmember"), dimScope.getInt("scope"));
                    }
                });
    }

    @Override
    public void forEachFloatPackKey(Consumer<DimFloatPackKey> action) {
        // Nothing is passed to the action until a key has been added.
        if (validFloatDimKeys == null) {
            return;
        }
        validFloatDimKeys.values().forEach(action);
    }

    public void addValidFloatDimKey(DimFloatPackKey floatDimKey) {
        if (validFloatDimKeys == null) {
            validFloatDimKeys = new HashMap<>(16);
        }
        validFloatDimKeys.put(floatDimKey.getKey(), floatDimKey);
    }

    public boolean isHit(DimFloatPackKey floatDimKey) {
        initFloatCache();
        // A hit needs a non-empty scope and needs every float dimension to have survived
        // filtering, so a dimension left out by validDim makes all keys miss. Each member of the
        // key must also lie in its dimension's set. For example, scope Entity {E1,E2} hits key
        // Entity→E1 and misses Entity→E3.
        return !floatScope.isEmpty() && floatScope.size() == floatScopeCache.size() && floatDimKey.entrySet().stream()
                .allMatch(entry -> floatScopeCache.containsKey(entry.getKey()) && floatScopeCache.get(entry.getKey()).contains(entry.getValue()));
    }

    /**
     * 按版本参数解析并缓存各维度的浮动范围。
     */
    private void initFloatCache() {
        if (floatScopeCache == null) {
            floatScopeCache = new LinkedHashMap<>(16);
            Set<String> childScope = null;
            for (Map.Entry<Dimension, DimensionScope> entry : floatScope.entrySet()) {
                childScope = null;
                entry.getValue().clear();

                // A null validDim means no restriction. A dimension missing from validDim keeps
                // childScope null and is left out of the cache.
                if (validDim == null) {
                    childScope = entry.getValue().getResolveScopes(versionParam);
                } else if (validDim.containsKey(entry.getKey().getNumber())) {
                    childScope = entry.getValue().getResolveScopes(versionParam);
                    childScope.retainAll(validDim.get(entry.getKey().getNumber()));
                }
                if (childScope != null) {
                    // The retained set is copied, so the cache holds its own set.
                    floatScopeCache.put(entry.getKey(), new HashSet<>(childScope));
                }
            }
        }
    }

    public void setValidDim(Map<String, Set<String>> validDim) {
        this.validDim = validDim;
    }

    public void addDimensionScope(Dimension dim, DimensionScope scope) {
        // A null scope removes the dimension. floatScopeCache and floatDimKey are not reset, so
        // changes after they are built go unseen.
        if (scope == null) {
            floatScope.remove(dim);
        } else {
            floatScope.put(dim, scope);
        }
    }

    public boolean containDimension(Dimension dim) {
        return floatScope.containsKey(dim);
    }

    public void setVersionParam(VersionParam versionParam) {
        this.versionParam = versionParam;
    }

    public VersionParam getVersionParam() {
        return versionParam;
    }

    public Map<Dimension, DimensionScope> getFloatScope() {
        return floatScope;
    }

    public DimensionScope getFloatScopeByDimNum(Dimension dimension) {
        return getFloatScope().get(dimension);
    }

    /**
     * Any Throwable yields null. The cast is unchecked, so a wrong type fails only where the
     * caller assigns the result.
     */
    public static <T> T deSerializedBytes(String serial) {
        try {
            return (T) ObjectSerialUtil.deSerializedBytes(serial);
        } catch (Throwable t) {
            return null;
        }
    }

    public String toByteSerialized() {
        // Each scope's cache is cleared first; the whole package, including any built caches and
        // keys, is then serialized.
        floatScope.values().forEach(DimensionScope::clearCache);
        return ObjectSerialUtil.toByteSerialized(this);
    }

    public boolean isEmpty() {
        return floatScope.isEmpty();
    }

    @Override
    public String toString() {
        StringJoiner sb = new StringJoiner(",");
        // Gives one dimension@member item per member, e.g. "Entity@E1,Entity@E2", taking each
        // dimension number from the member itself.
        floatScope.forEach((dim, scope) -> scope.getDimensionMembers().forEach(member -> sb.add(String.format("%s@%s", member.getDimension().getNumber(), member.getNumber()))));
        return sb.toString();
    }

    public String getFloatDimKey() {
        if (floatDimKey == null) {
            StringJoiner sb = new StringJoiner("|");
            // Copying into a HashSet makes the order follow hashing rather than insertion; the key
            // is computed once and cached.
            new HashSet<>(floatScope.keySet()).forEach(dim -> sb.add(dim.getNumber()));
            floatDimKey = sb.toString();
        }
        return floatDimKey;
    }
}
