/*
 * Pushes dimension member settings from the business tables into OLAP metadata. Entry points
 * either lock and upgrade a whole model, loop over its dimensions, or take a set of parent
 * members. Each route reaches repairModelByScope, which alters member storage types and rebuilds
 * parent aggregation factors from the loaded rows. It then runs per-dimension follow-ups for
 * entity, process, intercompany and year. Scenario members are handled apart from the other
 * dimensions, by syncStorageTypeOfScene alone. The CM006 parameter is saved under a distributed
 * lock before a rebuild, and it decides whether entity members get the extra parent-factor repair.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.upgrade.DimProcessEntity;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 将维度成员的存储类型、聚合因子等同步到OLAP元数据。
 */
public class DynamicComputingServiceHelper {

    /**
     * Shared by every static method for error and per-dimension timing output.
     */
    private static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(DynamicComputingServiceHelper.class);

    /**
     * 加锁保存CM006参数并重建模型的OLAP元数据
     */
    public static void lockUpgradeModel(long modelId) {
        // The lock key holds the model id, so upgrades of different models do not block each
        // other.
        DLock lock = DLock.create("lockUpgradeModel_" + modelId);
        // tryLock does not wait: if another node holds the lock, the method returns without saving
        // the parameter or rebuilding anything.
        if (lock.tryLock()) {
            try {
                // The parameter is saved first, so the CM006 check in repairModelByScope during
                // the rebuild can see it.
                lockUpgradeModelForChangeCM006(modelId);
                updateModel(modelId, MemberReader.findModelNumberById(modelId));
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * 在新事务中保存CM006参数，失败时回滚
     * @param modelId
     */
    public static void lockUpgradeModelForChangeCM006(long modelId) {
        // requiresNew runs the save in its own transaction, which is committed or rolled back
        // apart from any transaction the caller has open.
        try (TXHandle h = TX.requiresNew()) {
            try{
                ParamSettingServiceHelper.save(modelId, ConfigEnum.CM006.getNumber(), p -> true);
            }catch (Exception e){
                h.markRollback();
                LOG.error(ThrowableHelper.toString(e));
            }
        }
    }


    /**
     * 加锁保存CM006参数
     * @param modelId
     */
    public static void enableModelCM006(long modelId) {
        // Unlike lockUpgradeModel, the lock name is fixed. A call for one model that meets the
        // lock held for any other model returns without saving.
        DLock lock = DLock.create("DynamicComputingServiceHelper_Enable");
        if (lock.tryLock()) {
            try {
                ParamSettingServiceHelper.save(modelId, "CM006", p -> true);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * 同步存储类型
     *
     * @param modelId
     */
    public static void syncModel(long modelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
        String modelNum = model.getString("number");
        // Every dimension except the scenario gets storage types and aggregation factors first.
        // Scenario members then get storage types only.
        updateModelNoScene(modelId, modelNum);
        syncStorageTypeOfScene(modelNum);
    }

    /**
     * 修复模型下情景维度成员存储类型
     *
     * @param modelNum
     */
    private static void syncStorageTypeOfScene(String modelNum) {
        String dimNum = SysDimensionEnum.Scenario.getNumber();
        DynamicObjectCollection memCollection = QueryServiceHelper
                .query("bcm_scenemembertree", "id, number,storagetype",
                        new QFilter("model.number", "=", modelNum)
                                .and("dimension.number", "=",
                                        dimNum)
                                .and("status", "!=", "A").toArray());
        // Members whose storage code is neither the share code nor 2, 4 or 5 are left out of the
        // map, and so are not sent to OLAP.
        Map<String, MemberStorageTypes> storageMap = new HashMap<>(memCollection.size());
        for (DynamicObject dyn : memCollection) {
            String storageType = dyn.getString("storagetype");
            String number = dyn.getString("number");
            // Shared members are skipped.
            if (StorageTypeEnum.SHARE.getOIndex().equals(storageType)) {
                continue;
            }
            else if (storageType.equalsIgnoreCase("2") || storageType.equalsIgnoreCase("4")) {
                storageMap.put(number, MemberStorageTypes.Stored);
            }
            else if (storageType.equalsIgnoreCase("5")) {
                storageMap.put(number, MemberStorageTypes.DynamicCalc);
            }
        }
        OlapServiceHelper.batchAlterMemberStorageType(modelNum, dimNum, storageMap);
    }

    @Deprecated
    public static void upgradeAllModel(){
        // Covers only models whose reporttype is the CM or RPT application type. They are
        // processed one after another, each with its own batched dimension loop.
        QFilter appfilter = new QFilter("reporttype", "=", ApplicationTypeEnum.CM.getOIndex())
                .or("reporttype", "=", ApplicationTypeEnum.RPT.getOIndex());
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_model", "id,number", new QFilter[] { appfilter });
        for (DynamicObject model : doc) {
            long modelId = model.getLong("id");
            String modelNum = model.getString("number");
            updateModel(modelId, modelNum);
        }
    }

    /**
     * 级次变更
     *
     * @param modelId
     * @param modelNum
     */
    public static void updateModel(long modelId, String modelNum) {
        DynamicObjectCollection dimCollection = QueryServiceHelper.query("bcm_dimension",
                "id, number, memberform", new QFilter("model", "=", modelId).toArray());
        // BatchProcessHelper runs the per-dimension work for the collected rows. The timeout comes
        // from the timeoutSeconds parameter, or 3600 seconds when that is absent or not a number.
        // The lambda returns null because no per-dimension result is gathered.
        BatchProcessHelper.handle(dimCollection, dimObj -> {
            String dimNum = dimObj.getString("number");
            LOG.debug(String.format("sync_olap_model [%s] with dimension: [%s] begin", modelNum, dimNum));
            long tick = System.currentTimeMillis();
            repairModelByDim(modelNum, dimNum, true);
            LOG.debug(String.format("sync_olap_model [%s] with dimension: [%s] cost time: %s",
                    modelNum, dimNum, System.currentTimeMillis() - tick));
            return null;
        }, getTimeoutSeconds(3600));
    }
    
    /**
     * 级次变更，排除情景
     *
     * @param modelId
     * @param modelNum
     */
    public static void updateModelNoScene(long modelId, String modelNum) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Identical to updateModel except that this filter drops the scenario dimension, which
        // syncModel handles on its own.
        qFilter.and("number", "!=", SysDimensionEnum.Scenario.getNumber());
        DynamicObjectCollection dimCollection = QueryServiceHelper.query("bcm_dimension",
                "id, number, memberform", qFilter.toArray());
        BatchProcessHelper.handle(dimCollection, dimObj -> {
            String dimNum = dimObj.getString("number");
            LOG.debug(String.format("sync_olap_model [%s] with dimension: [%s] begin", modelNum, dimNum));
            long tick = System.currentTimeMillis();
            repairModelByDim(modelNum, dimNum, true);
            LOG.debug(String.format("sync_olap_model [%s] with dimension: [%s] cost time: %s",
                    modelNum, dimNum, System.currentTimeMillis() - tick));
            return null;
        }, getTimeoutSeconds(3600));
    }
    
    public static void repairModelByScope(String modelNum, String dimNum, boolean isAll, List<DynamicObject> members) {
        long modelId = MemberReader.findModelIdByNum(modelNum);
        // For an intercompany-version dimension, the whole model's slowly evolving members are
        // resynchronised asynchronously instead, and none of the storage or factor work below
        // runs.
        if (ICVersionServiceHelper.isICVersion(modelId, dimNum)) {
            BatchProcessHelper.handleAsync(() -> ICVersionServiceHelper.batchSynchroMemberSlowEvolving(modelId));
            return;
        }
        Map<String, MemberStorageTypes> storageMap = new HashMap<>(members.size());
        Map<Long, PairList<String, Integer>> parentChildrenMap = new HashMap<>(members.size());
        Map<Long, String> idNumberMap = new HashMap<>(members.size());
        for (DynamicObject dyn : members) {
            // Every member is recorded as a child of its parent, even the shared members and
            // intercompany leaves skipped just below, so they still count in their parent's
            // aggregation factors.
            long pid = dyn.getLong("parent.id");
            String number = dyn.getString("number");
            if (pid != 0) {
                parentChildrenMap.computeIfAbsent(pid, k -> new PairList<>())
                        .addPair(number, dyn.getInt("aggoprt"));
            }
            boolean isLeaf = dyn.getBoolean("isleaf");
            if (DimEntityNumEnum.INTERCOMPANY.getNumber().equals(dimNum) && isLeaf) {
                continue;
            }
            String storageType = dyn.getString("storagetype");
            if (StorageTypeEnum.SHARE.getOIndex().equals(storageType)) {
                continue;
            }
            long id = dyn.getLong("id");
            // With isAll, every kept member gets an entry even with no loaded children, so leaves
            // end up in aggMap with an empty factor list.
            if (isAll) {
                parentChildrenMap.computeIfAbsent(id, k -> new PairList<>());
            }
            // Without isAll, only non-leaf members have their storage type sent.
            if (isAll || !isLeaf) {
                if (storageType.equalsIgnoreCase("2") || storageType.equalsIgnoreCase("4")) {
                    storageMap.put(number, MemberStorageTypes.Stored);
                }
                else if (storageType.equalsIgnoreCase("5")) {
                    storageMap.put(number, MemberStorageTypes.DynamicCalc);
                }
            }
            // Only kept members get a number here. A parent id with no kept row in this list finds
            // no number below, and its factors are not sent.
            idNumberMap.put(id, number);
        }
        if (!storageMap.isEmpty()) {
            OlapServiceHelper.batchAlterMemberStorageType(modelNum, dimNum, storageMap);
        }
        Map<String, List<AggFactorMetadataItem>> aggMap = new HashMap<>(16);
        for (Map.Entry<Long, PairList<String, Integer>> entry : parentChildrenMap.entrySet()) {
            // Example: parent A (id 1) with rows B and C whose parent.id is 1 and aggoprt 1 and 0.
            // This gives aggMap A -> [B,1], [C,0].
            String number = idNumberMap.get(entry.getKey());
            if(StringUtils.isNotEmpty(number)){
                PairList<String, Integer> children = entry.getValue();
                List<AggFactorMetadataItem> factorList = new ArrayList<>(children.size());
                // 跳过编码重复的子成员
                Set<String> checkRepeat = new HashSet<>(children.size());
                for (Pair<String, Integer> pair : children) {
                    // If two children share a number, only the first pair seen is turned into a
                    // factor.
                    if (checkRepeat.add(pair.p1)) {
                        factorList.add(OlapUtils.createAggFactorMetadataItem(pair.p1, pair.p2));
                    }
                }
                aggMap.put(number, factorList);
            }
        }
        if (!aggMap.isEmpty()) {
            OlapServiceHelper.batchRepairAggFactor(modelNum, dimNum, aggMap);
        }

        // The entity repair gets the numbers of all passed members, including shared ones skipped
        // above, but only when the model's CM006 parameter is on.
        if(DimEntityNumEnum.ENTITY.getNumber().equals(dimNum) && ConfigServiceHelper.getBoolParam(modelNum, "CM006")) {
            OlapServiceHelper.repairEntityWithParentFactor(modelNum, members.stream().map(x -> x.getString("number")).collect(Collectors.toSet()));
        }

        if(DimEntityNumEnum.ENTITY.getNumber().equals(dimNum) || DimEntityNumEnum.PROCESS.getNumber().equals(dimNum)) {
            OlapServiceHelper.setProcessShieldRule(modelNum);
        }

        if(DimEntityNumEnum.INTERCOMPANY.getNumber().equals(dimNum)) {
            ShareNodeStructSyncHelper.syncICNodeStorageType(modelId,
                    MemberReader.getDimensionIdByNum(modelId, dimNum));
        }
        // Runs for every dimension, after the dimension-specific steps.
        DimProcessEntity.aggEIRptAndEAdj(modelNum);
    }

    public static void repairModelByParents(String modelNum, String dimNum, boolean isAll, Collection<Long> parents) {
        // Returning on an empty list also keeps longNumbers.get(0) below from failing.
        if (CollectionUtils.isEmpty(parents)) {
            return;
        }
        String entityName = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        DynamicObjectCollection docs;
        if (isAll) {
            // Each parent's long number becomes a prefix filter. The filters are ORed, so each
            // passed parent and everything under it is loaded.
            List<String> longNumbers =
                    parents.stream()
                            .map(m -> MemberReader.findMemberById(modelNum, entityName, m).getLongNumber())
                            .collect(Collectors.toList());
            QFilter filter =
                    new QFilter("model.number", "=", modelNum)
                            .and("status", "!=", "A");
            QFilter nFilter = new QFilter("longnumber", "like", longNumbers.get(0) + "%");
            if (longNumbers.size() > 1) {
                for (int i = 1; i < longNumbers.size(); i++) {
                    nFilter.or(new QFilter("longnumber", "like", longNumbers.get(i) + "%"));
                }
            }
            // This query filters by model and status but not by dimension; entityName alone picks
            // the member table.
            docs = QueryServiceHelper.query(entityName, "id, number, parent.id, aggoprt, isleaf, storagetype", new QFilter[] {filter, nFilter});
        } else {
            // Without isAll, only the passed parents and their direct children are loaded.
            docs =
                    QueryServiceHelper.query(entityName, "id, number, parent.id, aggoprt, isleaf, storagetype",
                            new QFilter[] { new QFilter("id", "in", parents).or("parent", "in", parents),
                                    new QFilter("status", "!=", "A") });
            // 传入的父成员视为非叶子，其余视为叶子
            docs.forEach(e ->
                    e.set("isleaf", parents.contains(e.getLong("id")) ? 0 : 1));
        }
        // repairModelByScope would also do the entity, process and trailing model steps for an
        // empty list, so it is skipped when nothing was found.
        if (docs != null && docs.size() > 0) {
            repairModelByScope(modelNum, dimNum, isAll, docs);
        }
    }


    public static void repairModelByDim(String modelNum, String dimNum, boolean isAll) {
        String entityName = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        // Extended-structure members are never synced to OLAP.
        if ("bcm_structofextend".equals(entityName)) {
            return;
        }
        long modelId = MemberReader.findModelIdByNum(modelNum);
        if (ICVersionServiceHelper.isICVersion(modelId, dimNum)) {
            // Unlike repairModelByScope, this intercompany-version sync runs synchronously.
            ICVersionServiceHelper.batchSynchroMemberSlowEvolving(modelId);
            return;
        }

        QFilter filter = new QFilter("model.number", "=", modelNum);
        filter.and("dimension.number", "=", dimNum);
        filter.and("status", "!=", "A");
        
        /*
         * 排除汇率形态的成员
         */
        if ("bcm_entitymembertree".equals(entityName)) {
            filter.and("isexchangerate", "=", "0");
        }
        
        List<DynamicObject> memCollection =
                QueryServiceHelper.query(entityName, "id, number, parent.id, aggoprt, isleaf, storagetype",
                        filter.toArray());

        // The list holds every non-disabled member of the dimension, leaves included, so isAll
        // decides whether leaf storage types are sent.
        repairModelByScope(modelNum, dimNum, isAll, memCollection);

        // Only the year dimension gets its per-member shield rules rebuilt, after the storage and
        // factor repair.
        if(DimEntityNumEnum.YEAR.getNumber().equalsIgnoreCase(dimNum)){
            DynamicObject dimensionDy = QueryServiceHelper.queryOne("bcm_dimension", "id, model.id", new QFilter[] {new QFilter("model.number", "=", modelNum), new QFilter("number", "=", DimEntityNumEnum.YEAR.getNumber())});
            long dimensionId = dimensionDy.getLong("id");
            //同步成员穿透规则
            syncMemberShieldRule(modelId, dimensionId, memCollection);
        }
    }

    private static void syncMemberShieldRule(long modelId, long dimensionId, List<DynamicObject> members) {
        if(CollectionUtils.isEmpty(members)){
            return;
        }

        // Only members whose storage code equals the STORAGE or UNSHARE index are considered.
        // Members with no rule string are left untouched.
        members.stream().filter(x-> StorageTypeEnum.STORAGE.index.equals(x.getString("storagetype"))||StorageTypeEnum.UNSHARE.index.equals(x.getString("storagetype"))).forEach(x->{
            //获取成员的穿透规则
            String shieldDim = ShieldRuleBulider.getRuleStrByMem(dimensionId, x.get("id"));
            if(StringUtils.isNotEmpty(shieldDim)){
                // A new builder is created for each member that has a rule. The rule id it
                // resolves for the dimension and rule string is saved against that member's id.
                ShieldRuleBulider srb = new ShieldRuleBulider(modelId);
                long srid = srb.getShieldRule(dimensionId, shieldDim);
                srb.save(dimensionId, x.getLong("id"), srid);
            }
        });
    }

    /**
     * 获取超时时间，取参数 timeoutSeconds，若无法解析则使用默认时间
     * @param defaultTimeout 默认时间
     * @return 超时时间
     */
    public static int getTimeoutSeconds(int defaultTimeout){
        try {
            // Integer.parseInt also throws NumberFormatException on a null string, so a missing
            // parameter falls back to the default just like a non-numeric one.
            return Integer.parseInt(
                    ConfigServiceHelper.getStringParamNoModel("timeoutSeconds")
            );
        } catch (NumberFormatException ex) {
            return defaultTimeout;
        }
    }
}
