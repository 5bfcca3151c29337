/*
 * Receives member snapshots exported from a source consolidation model and rewrites them into
 * members of the target model. beforeReceive fills the source dimension id-to-number map and the
 * consolidation scheme id mapping, and replaceDynamicObject reads both, so beforeReceive must run
 * before readSnapshotData. readSnapshotData unzips each snapshot, keeps only the member ids in
 * needBizIds and remaps each member through replaceDynamicObject. Remapped members are split
 * between the inherited updateData list and the returned map of new members.
 * getBizIdFromSnapshotRemark lists member ids per entity from snapshot remarks, and syncOlapMember
 * pushes saved member numbers into the target OLAP dimension.
 */
package kd.fi.bcm.business.erp.transform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.erp.bean.McToDoListBean;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.erp.BcmTodoListHelper;
import kd.fi.bcm.business.erp.dis.DisSnapshotHandlerEnum;
import kd.fi.bcm.business.erp.transform.dto.MemberRemarkSnapshot;
import kd.fi.bcm.business.erp.transform.model.DimReceiveModel;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * BCM->BCM（成员）
 */
public class MemberBcmBcmErpReceiveService extends AbstractBcmErpReceiveService {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(MemberBcmBcmErpReceiveService.class);

    /**
     * Source dimension id to dimension number, filled from the dimension to-do list in
     * beforeReceive; replaceDynamicObject uses the number to build the custom property mapping
     * key.
     */
    private final Map<Long, String> srcModelDimMap = new HashMap<>(16);
    /**
     * Source consolidation scheme id to target scheme id for the target model; reassigned in
     * beforeReceive and read only when remapping cslscheme on entity members.
     */
    private Map<Long, Long> orgSchemeIdMap = new HashMap<>(16);

    public MemberBcmBcmErpReceiveService(Long batchId, String strategyNumber, String entityNumber, String tenant, Long srcModelId, Long tarModelId) {
        super(batchId, strategyNumber, entityNumber, tenant, srcModelId, tarModelId);
    }

    @Override
    protected void beforeReceive() {
        super.beforeReceive();
        // Each to-do row adds one id-to-number entry; if an id repeats, the last row's number
        // wins.
        List<DimReceiveModel> mcToDoListBeans = BcmTodoListHelper.queryDimensionToDoList(tenant, batchId);
        for (DimReceiveModel dimReceiveModel : mcToDoListBeans) {
            srcModelDimMap.put(dimReceiveModel.getId(), dimReceiveModel.getNumber());
        }
        // The scheme mapping is fetched for the target model, so remapped entity members point at
        // schemes of tarModelId.
        orgSchemeIdMap = bcmErpReceiveMappingService.getOrgSchemeIdMapping(tarModelId);
    }

    @Override
    public Map<Long, DynamicObject> readSnapshotData() {
        List<McToDoListBean> mcSnapshotDataList = queryMcSnapshot();
        Map<Long, DynamicObject> newDataMap = new HashMap<>(mcSnapshotDataList.size());
        for (McToDoListBean mcSnapshotData : mcSnapshotDataList) {
            // Each snapshot payload is GZip-compressed JSON mapping a member id to that member's
            // serialized form, the shape written by
            // MemberBcmGenerateSnapshotService.generateSnapshot.
            String data = ObjectSerialUtil.uncompress4GZip(mcSnapshotData.getData());
            Map<Long, String> memberDataSnapshots = JSON.parseObject(data, new TypeReference<Map<Long, String>>() {
            });
            for (Map.Entry<Long, String> memberDataSnapshot : memberDataSnapshots.entrySet()) {
                if (!needBizIds.contains(memberDataSnapshot.getKey())) {
                    // 不需要同步的数据跳过
                    continue;
                }
                // Members are deserialized as the save entity derived from entityNumber, so every
                // member in these snapshots is treated as the current entity type.
                DynamicObject memberDynamicObject = ObjectSerialUtil.deSerializedToDynaObj(getSaveEntityNumber(entityNumber), memberDataSnapshot.getValue());
                // Ids in needUpdateBizIds go to the inherited updateData list, and the returned
                // map holds only members to insert, keyed by source id; both paths go through
                // replaceDynamicObject, whose KDBizException on a missing mapping aborts the whole
                // read.
                if (needUpdateBizIds.contains(memberDataSnapshot.getKey())) {
                    updateData.add(replaceDynamicObject(memberDynamicObject));
                } else {
                    newDataMap.put(memberDataSnapshot.getKey(), replaceDynamicObject(memberDynamicObject));
                }
            }
        }
        return newDataMap;
    }

