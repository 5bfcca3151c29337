/*
 * Builds the mapping lookup maps of a DI scheme in two passes. The first pass reads the scheme's
 * dimension mappings (bcm_isdimmap) in sequence order. It records each mapping by id and the
 * lower-cased key of every source dimension id, and gathers all source and target dimensions, the
 * defaults of target-default mappings, and the targets of the other non-simple types. The second
 * pass reads the member mapping rows (bcm_isgroupmap), turns each into a DIMappedRow and files it
 * by its dimension mapping's type. Every call builds fresh maps.
 */
package kd.fi.bcm.business.integration.di.ctx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;

/**
 * Reads the mappings of a DI scheme into the maps that DIIntegrateContext hands out:
 * <ul>
 * <li>allMapping: the member mapping rows of each single mapping by target dimension, and the
 * combined ("CombMapping") and special combined ("SpecialCombMapping") rows;</li>
 * <li>mappingIndex and dimIndex: per target dimension, the single-mapping rows indexed by scope
 * and source dimension id, and the source field of each source dimension id;</li>
 * <li>defMapping: the default members of target-default mappings by target dimension;</li>
 * <li>allSrcDim, allTarDim, tarDimFromComb and singleDimMapExtend (target dimension to the source
 * field of its single mapping).</li>
 * </ul>
 * Source fields are the lower-cased numbers of the source dimensions, as the import rows hold them.
 */
public class DIMappedBuilder {

