/*
 * Represents one filter dimension of a template and the members selected on it, stored as rows of
 * "bcm_templateentity.filtermembentry". loadDynaObject groups stored rows by dimension id into one
 * entry each and resolves every member in one of two ways: as a custom property value loaded from
 * "bcm_definedpropertyvalue", or as a tree node read through MemberReader. It returns the entries
 * sorted by seq. genDynamicObjectCollection goes the other way and writes one row per member from
 * the "fdmembers" list, which the constructor creates empty.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 模板过滤维度
 */
public class FilterDimensionEntry extends BaseEntry implements
        ILoader<DynamicObjectCollection, List<FilterDimensionEntry>, TemplateModel> {

    private static final long serialVersionUID = 1L;

    public FilterDimensionEntry(TemplateModel template) {
        super(template);
        put("fdmembers", new ArrayList<FilterDimMember>());
        setDataEntityNumber("bcm_templateentity.filtermembentry");
    }

    @SdkDeprecated
    public List<FilterDimMember> getMembers() {
        return (List<FilterDimMember>) get("fdmembers");
    }

    /**
     * 子类可能重写
     *
     * @param parent
     * @param incrementer
     * @return
     */
    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        // This first object only supplies the row type for the collection; each member then gets
        // its own fresh row with a new id.
        DynamicObject dyna = convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        for (FilterDimMember m : getMembers()) {
            dyna = newSimpleDynamicObject();
            dyna.set("filterdimension", getDimension().getId());
            // The incrementer is shared with the other entries in the parent list, so seq numbers
            // continue across dimensions.
            dyna.set("seq", incrementer.getAndIncrement());
            MembProperty membProperty = m.getMembProperty();
            // For a custom member with a loaded property, the row gets the property value id, that
            // value's scope and its custom property id. For any other member, the row gets the
            // member's own id and scope, and the property column is set to null.
            if (m.isCustom() && membProperty != null) {
                dyna.set("filtermembid",membProperty.getId());
                dyna.set("filtermembound", membProperty.getScope());
                dyna.set("filtermemproperty", membProperty.getCustomProperty().getId());
            } else {
                dyna.set("filtermembid", m.getId());
                dyna.set("filtermembound", m.getScope());
                dyna.set("filtermemproperty", null);
            }
            coll.add(dyna);
        }
        return coll;
    }

    @Override
    public List<FilterDimensionEntry> loadDynaObject(DynamicObjectCollection dynamicObjects, Supplier<TemplateModel> s) {
        // 过滤维度实体
        List<FilterDimensionEntry> tfDimEntry = new ArrayList<>(16);
        //过滤维度Id-成员ids
        Map<Long, List<Long>> dimtoMembMap = new LinkedHashMap<>(16);
        Map<Long, String> dimIdToEntityMap = new HashMap<>(16);
        List<Long> dpList = new ArrayList<>(16);
        List<Long> dpMemberIds = new ArrayList<>(16);
        Map<Long, FilterDimensionEntry> tfDimEntryMap = new HashMap<>(16);
        TemplateModel templateModel = s.get();
        // Rows are grouped by dimension id: the first row of a dimension creates its entry and
        // member-id list, and later rows append to them.
        dynamicObjects.forEach(dynamicObject -> {
            DynamicObject dimDyo = dynamicObject.getDynamicObject("filterdimension");
            Long dimId = dimDyo.getLong("id");
            if (tfDimEntryMap.get(dimId) == null) {
                tfDimEntryMap.put(dimId, new FilterDimensionEntry(templateModel));
            }
            FilterDimensionEntry tfDim = tfDimEntryMap.get(dimId);
            if (dimtoMembMap.get(dimId) == null) {
                dimtoMembMap.put(dimId, new ArrayList<>(16));
            }
            List<Long> memberIds = dimtoMembMap.get(dimId);
            long filtermembid = dynamicObject.getLong("filtermembid");
            memberIds.add(filtermembid);
            dimIdToEntityMap.put(dimId, dimDyo.getString("membermodel"));
            // A new Dimension is built from every row and set on the entry, so the entry keeps the
            // one built from its last row.
            Dimension dimension = initDimension(dimDyo);
            //自定义属性
            DynamicObject dpDyo1 = dynamicObject.getDynamicObject("filtermemproperty");
            // A row with a custom property marks its whole dimension in dpList and queues its
            // member id for the property-value load.
            if (dpDyo1 != null) {
                dpList.add(dimId);
                dpMemberIds.add(filtermembid);
            }
            FilterDimMember filterDimMember = loadFilterDimMember(dpDyo1, dynamicObject, dimension);
            // Each row overwrites the entry's seq, so an entry ends with the seq of its last row.
            // For rows (dim 5, seq 1), (dim 7, seq 2), (dim 5, seq 3), the entries get seq 3 and 2
            // and sort as dim 7, then dim 5.
            tfDim.setSeq(dynamicObject.getInt("seq"));
            tfDim.setDimension(dimension);
            tfDim.getMembers().add(filterDimMember);
        });
        // With no rows nothing is loaded and an empty list is returned.
        if(!dimtoMembMap.isEmpty()) {
            Map<Long, DynamicObject> dpDyo = getDpMemDyo(dpMemberIds);
            Long modelId = templateModel.getModelId();
            Map<Long, IDNumberTreeNode> treeMap = getMemberDyo(modelId,dpList, dimIdToEntityMap, dimtoMembMap);
            // Filling is skipped when neither lookup found anything, so members keep only what
            // their rows supplied.
            if (!treeMap.isEmpty() || !dpDyo.isEmpty()) {
                fillMemberTofilterDimMember(tfDimEntryMap, dimIdToEntityMap, dpDyo, treeMap);
            }
            tfDimEntry.addAll(tfDimEntryMap.values());
            tfDimEntry.sort(new Comparator<FilterDimensionEntry>() {
                @Override
                public int compare(FilterDimensionEntry o1, FilterDimensionEntry o2) {
                    return o1.getSeq() - o2.getSeq();
                }
            });
        }
        return tfDimEntry;
    }

    /**
     * 初始化维度实体
     *
     * @param dimDyo
     */
    private Dimension initDimension(DynamicObject dimDyo) {
        // Loading through Dimension's own override also captures the localized name, and the
        // member model becomes the member entity number.
        Dimension dimension = new Dimension();
        dimension.loadSimpleDynamicObject(dimDyo);
        dimension.setMemberEntityNumber(dimDyo.getString("membermodel"));
        dimension.setDataEntityNumber(dimDyo.getDataEntityType().getName());
        return dimension;
    }

    private FilterDimMember loadFilterDimMember(DynamicObject dpDyo, DynamicObject dynamicObject, Dimension dimension) {
        FilterDimMember filterDimMember = new FilterDimMember();
        // Only the row's scope, member id, dimension and custom flag are set here; name and number
        // are filled in later by fillMemberTofilterDimMember.
        filterDimMember.setScope(dynamicObject.getInt("filtermembound"));
        long filtermembid = dynamicObject.getLong("filtermembid");
        filterDimMember.setDimension(dimension);
        if (dpDyo == null) {
            filterDimMember.setCustom(false);
        } else {
            filterDimMember.setCustom(true);
        }
        filterDimMember.setId(filtermembid);
        return filterDimMember;
    }

    private void fillMemberTofilterDimMember(Map<Long, FilterDimensionEntry> tfDimEntryMap,
                                             Map<Long, String> dimIdToEntityMap, Map<Long, DynamicObject> dpDyo,
                                             Map<Long, IDNumberTreeNode> treeMap) {
        tfDimEntryMap.forEach((k, v) -> {
            String entityName = dimIdToEntityMap.get(k);
            // Dimensions without a member model name are skipped, so their members keep the
            // partial data set during loading.
            if (entityName != null && StringUtils.isNotEmpty(entityName)) {
                v.getMembers().forEach(filterDimMember -> {
                    long memberId = filterDimMember.getId();
                    // A custom member gets a MembProperty only when its property-value row was
                    // loaded, and the member's scope is copied onto it.
                    if (filterDimMember.isCustom()) {
                        MembProperty membProperty = new MembProperty();
                        membProperty.setScope(filterDimMember.getScope());
                        DynamicObject dynamicObject = dpDyo.get(memberId);
                        CustomProperty prop = new CustomProperty();
                        if (dynamicObject != null) {
                            membProperty.loadSimpleDynamicObject(dynamicObject);
                            prop.loadSimpleDynamicObject(dynamicObject.getDynamicObject("propertyid"));
                            membProperty.setCustomProperty(prop);
                            filterDimMember.setMembProperty(membProperty);
                        }
                    } else {
                        // A regular member takes id, name and number from its tree node, with the
                        // member model as its entity number; without a node it is left unchanged.
                        IDNumberTreeNode idNumberTreeNode = treeMap.get(memberId);
                        if (idNumberTreeNode != null) {
                            filterDimMember.loadSimpleDynamicObject(idNumberTreeNode, entityName);
                        }
                    }
                });
            }
        });
    }

    /**
     * 获取模板过滤维度成员树节点
     *
     * @param dpList 自定义属性过滤维度集合
     * @param dimIdToEntityMap 过滤维度Id-模型entityName
     * @param dimtoMembMap 过滤维度Id-成员ids
     * @return 过滤维度成员map
     */
    private Map<Long, IDNumberTreeNode> getMemberDyo(Long modelId, List<Long> dpList,
                                                     Map<Long, String> dimIdToEntityMap, Map<Long, List<Long>> dimtoMembMap) {
        Map<Long, IDNumberTreeNode> treeMap = new HashMap<>(16);
        dimtoMembMap.forEach((k, v) -> {
            String entityName = dimIdToEntityMap.get(k);
            if (entityName != null && StringUtils.isNotEmpty(entityName)) {
                // Any dimension that had a custom-property row is skipped entirely, so its regular
                // members get no tree node.
                if (!dpList.isEmpty() && dpList.contains(k)) {
                    return;
                }
                v.forEach(memId -> {
                    // Nodes are looked up one member id at a time under the template's model and
                    // the dimension's member model; ids with no node are left out of the map.
                    IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelId,entityName, memId);
                    if (numberTreeNode != null) {
                        treeMap.put(memId, numberTreeNode);
                    }
                });
            }
        });
        return treeMap;
    }

    /**
     * 获取过滤维度自定义成员对象
     *
     * @param dpMemberIds
     * @return
     */
    private Map<Long, DynamicObject> getDpMemDyo(List<Long> dpMemberIds) {
        Map<Long, DynamicObject> cacheMap = new HashMap<>(16);
        // No custom ids means no query and an empty map.
        if (dpMemberIds.isEmpty()) {
            return cacheMap;
        }
        // A map already in the thread cache under this key is returned as it is, without querying.
        cacheMap = (Map<Long, DynamicObject>) ThreadCache.get("dim_mem_dp_filtermem");
        if (cacheMap != null) {
            return cacheMap;
        }
        cacheMap = new HashMap<>(16);
        String selectFields = "id,name,number,propertyid";
        // Loads the id, name, number and property reference of the listed property values and keys
        // them by id.
        DynamicObject[] dpDynamicCollection = BusinessDataServiceHelper.load("bcm_definedpropertyvalue", selectFields,
                new QFilter[] { new QFilter("id", "in", dpMemberIds) });
        if (dpDynamicCollection != null) {
            for (DynamicObject dyo : dpDynamicCollection) {
                cacheMap.put(dyo.getLong("id"), dyo);
            }
        }
        return cacheMap;
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // toString also shows the member list and the dimension.
        return super.isIncludeField(key) || "fdmembers".equals(key) || "dimension".equals(key);
    }
}