    @Override
    public Map<String, Set<Long>> getBizIdFromSnapshotRemark() {
        Map<String, Set<Long>> bizIdMap = new HashMap<>(16);

        // Snapshots are grouped by entity number, and each entity gets the union of member ids
        // listed in its snapshots' remark arrays, so an id repeated across snapshots appears once.
        List<McToDoListBean> mcSnapshotDataList = queryMcSnapshotByStrategyNumber();
        Map<String, List<McToDoListBean>> groupByEntityNumberMap = mcSnapshotDataList.stream().collect(Collectors.groupingBy(McToDoListBean::getEntityNumber));
        for (Map.Entry<String, List<McToDoListBean>> entry : groupByEntityNumberMap.entrySet()) {
            List<McToDoListBean> mcToDoListBeans = entry.getValue();
            // The set is created before the remarks are parsed, so an entity whose remarks yield
            // no ids still gets an empty entry.
            Set<Long> bizIdSet = bizIdMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
            for (McToDoListBean mcSnapshotData : mcToDoListBeans) {
                List<MemberRemarkSnapshot> memberSimpleSnapshots = JSON.parseArray(mcSnapshotData.getRemark(), MemberRemarkSnapshot.class);
                for (MemberRemarkSnapshot memberSimpleSnapshot : memberSimpleSnapshots) {
                    bizIdSet.add(memberSimpleSnapshot.getId());
                }
            }
        }

        return bizIdMap;
    }

    /**
     * Left empty: long number and level are not recomputed here; replaceDynamicObject sets them
     * only for entity members placed under the target root.
     */
    @Override
    protected void fixLongNumberAndLevel(Long modelId, String entityNumber, List<DynamicObject> saveList) {
    }

    @Override
    protected void syncOlapMember(Long modelId, String entityNumber, List<DynamicObject> saveList) {
        // Any failure in the push is logged with the entity number and swallowed, so an OLAP error
        // does not fail the receive.
        try {
            //尝试推送
            String modelNumber = MemberReader.findModelNumberById(modelId);
            Map<String, String> entityNumberToDimNumberMap = getEntityNumberToDimNumberMap(modelId);
            // If the entity has no mapped dimension in the target model, nothing is pushed.
            String tarDimNumber = entityNumberToDimNumberMap.get(entityNumber);
            if (StringUtils.isNotEmpty(tarDimNumber)) {
                Set<Long> saveIds = saveList.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
                QFilter filter = new QFilter("id", "in", saveIds);
                // For entity members, rows flagged isexchangerate are left out of the push.
                if ("bcm_entitymembertree".equals(entityNumber)) {
                    filter.and("isexchangerate", "=", "0");
                }
                DynamicObjectCollection needSyncMembers = QueryServiceHelper.query(getSaveEntityNumber(entityNumber),
                        "number,aggoprt,parent.number", filter.toArray());
                if (needSyncMembers != null && needSyncMembers.size() > 0) {
                    Set<String> members = new HashSet<>(16);
                    for (DynamicObject member : needSyncMembers) {
                        String number = member.getString("number");
                        String pNumber = member.getString("parent.number");
                        // A number already collected is skipped. For entity members the composite
                        // parent_number form is pushed as well, e.g. parent "P01" and member "E01"
                        // push both "E01" and "P01_E01".
                        if (members.contains(number)) {
                            continue;
                        }
                        members.add(number);
                        if ("bcm_entitymembertree".equals(entityNumber)) {
                            members.add(pNumber + "_" + number);
                        }
                    }
                    OlapServiceHelper.batchCreateDimensionMembers(modelNumber, tarDimNumber, members.toArray(new String[0]));
                    // The model is repaired by dimension after the members are created, so the
                    // repair sees the new members.
                    DynamicComputingServiceHelper.repairModelByDim(modelNumber, tarDimNumber, true);
                }
            }
        } catch (Exception e) {
            log.error("syncOlapMember error:" + entityNumber, e);
        }
    }