    /**
     * All eight maps come back in one Map<String, Object>; callers take each entry by its name and
     * cast it to its type.
     */
    public Map<String, Object> getAllMapping(Pair<Long, String> model, Pair<Long, String> scheme) {
        Map<String, List<DIMappedRow>> allMapping = new HashMap<>(16);
        Map<String, Map<Integer, Object>> mappingIndex = new HashMap<>(16);
        Map<String, Map<Long, String>> dimIndex = new HashMap<>(16);
        Map<String, List<String>> defMapping = new HashMap<>(16);
        Set<String> allSrcDim = new LinkedHashSet<>(16);
        Set<String> allTarDim = new LinkedHashSet<>(16);
        Set<String> tarDimFromComb = new HashSet<>(16);
        Map<String, String> singleDimMapExtend = new HashMap<>(16);

        // Sorted by sequence, so the insertion-ordered allSrcDim and allTarDim keep the mappings'
        // sequence order.
        DynamicObject[] dimMaps = BusinessDataServiceHelper.load("bcm_isdimmap",
                "id,sequence,mappedtype,isdimmapsrcentry,isdimmapsrcentry.srcdimension,isdimmaptargentry,"
                        + "isdimmaptargentry.tagdimension,isdimmaptargentry.isdimmaptargdefval,"
                        + "isdimmaptargentry.isdimmaptargdefval.targetmemnum",
                new QFilter[] { new QFilter("scheme", "=", scheme.p1) }, "sequence");
        Map<Long, DynamicObject> dimMapById = new LinkedHashMap<>(16);
        // Source dimension id to lower-cased number; filled in the first pass because the second
        // pass resolves member-row source dimensions through it.
        Map<Long, String> srcKeyById = new HashMap<>(16);
        for (DynamicObject dimMap : dimMaps) {
            dimMapById.put(dimMap.getLong("id"), dimMap);
            String type = dimMap.getString("mappedtype");
            for (DynamicObject src : dimMap.getDynamicObjectCollection("isdimmapsrcentry")) {
                DynamicObject dim = src.getDynamicObject("srcdimension");
                if (dim != null) {
                    // Lower-cased with Locale.ENGLISH so the key does not depend on the default
                    // locale.
                    String key = dim.getString("number").toLowerCase(Locale.ENGLISH);
                    srcKeyById.put(dim.getLong("id"), key);
                    allSrcDim.add(key);
                }
            }
            for (DynamicObject tar : dimMap.getDynamicObjectCollection("isdimmaptargentry")) {
                DynamicObject dim = tar.getDynamicObject("tagdimension");
                if (dim == null) {
                    continue;
                }
                String number = dim.getString("number");
                allTarDim.add(number);
                if (DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(type)) {
                    // A target dimension named by several target-default mappings collects all
                    // their default members in one list.
                    List<String> defs = defMapping.computeIfAbsent(number, k -> new ArrayList<>(2));
                    tar.getDynamicObjectCollection("isdimmaptargdefval").forEach(d -> defs.add(d.getString("targetmemnum")));
                } else if (!DimMappTypeEnum.SIMPLE.getCode().equals(type)) {
                    // Every type other than simple and target-default, combined and special
                    // included, marks its target dimensions here.
                    tarDimFromComb.add(number);
                }
            }
        }

        // Ordered by id, so each list in allMapping holds its rows in id order.
        DynamicObject[] groupMaps = BusinessDataServiceHelper.load("bcm_isgroupmap",
                "id,dimmapid,isgroupsrcmapentry,isgroupsrcmapentry.srcdimension,isgroupsrcmapentry.srcmembnumber,"
                        + "isgroupsrcmapentry.scope,isgroupsrcmapentry.seq,isgrouptargmapentry,"
                        + "isgrouptargmapentry.tardimension,isgrouptargmapentry.tarmembnumber",
                new QFilter[] { new QFilter("schemeid", "=", scheme.p1) }, "id");
        for (DynamicObject groupMap : groupMaps) {
            DynamicObject dimMap = dimMapById.get(groupMap.getLong("dimmapid"));
            // Rows whose dimension mapping was not loaded for this scheme are skipped.
            if (dimMap == null) {
                continue;
            }
            DIMappedRow row = new DIMappedRow(groupMap.getLong("id"));
            for (DynamicObject src : groupMap.getDynamicObjectCollection("isgroupsrcmapentry")) {
                // The source dimension is read as an id; ids not seen among the dimension
                // mappings' sources are left out of the row.
                String key = srcKeyById.get(src.getLong("srcdimension"));
                if (key != null) {
                    // Several entries on one source dimension join one condition whose scope is
                    // that of the first entry.
                    row.addSrc(key, src.getInt("scope"), src.getString("srcmembnumber"));
                }
            }
            for (DynamicObject tar : groupMap.getDynamicObjectCollection("isgrouptargmapentry")) {
                DynamicObject dim = tar.getDynamicObject("tardimension");
                if (dim != null) {
                    row.addTar(dim.getString("number"), tar.getString("tarmembnumber"));
                }
            }
            String type = dimMap.getString("mappedtype");
            if (DimMappTypeEnum.COMBO.getCode().equals(type)) {
                allMapping.computeIfAbsent("CombMapping", k -> new ArrayList<>()).add(row);
            } else if (DimMappTypeEnum.SPECIAL.getCode().equals(type)) {
                allMapping.computeIfAbsent("SpecialCombMapping", k -> new ArrayList<>()).add(row);
            } else if (DimMappTypeEnum.SIMPLE.getCode().equals(type)) {
                // A simple row is filed once per target entry, so the same row object can appear
                // under several target dimensions.
                for (DIMappedRowTar tar : row.getTarMappedRow()) {
                    allMapping.computeIfAbsent(tar.getKey(), k -> new ArrayList<>()).add(row);
                    // For each source dimension of the simple mapping, dimIndex and
                    // singleDimMapExtend learn its key and the row's condition on it goes into
                    // mappingIndex.
                    for (DynamicObject src : dimMap.getDynamicObjectCollection("isdimmapsrcentry")) {
                        DynamicObject dim = src.getDynamicObject("srcdimension");
                        if (dim == null) {
                            continue;
                        }
                        // Found in srcKeyById because the first pass recorded every source
                        // dimension of this same mapping.
                        String key = srcKeyById.get(dim.getLong("id"));
                        dimIndex.computeIfAbsent(tar.getKey(), k -> new HashMap<>(2)).put(dim.getLong("id"), key);
                        // Only the first source field seen for a target dimension is kept.
                        singleDimMapExtend.putIfAbsent(tar.getKey(), key);
                        // A row without a condition on this source field adds nothing to
                        // mappingIndex.
                        DIMappedRowSrc cond = findSrc(row, key);
                        if (cond != null) {
                            index(mappingIndex.computeIfAbsent(tar.getKey(), k -> new HashMap<>(8)), dim.getLong("id"), cond, row.getId());
                        }
                    }
                }
            }
        }

        Map<String, Object> result = new HashMap<>(16);
        result.put("allMapping", allMapping);
        result.put("mappingIndex", mappingIndex);
        result.put("dimIndex", dimIndex);
        result.put("defMapping", defMapping);
        result.put("allSrcDim", allSrcDim);
        result.put("allTarDim", allTarDim);
        result.put("tarDimFromComb", tarDimFromComb);
        result.put("singleDimMapExtend", singleDimMapExtend);
        return result;
    }

