/*
 * Receives business data from the ERP to-do snapshot into the target model, one entity number at a
 * time. execReceive runs beforeReceive, which loads the mapping tables for tarModelId into the
 * fields, then receive, then the afterReceive hook. receive groups the batch's to-do rows by
 * entity number. For each group, in its own new transaction, it filters the ids and lets
 * readSnapshotData build the rows. It then updates existing rows, saves new ones and marks the
 * mappings. Subclasses supply readSnapshotData and read the shared fields, above all entityNumber,
 * which receive overwrites per group.
 */
package kd.fi.bcm.business.erp.transform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.bean.McToDoListBean;
import kd.epm.epbs.business.erp.service.ErpMcToDoListHepler;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.fi.bcm.business.erp.service.BcmErpReceiveMappingService;
import kd.fi.bcm.common.enums.twotier.ERPReceiveOpTypeEnum;

public class AbstractBcmErpReceiveService implements BcmErpReceiveService{
    protected Long batchId;
    /**
     * Starts as the constructor's value, but receive replaces it with each group's key, so
     * queryMcSnapshot and subclass lookups follow the group being processed.
     */
    protected String entityNumber;
    protected String strategyNumber;
    protected String tenant;

    protected Long srcModelId;
    protected Long tarModelId;

    /**
     * Filled by findNeedBizIds for the current group: the source ids still to receive.
     */
    protected Set<Long> needBizIds;
    /**
     * Ids whose rows must be updated rather than inserted, for the current group.
     */
    protected Set<Long> needUpdateBizIds;

    /**
     * Per entity number, source member id to target id; replaced in beforeReceive.
     */
    protected Map<String, Map<Long, Long>> bizIdMapping = new HashMap<>(16);

    /**
     * Per entity number, source number to target number; replaced in beforeReceive.
     */
    protected Map<String, Map<String, String>> bizNumberMapping = new HashMap<>(16);
    
    //某个实体需要删除的成员id
    protected Map<String, Set<Long>> deleteBizIdMap = new HashMap<>(16);
    //某个实体的成员父id映射
    protected Map<String, Map<Long, Long>> bizParentIdMapping = new HashMap<>(16);

    /**
     * Per entity number, source ids that findNeedBizIds drops entirely.
     */
    protected Map<String, Set<Long>> ignoreUpdateBizIdMap = new HashMap<>(16);

    /**
     * Per entity number, ids whose snapshot rows go to updateData instead of the insert map.
     */
    protected Map<String, Set<Long>> needUpdateBizIdMap = new HashMap<>(16);

    protected BcmErpReceiveMappingService bcmErpReceiveMappingService = new BcmErpReceiveMappingService();

    /**
     * Rows to update for the current group. Subclasses fill it in readSnapshotData, and receive
     * clears it once the group succeeds.
     */
    protected List<DynamicObject> updateData = new ArrayList<>(16);

    public AbstractBcmErpReceiveService(Long batchId, String strategyNumber,String entityNumber, String tenant, Long srcModelId, Long tarModelId) {
        this.batchId = batchId;
        this.strategyNumber = strategyNumber;
        this.entityNumber = entityNumber;
        this.tenant = tenant;
        this.srcModelId = srcModelId;
        this.tarModelId = tarModelId;
    }

    @Override
    public void execReceive() {
        // Order matters: receive filters and maps against the tables that beforeReceive loads, so
        // calling receive alone would use the empty initial maps.
        beforeReceive();
        receive();
        afterReceive();
    }