    /**
     * 根据BCM的实体获取维度编码
     *
     * @param modelId 模型ID
     * @return Map<String, String>
     */
    private Map<String, String> getEntityNumberToDimNumberMap(long modelId) {
        // The map is cached per thread under a key that includes the model id, so repeated calls
        // in one thread for the same model build it only once.
        return ThreadCache.get("doubleErpEntityNumberToDimNumber" + modelId, () -> {
            Map<String, String> entityNumberToDimNumberMap = new HashMap<>(16);
            Map<String, DynamicObject> dimDyMap = MemberReader.getDimDyoByModelId(modelId);
            for (Map.Entry<String, DynamicObject> entry : dimDyMap.entrySet()) {
                DynamicObject dimDy = entry.getValue();
                String dimEntityNumber = dimDy.getString("membermodel");
                String dimNumber = dimDy.getString("number");
                // User-defined dimensions share one member model, so each one is also stored under
                // "bcm_userdefinedmembertree#<dimNumber>"; the plain key is overwritten on each
                // pass and keeps only the last dimension seen.
                if ("bcm_userdefinedmembertree".equals(dimEntityNumber)) {
                    entityNumberToDimNumberMap.put(dimEntityNumber + "#" + dimNumber, dimNumber);
                }
                entityNumberToDimNumberMap.put(dimEntityNumber, dimNumber);
            }
            return entityNumberToDimNumberMap;
        });
    }