    /**
     * Linear search by source field key; null when the row has no condition on it.
     */
    private static DIMappedRowSrc findSrc(DIMappedRow row, String key) {
        for (DIMappedRowSrc src : row.getSrcMappedRow()) {
            if (src.getKey().equals(key)) {
                return src;
            }
        }
        return null;
    }

    /**
     * Equals and include conditions go under scope 1 by member; the other scopes keep a list of
     * {key, value} entries (not-equals and like: the member; ranges: the bounds; not-include: the
     * member set).
     */
    @SuppressWarnings("unchecked")
    private static void index(Map<Integer, Object> byScope, Long dimId, DIMappedRowSrc cond, Long rowId) {
        // An unknown scope index is indexed like equals.
        MapScopeEnum scope = MapScopeEnum.getEnumByindex(cond.getScope());
        if (scope == null || scope == MapScopeEnum.EQUALS || scope == MapScopeEnum.INCLUDE) {
            // Bucket 1 maps dimension id to member to row ids, so an equals lookup is one hash
            // hit; rows 7 and 9 both with member "1001" on dimension 5 give {5: {"1001": [7, 9]}}.
            Map<Long, Map<String, Set<Long>>> eq = (Map<Long, Map<String, Set<Long>>>) byScope.computeIfAbsent(1, k -> new HashMap<>(4));
            Map<String, Set<Long>> members = eq.computeIfAbsent(dimId, k -> new HashMap<>(16));
            // Each member of an include condition becomes its own key pointing at the row.
            for (String member : cond.getValue()) {
                members.computeIfAbsent(member, k -> new HashSet<>(2)).add(rowId);
            }
            return;
        }
        // Other scopes are bucketed under their own scope index, each dimension id holding a list
        // of entries checked one by one.
        Map<Long, List<Map<String, Object>>> lists = (Map<Long, List<Map<String, Object>>>) byScope.computeIfAbsent(cond.getScope(),
                k -> new HashMap<>(4));
        Map<String, Object> entry = new HashMap<>(2);
        switch (scope) {
            case RANGE:
            case NOT_RANGE:
                // Range bounds are kept as a list copy, in the order DICompare.compareBetween
                // takes them.
                entry.put("key", new ArrayList<>(cond.getValue()));
                break;
            case NOT_INCLUDE:
                // Not-include members are kept as a set for membership tests.
                entry.put("key", new HashSet<>(cond.getValue()));
                break;
            default:
                // Not-equals and like variants keep only the first member.
                entry.put("key", cond.getValue().get(0));
                break;
        }
        // The entry leads to the id of its mapping row.
        entry.put("value", rowId);
        lists.computeIfAbsent(dimId, k -> new ArrayList<>()).add(entry);
    }
}