    private void receive(){
        Map<String, Set<Long>> bizIdMap = getBizIdFromSnapshotRemark();
        for (Map.Entry<String, Set<Long>> entry : bizIdMap.entrySet()) {
            // Later steps read the field, not the loop key, so it must be set before
            // findNeedBizIds and readSnapshotData run.
            entityNumber = entry.getKey();
            try (TXHandle tx = TX.requiresNew(entityNumber)) {
                try {

                    // Must come before readSnapshotData, which reads needBizIds and
                    // needUpdateBizIds.
                    findNeedBizIds(entry.getValue());
                    Map<Long, DynamicObject> saveData = readSnapshotData();
                    // Existing rows are updated before the new rows are inserted.
                    if (!updateData.isEmpty()) {
                        //存在需要更新的成员
                        SaveServiceHelper.update(updateData.toArray(new DynamicObject[0]));
                    }
                    List<DynamicObject> saveList = repairData(saveData);
                    // The list goes to the helper with a batch size of 5000, and each batch is
                    // saved as one array.
                    BatchProcessHelper.batchConsume(saveList, 5000, batch -> {
                        SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
                    });
                    // Both hooks get only the inserted rows, not updateData.
                    fixLongNumberAndLevel(tarModelId, entityNumber, saveList);
                    syncOlapMember(tarModelId, entityNumber, saveList);
                    // Marks every id of needBizIds with the MAPPING op type, including ids that
                    // produced no row.
                    bcmErpReceiveMappingService.updateMappingOpType(new ArrayList<>(needBizIds), ERPReceiveOpTypeEnum.MAPPING.getOpType());
                    updateData.clear();
                } catch (Exception ex) {
                    // Any failure rolls back this group's transaction and rethrows, which ends the
                    // loop. Groups already finished ran in their own requiresNew transactions.
                    tx.markRollback();
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Hook for subclasses; the base does nothing.
     */
    protected void syncOlapMember(Long modelId, String entityNumber, List<DynamicObject> saveList){
    }

    /**
     * Default passes every row through unchanged; map order is not kept.
     */
    protected List<DynamicObject> repairData(Map<Long, DynamicObject> saveData){
        return new ArrayList<>(saveData.values());
    }

    /**
     * Hook for subclasses; the base does nothing.
     */
    protected void fixLongNumberAndLevel(Long modelId, String entityNumber, List<DynamicObject> saveList){
    }

    protected void beforeReceive() {
        bizIdMapping = bcmErpReceiveMappingService.getBizIdMapping(tarModelId);
        bizNumberMapping = bcmErpReceiveMappingService.getBizNumberMapping(tarModelId);
        deleteBizIdMap = bcmErpReceiveMappingService.getDeleteBizIdMapByEntityNumber(tarModelId);
        bizParentIdMapping = bcmErpReceiveMappingService.getBizParentIdMapByEntityNumber(tarModelId);
        ignoreUpdateBizIdMap  = bcmErpReceiveMappingService.getIgnoreUpdateBizIdGroupByEntityNumber(tarModelId);
        needUpdateBizIdMap = bcmErpReceiveMappingService.getNeedUpdateBizIdGroupByEntityNumber(tarModelId);
    }

    protected void afterReceive() {
    }

    /**
     * Keeps the part before the first "#": "a#b" gives "a", and a name without "#" is returned as
     * is.
     */
    protected String getSaveEntityNumber(String entityNumber) {
        if (entityNumber.contains("#")) {
            String[] split = entityNumber.split("#");
            return split[0];
        }
        return entityNumber;
    }

    /**
     * Example: ids {1,2,3,4}, with 1 already mapped, 2 marked deleted and none ignored, give
     * needBizIds {3,4}.
     */
    private void findNeedBizIds(Set<Long> bizIdSet){
        Set<Long> deleteBizIdSet = deleteBizIdMap.getOrDefault(entityNumber, new HashSet<>());
        Set<Long> mappingSrcId = bcmErpReceiveMappingService.getMappingSrcId(tarModelId, entityNumber);

        Set<Long> ignoreUpdateSrcId = ignoreUpdateBizIdMap.getOrDefault(entityNumber, new HashSet<>());

        needBizIds = bizIdSet.stream()
                .filter(id -> !mappingSrcId.contains(id)
                        && !deleteBizIdSet.contains(id)
                        && !ignoreUpdateSrcId.contains(id)).collect(Collectors.toSet());

        // Taken as stored, not narrowed to needBizIds; readSnapshotData only checks it for ids
        // already in needBizIds.
        needUpdateBizIds = needUpdateBizIdMap.getOrDefault(entityNumber, new HashSet<>());
    }

    @Override
    public Map<Long, DynamicObject> readSnapshotData() {
        // The base returns an empty map, so with it a group inserts nothing.
        return new HashMap<>(16);
    }

    /**
     * Groups the batch's to-do rows for the strategy by entity number; a bizId that repeats within
     * an entity appears once.
     */
    public Map<String, Set<Long>> getBizIdFromSnapshotRemark(){
        Map<String, Set<Long>> bizIdMap = new HashMap<>(16);
        List<McToDoListBean> mcSnapshotDataList = queryMcSnapshotByStrategyNumber();
        Map<String, List<McToDoListBean>> groupByEntityNumberMap = mcSnapshotDataList.stream()
                .collect(Collectors.groupingBy(McToDoListBean::getEntityNumber));
        for (Map.Entry<String, List<McToDoListBean>> entry : groupByEntityNumberMap.entrySet()){
            Set<Long> bizIdSet = bizIdMap.computeIfAbsent(entry.getKey(), key -> new HashSet<>(16));
            for (McToDoListBean toDoListBean : entry.getValue()) {
                bizIdSet.add(toDoListBean.getBizId());
            }
        }
        return bizIdMap;
    }

    /**
     * Filtered by the current entityNumber as well as by tenant, batch and strategy.
     */
    protected List<McToDoListBean> queryMcSnapshot() {
        return ErpMcToDoListHepler.queryMcToDoList(tenant, batchId, strategyNumber, entityNumber);
    }

    /**
     * Covers every entity number for the batch and strategy.
     */
    public List<McToDoListBean> queryMcSnapshotByStrategyNumber() {
        return ErpMcToDoListHepler.queryMcToDoList(tenant, batchId, strategyNumber);
    }

    /**
     * Builds a stub holding only the id, used to point reference fields at an existing record.
     */
    protected DynamicObject getDynamicObject(String entityNumber, long id){
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        dynamicObject.set("id", id);
        return dynamicObject;
    }

}
