/*
 * Supplies the reconciliation-template catalog tree and the dimension member scopes that selected
 * templates refer to. Tree building adds a catalog-node condition to a shared QFilter, queries the
 * parent entity for id, name, number and parent, and gives the root node a localized label. Both
 * scope methods share one routine. It loads the template records, walks each entry's detail scope
 * rows, and splits member ids by whether they exist in bcm_definedpropertyvalue. Ids found there
 * go to the property scope; the rest, plus each entry's change types, go to the relation scope.
 */
package kd.fi.bcm.business.erp.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.twotier.ERPModuleEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 *  对账模板类型组数据获取
 *
 */
public class ReconciliationTemplateModuleData implements ERPModuleData {

    /**
     * Set once in the constructor; getpEntity names the catalog entity for tree queries and
     * getEntity names the template entity loaded for scopes.
     */
    ERPModuleEnum erpModuleEnum;

    public ReconciliationTemplateModuleData(ERPModuleEnum erpModuleEnum) {
        this.erpModuleEnum = erpModuleEnum;
    }

    @Override
    public ERPModuleEnum getERPModuleEnum() {
        return erpModuleEnum;
    }

    /**
     * Reconciliation templates need no extra catalog condition, so the shared filter is left as
     * passed in.
     */
    @Override
    public void addCatalogSpecialFilter(QFilter commonFilter) {
    }

    @Override
    public void addDataSpecialFilter(QFilter commonFilter, List<Long> nodes) {
        // Mutates the caller's filter in place, so the caller's later query sees only templates
        // under the given catalog nodes.
        commonFilter.and("templatecatalog", "in", nodes);
    }

    @Override
    public DynamicObjectCollection getTreeData(QFilter lastFilter) {
        return QueryServiceHelper.query(
                erpModuleEnum.getpEntity(), "id,name,number,parent", lastFilter.toArray());
    }

    @Override
    public void setRootName(TreeNode catalog) {
        catalog.setText(ResManager.loadKDString("对账模板", "CheckTmplListPlugin_7",
                "fi-bcm-formplugin", new Object[]{}));
    }

    @Override
    public Map<String, List<Pair<Long, Integer>>> getRelationDimMemScope(long modelId, List<Long> dataId) {
        return getRelationScope(dataId, false);
    }

    @Override
    public Map<String, List<Pair<Long, Integer>>> getDimPropertyScope(long modelId, List<Object> dataId) {
        // Ids arrive as Object here, so each is converted with LongUtil.toLong before reaching the
        // shared routine, which works on Long ids.
        List<Long> newIds = dataId.stream().map(id -> LongUtil.toLong(id)).collect(Collectors.toList());
        return getRelationScope(newIds, true);
    }

    /**
     * isCustom picks which half of the split is returned. Example: detail rows on dimension D hold
     * member ids 5 and 7, and only 7 exists in bcm_definedpropertyvalue; true returns {D: [(7,
     * scope)]}, while false returns {D: [(5, scope)]} plus the change-type list.
     */
    private Map<String, List<Pair<Long, Integer>>> getRelationScope(List<Long> dataId, boolean isCustom) {
        // Full objects are loaded rather than a flat query because the entryentity and detailscope
        // sub-collections must be walked.
        DynamicObject[] loads = BusinessDataServiceHelper.load(dataId.toArray(), BusinessDataServiceHelper.newDynamicObject(erpModuleEnum.getEntity()).getDynamicObjectType());
        Map<String, List<Pair<Long, Integer>>> dimScopes = new HashMap<>(16);
        Map<String, List<Pair<Long, Integer>>> changeTypeScopes = new HashMap<>(16);
        List<Long> memIds = new ArrayList<>(10);
        for (DynamicObject load : loads) {
            DynamicObjectCollection entry = load.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entry) {
                DynamicObjectCollection dynamicObjectCollection = object.getDynamicObjectCollection("detailscope");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    String dimNum = dynamicObject.getString("dimension.number");
                    long memId = dynamicObject.getLong("memberid");
                    // Every member id is collected whatever the mode, so one query afterwards can
                    // classify them all.
                    memIds.add(memId);
                    int scope = dynamicObject.getInt("scope");
                    dimScopes.computeIfAbsent(dimNum, e -> new ArrayList<>()).add(new Pair<>(memId, scope));
                }
                if (!isCustom) {
                    List<Pair<Long, Integer>> pairs = changeTypeScopes.computeIfAbsent(DimTypesEnum.CHANGETYPE.getNumber(), e -> new ArrayList<>());
                    // Each entry adds both its change type and its elimination change type with
                    // the fixed VALUE_10 range; repeats across entries are kept.
                    pairs.add(new Pair<>(object.getLong("changetype.id"), RangeEnum.VALUE_10.getValue()));
                    pairs.add(new Pair<>(object.getLong("elim_changetype.id"), RangeEnum.VALUE_10.getValue()));
                }
            }
        }
        // Only ids that exist as defined property values come back, and membership in this set
        // decides custom versus non-custom.
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_definedpropertyvalue", "id", new QFilter("id", "in", memIds).toArray());
        Set<Long> set = query.stream().map(qu -> qu.getLong("id")).collect(Collectors.toSet());
        Map<String, List<Pair<Long, Integer>>> res = new HashMap<>(16);
        if (isCustom) {
            for (Map.Entry<String, List<Pair<Long, Integer>>> entry : dimScopes.entrySet()) {
                // A dimension whose pairs are all filtered out still appears in the result with an
                // empty list.
                res.computeIfAbsent(entry.getKey(), e -> new ArrayList<>()).addAll(entry.getValue().stream().filter(pair -> set.contains(pair.p1)).collect(Collectors.toList()));
            }
        } else {
            for (Map.Entry<String, List<Pair<Long, Integer>>> entry : dimScopes.entrySet()) {
                res.computeIfAbsent(entry.getKey(), e -> new ArrayList<>()).addAll(entry.getValue().stream().filter(pair -> !set.contains(pair.p1)).collect(Collectors.toList()));
            }
            // putAll replaces rather than merges: if detail rows used the change-type dimension
            // number, that filtered list is overwritten by the entry change types.
            res.putAll(changeTypeScopes);
        }
        return res;
    }
}