    /**
     * Clones a source member and repoints its id, number, model, audit fields, dimension, parent,
     * scheme, periods and custom properties at the target model, and clears references that have
     * no mapping. It throws KDBizException when the entity's id mapping, the member's id or number
     * mapping, or its parent mapping is missing.
     */
    private DynamicObject replaceDynamicObject(DynamicObject oldDynamicObject) {
        // Read from the source object, because the clone's dimension is replaced further down.
        long srcDimensionId = oldDynamicObject.getLong("dimension_id");
        Map<Long, Long> idMap = bizIdMapping.get(entityNumber);
        Map<String, String> numberMap = bizNumberMapping.get(entityNumber);

        // 找数据
        long srcId = oldDynamicObject.getLong("id");

        // The source object stays as it was; createtime and modifytime are still read from it
        // below.
        DynamicObject newDynamicObject = (DynamicObject) OrmUtils.clone(oldDynamicObject, false, true);

        if (idMap != null) {
            Long id = idMap.get(srcId);
            // A mapped id of 0 counts as unmapped, just like a missing one.
            if (id == null || id == 0) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("维度成员id=[%s]未设置映射id。", "MemberBcmBcmErpReceiveService_5", "fi-bcm-business", new Object[0]),
                        srcId));
            }
            newDynamicObject.set("id", id);
            String srcNumber = newDynamicObject.getString("number");

            if (numberMap != null) {
                // The number is replaced with its entry in this entity's number mapping. Only a
                // missing number map for the entity throws.
                newDynamicObject.set("number", numberMap.get(srcNumber));
            } else {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("维度成员number=[%s]找不到映射关系。", "MemberBcmBcmErpReceiveService_2", "fi-bcm-business", new Object[0]),
                        srcNumber));
            }

            newDynamicObject.set("model", getDynamicObject("bcm_model", tarModelId));
            // Creator and modifier both become the current user, while the source timestamps are
            // kept and now is used only when they are null.
            newDynamicObject.set("creator", getDynamicObject("bos_user", RequestContext.get().getCurrUserId()));
            newDynamicObject.set("modifier", getDynamicObject("bos_user", RequestContext.get().getCurrUserId()));
            newDynamicObject.set("createtime", oldDynamicObject.getDate("createtime") != null ? oldDynamicObject.getDate("createtime") : TimeServiceHelper.now());
            newDynamicObject.set("modifytime", oldDynamicObject.getDate("modifytime") != null ? oldDynamicObject.getDate("modifytime") : TimeServiceHelper.now());

            // 源数据的维度数据更换
            DynamicObject tarDimension = null;
            long tarDimensionId = 0L;
            // If the source dimension has no mapping, the dimension is set to null and
            // tarDimensionId stays 0; the root lookup below then filters on that 0.
            if (bizIdMapping.containsKey(DisSnapshotHandlerEnum.DIMENSION.getNumber())) {
                Map<Long, Long> dimensionIds = bizIdMapping.get(DisSnapshotHandlerEnum.DIMENSION.getNumber());
                if (dimensionIds.containsKey(srcDimensionId)) {
                    tarDimensionId = dimensionIds.get(srcDimensionId);
                    tarDimension = getDynamicObject("bcm_dimension", tarDimensionId);
                }
            }
            newDynamicObject.set("dimension", tarDimension);

            // 处理parent
            Map<Long, Long> parentIdMap = bizParentIdMapping.getOrDefault(entityNumber, new HashMap<>(16));
            if (!parentIdMap.isEmpty()) {
                Long parentId = parentIdMap.get(srcId);
                // parentId is used as a target-side id: it is compared with the mapped target ids
                // and looked up in the target save entity.
                if (parentId != null && parentId != 0) {
                    if ("bcm_entitymembertree".equals(entityNumber)) {
                        boolean isRoot = false;
                        Set<Long> tarIdSet = new HashSet<>(idMap.values());
                        // The parent counts as missing only when it is neither among this batch's
                        // target ids nor already stored in the target table; such a member is hung
                        // under the target root instead.
                        if (!tarIdSet.contains(parentId) &&
                                !QueryServiceHelper.exists(getSaveEntityNumber(entityNumber), parentId)) {
                            isRoot = true;
                        }
                        if (isRoot) {
                            String saveEntityNumber = getSaveEntityNumber(entityNumber);
                            QFilter filter = new QFilter("model", "=", tarModelId);
                            // The root is the level-1 member with parent 0 in the target model,
                            // also filtered by target dimension when the entity number carries a
                            // "#" suffix. For a root longnumber "Root" and member number "E01",
                            // the member gets level 2 and longnumber "Root!E01".
                            filter.and("level", "=", 1).and("parent", "=", 0L);
                            if (entityNumber.contains("#")) {
                                filter.and("dimension", "=", tarDimensionId);
                            }
                            DynamicObject root = QueryServiceHelper.queryOne(saveEntityNumber, "id,number,longnumber", filter.toArray());
                            if (root != null) {
                                newDynamicObject.set("parent", getDynamicObject(getSaveEntityNumber(entityNumber), root.getLong("id")));
                                newDynamicObject.set("level", 2);
                                newDynamicObject.set("longnumber", root.getString("longnumber") + "!" + newDynamicObject.getString("number"));
                            } else {
                                // If no target root exists, the parent is cleared without
                                // throwing.
                                newDynamicObject.set("parent", null);
                            }
                        } else {
                            newDynamicObject.set("parent", getDynamicObject(getSaveEntityNumber(entityNumber), parentId));
                        }
                    } else {
                        newDynamicObject.set("parent", getDynamicObject(getSaveEntityNumber(entityNumber), parentId));
                    }
                } else {
                    // A mapped parent id of null or 0 throws, so every non-root member needs a
                    // real parent mapping.
                    newDynamicObject.set("parent", null);
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("维度成员id=[%s]不存在父级组织id。", "MemberBcmBcmErpReceiveService_3", "fi-bcm-business", new Object[0]),
                            srcId));
                }
            } else {
                newDynamicObject.set("parent", null);
                throw new KDBizException(String.format(
                        ResManager.loadKDString("维度成员id=[%s]找不到父级组织映射关系。", "MemberBcmBcmErpReceiveService_4", "fi-bcm-business", new Object[0]),
                        srcId));
            }

            // 未解决的字段 设置为null
            if (newDynamicObject.containsProperty("disabler")) {
                newDynamicObject.set("disabler", null);
            }
            if (newDynamicObject.containsProperty("member")) {
                newDynamicObject.set("member", null);
            }
            if (newDynamicObject.containsProperty("referid")) {
                newDynamicObject.set("referid", null);
            }
            if (newDynamicObject.containsProperty("org")) {
                newDynamicObject.set("org", null);
            }
            if (newDynamicObject.containsProperty("ctrlorg")) {
                newDynamicObject.set("ctrlorg", null);
            }
            if (newDynamicObject.containsProperty("copyfrom")) {
                newDynamicObject.set("copyfrom", null);
            }
            if (newDynamicObject.containsProperty("owner")) {
                newDynamicObject.set("owner", null);
            }
            if (newDynamicObject.containsProperty("executor")) {
                newDynamicObject.set("executor", null);
            }
            if (newDynamicObject.containsProperty("entitypart")) {
                newDynamicObject.set("entitypart", null);
            }
            if (newDynamicObject.containsProperty("currency")) {
                // 货币保留源数据
            }
            if (newDynamicObject.containsProperty("cslscheme")) {
                if ("bcm_entitymembertree".equals(entityNumber)) {
                    // Entity members get their scheme through orgSchemeIdMap, read from the
                    // clone's cslscheme_id; other member types lose the scheme.
                    long oldSchemeId = newDynamicObject.getLong("cslscheme_id");
                    Long newSchemeId = orgSchemeIdMap.get(oldSchemeId);
                    newDynamicObject.set("cslscheme", getDynamicObject("bcm_cslscheme", newSchemeId));
                } else {
                    newDynamicObject.set("cslscheme", null);
                }
            }
            if (newDynamicObject.containsProperty("permclass")) {
                newDynamicObject.set("permclass", null);
            }
            if ("bcm_entitymembertree".equals(entityNumber)) {
                if (newDynamicObject.containsProperty("accounttype")) {
                    newDynamicObject.set("accounttype", null);
                }
            }
            if (newDynamicObject.containsProperty("belongscheme")) {
                newDynamicObject.set("belongscheme", null);
            }
            if (newDynamicObject.containsProperty("losscarryto")) {
                newDynamicObject.set("losscarryto", null);
            }
            if (oldDynamicObject.containsProperty("accountpart")) {
                newDynamicObject.set("accountpart", null);
            }
            if (newDynamicObject.containsProperty("enumitem")) {
                newDynamicObject.set("enumitem", null);
            }

            if (newDynamicObject.containsProperty("basedatafield")) {
                newDynamicObject.set("basedatafield", null);
            }

            if (newDynamicObject.containsProperty("assostoremem")) {
                newDynamicObject.set("assostoremem", null);
            }

            if (newDynamicObject.containsProperty("scenequote")) {
                newDynamicObject.set("scenequote", null);
            }

            if (newDynamicObject.containsProperty("lockcurr")) {
                newDynamicObject.set("lockcurr", null);
            }

            if (newDynamicObject.containsProperty("namechangerds")) {
            }

            if (newDynamicObject.containsProperty("bizchangerds")) {
            }

            if (newDynamicObject.containsProperty("currencychangerds")) {
            }

            if (newDynamicObject.containsProperty("treeentryentity")) {
                // Entry collections are emptied rather than set to null, so the property stays
                // present but holds no rows.
                newDynamicObject.getDynamicObjectCollection("treeentryentity").clear();
            }
            if (newDynamicObject.containsProperty("disentry")) {
                newDynamicObject.getDynamicObjectCollection("disentry").clear();
            }

            if (newDynamicObject.containsProperty("baseusergroup")) {
                newDynamicObject.getDynamicObjectCollection("baseusergroup").clear();
            }

            if (newDynamicObject.containsProperty("baseuser")) {
                newDynamicObject.getDynamicObjectCollection("baseuser").clear();
            }

            if (newDynamicObject.containsProperty("dm_entry")) {
                newDynamicObject.getDynamicObjectCollection("dm_entry").clear();
            }

            if (newDynamicObject.containsProperty("scaleentry")) {
                newDynamicObject.getDynamicObjectCollection("scaleentry").clear();
            }

            if (newDynamicObject.containsProperty("sceneperiod")) {
                DynamicObjectCollection dyPeriods = newDynamicObject.getDynamicObjectCollection("sceneperiod");
                // Scene periods are remapped through the period member mapping, and unmapped
                // periods become 0. With no period mapping at all, the period entries are cleared.
                if (bizIdMapping.containsKey("bcm_periodmembertree")) {
                    Map<Long, Long> periodIds = bizIdMapping.get("bcm_periodmembertree");
                    for (DynamicObject dyPeriod : dyPeriods) {
                        dyPeriod.set("fbasedataid_id", periodIds.getOrDefault(dyPeriod.getLong("fbasedataid_id"), 0L));
                    }
                } else {
                    dyPeriods.clear();
                }
            }

            if (newDynamicObject.containsProperty("scenecslscheme")) {
                newDynamicObject.getDynamicObjectCollection("scenecslscheme").clear();
            }

            if (newDynamicObject.containsProperty("forbiddenrecords")) {
                newDynamicObject.getDynamicObjectCollection("forbiddenrecords").clear();
            }

            // 自定义属性id处理
            String srcDimNumber = srcModelDimMap.get(srcDimensionId);
            if (srcDimNumber != null && srcDimNumber.length() > 0) {
                String propertyIdKey = "bcm_definedpropertyvalue" + "#" + srcDimNumber;
                Map<Long, Long> propertyIds = bizIdMapping.getOrDefault(propertyIdKey, new HashMap<>(16));
                for (int i = 1; i <= 10; i++) {
                    if (newDynamicObject.containsProperty("property" + i)) {
                        long oldPropertyId = newDynamicObject.getLong("property" + i + "_id");
                        if (propertyIds.containsKey(oldPropertyId)) {
                            newDynamicObject.set("property" + i, getDynamicObject("bcm_definedpropertyvalue", propertyIds.get(oldPropertyId)));
                        } else {
                            newDynamicObject.set("property" + i, null);
                        }
                    }
                }
            }
        } else {
            // With no id mapping for the entity, every member fails here.
            throw new KDBizException(String.format(
                    ResManager.loadKDString("维度成员id=[%s]找不到映射关系。", "MemberBcmBcmErpReceiveService_1", "fi-bcm-business", new Object[0]),
                    srcId));
        }
        return newDynamicObject;
    }
}
