/*
 * Re-synchronises the stored structure of shared tree members with the members they are copied
 * from, for one dimension or for a fixed set of system dimensions of a model. The resync loads
 * every non-temporary member into a BareTree. It finds non-shared parent nodes that have shared
 * nodes under the same number, syncs them in ascending level order and saves each result in
 * batches. It then corrects isleaf flags and consolidation schemes from the tree and clears the
 * OLAP member cache. A separate routine recomputes leaf flag and storage type for two
 * internal-organisation members and applies the storage type to OLAP inside a transaction.
 */
package kd.fi.bcm.business.dimension.struct;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.common.DimensionConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 共享节点结构再同步
 *
 */
public class ShareNodeStructSyncHelper {
    private final static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ShareNodeStructSyncHelper.class);

    /**
     * Only these four system dimensions are handled by resyncShareNodeStructureForAllDimensions.
     */
    private final static List<String> NEED_SYNC_DIMS = Arrays.asList(
            SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.Account.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.ChangeType.getNumber());

    /**
     * Numbers of the only members whose leaf flag and storage type syncICNodeStorageType
     * recomputes.
     */
    private static final Set<String> IC_STORAGE_TYPE_UPDATE_MEMBER = ImmutableSet.of("ICEntity", "ICOEntity");

    /**
     * True when a record of the same entity type, model and dimension has copyfrom equal to this
     * member's parent id, so the parent has at least one shared copy.
     */
    public static boolean isParentExistShare(DynamicObject member, long modelId, long dimensionId) {
        QFBuilder builder = new QFBuilder();
        builder.add("model.id", "=", modelId);
        builder.add("dimension.id", "=", dimensionId);
        builder.add("copyfrom.id", "=", member.getLong("parent.id"));
        return QueryServiceHelper.exists(member.getDynamicObjectType()
                        .getName(),
                builder.toArray());
    }

    /**
     * 重新同步所有维度成员结构
     * @param modelId
     */
    public static void resyncShareNodeStructureForAllDimensions(long modelId){
        // memberform supplies the entity name that holds each dimension's members.
        DynamicObjectCollection dimCollection = QueryServiceHelper.query("bcm_dimension",
                "id, number, memberform",
                new QFilter[]{
                    new QFilter("model", "=", modelId),
                    new QFilter("number", "in", NEED_SYNC_DIMS)
                });
        // Each dimension is resynced on its own, and resyncShareNodeStructure catches and logs its
        // own exceptions, so one failing dimension does not stop the rest.
        BatchProcessHelper.handle(dimCollection, dim -> {
            resyncShareNodeStructure(dim.getString("memberform"), modelId, dim.getLong("id"));
            return null;
        }, 300);
    }

    /**
     * 重新同步共享节点成员结构
     * @param entityName
     * @param modelId
     * @param dimensionId
     */
    @SdkDeprecated
    public static void resyncShareNodeStructure(String entityName, long modelId, long dimensionId) {
        // The lock key joins entity, model and dimension, so two resyncs of the same dimension
        // cannot overlap while different dimensions can; try-with-resources releases the lock.
        try (DLock lock = DLock.create(String.join("-", "ShareNodeStructure", entityName, modelId + "", dimensionId + ""));) {
            // If the lock is not obtained within the timeout, nothing is synced and only an error
            // is logged.
            if (lock.tryLock(10000)) {
                LOG.startWatch();
                String modelNum = MemberReader.findModelNumberById(modelId);
                String dimNum = MemberReader.getDimensionNumById(dimensionId);
                List<DynamicObject> allMembers = StructHelper.listAllMembers(entityName, modelId, dimensionId);
                BareTree tree = new BareTree(allMembers);
                List<ITreeNode<DynamicObject>> nonShareButSharedNodes = new ArrayList<>(16);
                // Candidates are non-shared nodes that have children and at least one shared node
                // found by their number.
                tree.preTravel(tree.getRootNode(), node -> {
                    //共享节点及叶子节点跳过
                    if (StructHelper.isShareType(node.getData()) || node.getChildren()
                            .isEmpty()) {
                        return;
                    }
                    List<ITreeNode<DynamicObject>> shareNodes = tree.listSharedNodesByAlias(node.getData()
                            .getString("number"));
                    if (shareNodes.size() > 0) {
                        nonShareButSharedNodes.add(node);
                    }
                });
                // 高层级的先同步
                Collections.sort(nonShareButSharedNodes, Comparator.comparingInt(c -> c.getData()
                        .getInt("level")));
                nonShareButSharedNodes.forEach(storageNode -> {
                    // The structure returned for each storage node is saved before the next node
                    // is synced.
                    List<DynamicObject> shareStructure = tree.syncShareStructure(entityName, storageNode);
                    handleSyncResult(modelId, dimensionId, shareStructure);
                });

                //从tree中更新isleaf
                List<DynamicObject> parentDyns = new ArrayList<>(128);
                // This is null when the root has no children, and that turns off scheme alignment
                // below.
                Map<String, DynamicObject> rootNumberDataMap = getOrgViewRootMap(tree);
                // These numbers are exempt from scheme alignment: the openSchemeDims numbers plus
                // Entity.
                Set<String> rankCslNums = DimensionConstant.openSchemeDims.stream()
                        .map(x -> x.getNumber())
                        .collect(Collectors.toSet());
                rankCslNums.add(SysDimensionEnum.Entity.getNumber());
                tree.preTravel(x -> {
                    DynamicObject data = x.getData();
                    DynamicObject leafObj = null;
                    // Tree data comes from a query, so the full object is loaded before isleaf is
                    // flipped to match whether the node actually has children.
                    if(CollectionUtils.isEmpty(x.getChildren()) && !data.getBoolean("isleaf")){
                        leafObj = BusinessDataServiceHelper.loadSingle(x.getData().getLong("id"), entityName);
                        leafObj.set("isleaf",true);
                        parentDyns.add(leafObj);
                    }else if(!CollectionUtils.isEmpty(x.getChildren()) && data.getBoolean("isleaf")){
                        leafObj = BusinessDataServiceHelper.loadSingle(x.getData().getLong("id"), entityName);
                        leafObj.set("isleaf",false);
                        parentDyns.add(leafObj);
                    }
                    //除实体层之外的非独立方案要拉和root下相同方案
                    if (DimensionConstant.includeCslDims.contains(entityName)
                            && !rankCslNums.contains(data.getString("number"))
                            && rootNumberDataMap != null) {
                        String longNumber = data.getString("longnumber");
                        // For "R!A!A1", split[1] is "A", which is looked up among the root's
                        // direct children. A level-one member "R!A" maps to itself, so its scheme
                        // never changes. A longnumber with one segment is skipped.
                        String[] split = longNumber.split("!");
                        if(split != null && split.length > 1){
                            String rootNumberBelong = split[1];
                            //同步一级目录下的成员方案
                            long sourceSchemeId = data.getLong("cslscheme_id");
                            DynamicObject rootDyn = rootNumberDataMap.get(rootNumberBelong);
                            if(rootDyn != null && sourceSchemeId != rootDyn.getLong("cslscheme_id")){
                                // Reusing the object already loaded for the isleaf fix keeps each
                                // member in parentDyns only once.
                                DynamicObject updateObj = leafObj;
                                if (updateObj == null) {
                                    updateObj = BusinessDataServiceHelper.loadSingle(x.getData().getLong("id"),
                                            entityName);
                                    parentDyns.add(updateObj);
                                }
                                updateObj.set("cslscheme", rootDyn.getLong("cslscheme_id"));
                            }
                        }
                    }
                });

                if (!CollectionUtils.isEmpty(parentDyns)) {
                    // One update uses the first element's type, which is valid because every
                    // object was loaded with the same entityName.
                    BusinessDataWriter.update(parentDyns.get(0).getDynamicObjectType(), parentDyns.toArray(new DynamicObject[0]));
                }
                // The cache is cleared even when no member needed an update.
                OlapServiceHelper.clearDimMemberCache(modelNum, dimNum);
                LOG.debugEnd(String.format("model:%s,dimension:%s synchro member end.", modelNum, dimNum));

            } else {
                LOG.error("resyncShareNodeStructure failed to sync share member structure for job is running");
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so callers are never told that the resync
            // failed.
            LOG.error("bcm_dimension_struct_full_sync failed to sync share member structure error: " + e.getMessage(),e);
        }

    }

    /**
     * Saves in chunks of 999 and, after each save, syncs custom values for that same chunk before
     * clearing the list for reuse. For example, 2500 objects go out as 999, 999 and 502.
     */
    private static void handleSyncResult(long modelId, long dimId, List<DynamicObject> syncResult) {
        // try to save member and then sync orm mem mappings
        if (!CollectionUtils.isEmpty(syncResult)) {
            DynamicObjectType objectType = syncResult.get(0)
                    .getDynamicObjectType();
            int batchSize = 999;
            List<DynamicObject> batch = new ArrayList<>(batchSize);
            for (int i = 0; i < syncResult.size(); i++) {
                batch.add(syncResult.get(i));
                if (batch.size() >= batchSize) {
                    BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[0]));
                    DimensionServiceHelper.syncCustomValuesOfMembers(modelId, dimId, objectType.getName(), batch);
                    batch.clear();
                }
            }
            if (!batch.isEmpty()) {
                BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[0]));
                DimensionServiceHelper.syncCustomValuesOfMembers(modelId, dimId, objectType.getName(), batch);
                batch.clear();
            }
        }
    }

    /**
     * 获取组织视角的各个独立方案根节点Map<number,dyn>
     * @param tree
     * @return
     */
    private static Map<String,DynamicObject> getOrgViewRootMap(BareTree tree) {
        List<ITreeNode<DynamicObject>> level1s = tree.getRootNode().getChildren();
        if(level1s.size() < 1){
            return null;
        }
        // A later level-one member with a duplicate number overwrites the earlier entry.
        Map<String,DynamicObject> map = new HashMap<>(16);
        for(ITreeNode<DynamicObject> level1 : level1s){
            map.put(level1.getData().getString("number"),level1.getData());
        }
        return map;
    }

    /**
     * 内部机构存储类型
     * @param modelId
     * @param dimensionId
     */
    public static void syncICNodeStorageType(long modelId, long dimensionId) {
        String entityName = "bcm_icmembertree";
        QFilter modelQf = new QFilter("model.id", "=",  modelId);
        QFilter dimensionQf = new QFilter("dimension.id", "=", dimensionId);
        QFilter numberQf = new QFilter("number", "in", IC_STORAGE_TYPE_UPDATE_MEMBER);
        DynamicObject[] dys = BusinessDataServiceHelper.load(entityName, "id,number, isleaf, storagetype, model.number, dimension.number",
                new QFilter[]{
                        modelQf,
                        dimensionQf,
                        numberQf
                });
        // A member with any child in the same model and dimension becomes non-leaf with dynamic
        // storage; otherwise it becomes a leaf with unshared storage.
        for (DynamicObject dy : dys) {
            QFilter parentQf = new QFilter("parent.id", "=", dy.getLong("id"));
            if (QueryServiceHelper.exists(entityName, new QFilter[]{
                    modelQf,
                    dimensionQf,
                    parentQf
            })) {
                dy.set("isleaf", "0");
                dy.set("storagetype", StorageTypeEnum.DYNAMIC.index);
                continue;
            }
            dy.set("isleaf", "1");
            dy.set("storagetype", StorageTypeEnum.UNSHARE.index);
        }
        // The database update and the OLAP storage changes share one transaction. Any failure
        // marks it for rollback and is rethrown as KDBizException carrying only the message.
        TXHandle tx = TX.required();
        try {
            SaveServiceHelper.update(dys);
            for (DynamicObject dy : dys) {
                // The OLAP storage type is derived from the isleaf value set above: leaves are
                // Stored and all others DynamicCalc.
                MemberStorageTypes type = MemberStorageTypes.DynamicCalc;
                if (dy.getBoolean("isleaf")){
                    type = MemberStorageTypes.Stored;
                }
                OlapServiceHelper.alterMemberStorageType(dy.getString("model.number"),
                        dy.getString("dimension.number"),
                        dy.getString("number"),
                        type);
            }
        } catch (Throwable e) {
            tx.markRollback();
            throw new KDBizException(e.getMessage());
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }
}
