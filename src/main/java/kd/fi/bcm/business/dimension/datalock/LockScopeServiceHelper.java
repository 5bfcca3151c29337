/*
 * Keeps staged lock-scope records in the bcm_lockscope table, with their locked organizations in
 * bcm_lockscopeorg, and mirrors each record as a named lock data scope in the multidimensional
 * store through OlapServiceHelper. mergeCommit and multiDimLock create or update one record per
 * currency and plan sequence when a merge is submitted, and mergeBack removes organizations and
 * shrinks or deletes records when it is sent back. archiving replaces every scope of a scene, year
 * and period with one whole-period scope, and antiArchiving rebuilds the per-record scopes from
 * the stored fields. Member and organization maintenance methods adjust both stores when
 * organizations or dimension members change, and updateLockScopeToOlap rebuilds every scope of a
 * model. Records are linked to their OLAP scope by the stored scopename, and a period counts as
 * archived when a record of type ARCHIVING shares its scene_year_period combine key.
 */
package kd.fi.bcm.business.dimension.datalock;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.business.adjust.model.scope.DimensionVersionScope;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.LockScopeTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * Stateless static helper. The only shared members are the logger and the scope-name length limit,
 * so methods can be called from any caller without setup.
 */
public class LockScopeServiceHelper {
    private static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, LockScopeServiceHelper.class);
    /**
     * Upper bound on OLAP scope names built by getOlapScopeName. That method rejects a base key
     * longer than 43 characters (this value minus 6) and trims the generated id suffix so the full
     * name never exceeds 49 characters.
     */
    public static final int MAX_SCOPE_NAME_LENGTH = 49;

    /**
     * 查询分阶段锁定记录
     *
     * @param modelId 模型id
     * @param sceneNum  情景编码
     * @param yearNums  财年编码
     * @param periodNums 期间编码
     * @param orgNums   组织编码
     * @param currencyNums 币种编码
     */
    public static LockScope queryLockScope(long modelId, String sceneNum, Set<String> yearNums, Set<String> periodNums,
                                           Set<String> orgNums, Set<String> currencyNums){
        // Same query as the seven-argument overload with isLockDim fixed to true, so it shares
        // that overload's per-thread cache entry for equal arguments.
        return queryLockScope(modelId, sceneNum, yearNums, periodNums, orgNums, currencyNums, true);
    }

    /**
     * 查询分阶段锁定记录
     *
     * @param modelId 模型id
     * @param sceneNum  情景编码
     * @param yearNums  财年编码
     * @param periodNums 期间编码
     * @param orgNums   组织编码
     * @param currencyNums 币种编码
     */
    public static LockScope queryLockScope(long modelId, String sceneNum, Set<String> yearNums, Set<String> periodNums,
                                                 Set<String> orgNums, Set<String> currencyNums, boolean isLockDim){
        // The result is obtained through ThreadCache under a key built by concatenating the string
        // forms of every argument, and the lambda supplies the value. The key is built before
        // currencyNums is modified further down, so passing the same set object again after this
        // call yields a different key because the set then also holds the blank entry.
        return ThreadCache.get("QUERY_LOCK_SCOPE" +modelId+ sceneNum + yearNums + periodNums + orgNums + currencyNums + isLockDim,() -> {
            LockScope lockScope = new LockScope();
            // A model with no lock dimension (null or zero id) gets a LockScope marked as not
            // data-locked, and no lock-scope table is queried.
            Long lockDim = DataLockHelper.getLockDim(modelId);
            //没有设置锁定维度
            if(lockDim == null || lockDim == 0L){
                lockScope.setDataLock(false);
                return lockScope;
            }

            // Scene is matched exactly, while years and periods are matched against the given
            // sets, so one query covers every year and period combination the caller asks about.
            QFBuilder qf = new QFBuilder();
            qf.add("model", QCP.equals, modelId);
            qf.add("scene", QCP.equals, sceneNum);
            qf.add("year", QCP.in, yearNums);
            qf.add("period", QCP.in, periodNums);
            // The caller's currency set is modified in place: a single-space entry is added so
            // records stored with a blank currency match alongside the requested currencies. When
            // the set is null or empty no currency filter is applied at all and records of every
            // currency are returned.
            if(!CollectionUtils.isEmpty(currencyNums)){
                currencyNums.add(" ");
                qf.add("currency", QCP.in, currencyNums);
            }
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_lockscope", "id,scene,year,period,currency,stage.number,stage.name,scheme.name,lockdim,type", qf.toArray());
            // With no matching records the fresh LockScope is returned without initData being
            // called.
            if(CollectionUtils.isEmpty(doc)){
                return lockScope;
            }

            //找到所有的归档记录
            Set<String> archRecords = new HashSet<>(16);
            List<DynamicObject> archDynList = new ArrayList<>(16);
            // Archiving records are identified by their type and indexed by scene_year_period with
            // no currency, for example "S_FY1_P1", so any record in that period can be checked
            // against them.
            doc.stream().filter(e -> LockScopeTypeEnum.ARCHIVING.getValue().equals(e.getString("type")))
                    .forEach(e -> {
                        archRecords.add(getCombineKey(e.getString("scene"), e.getString("year"), e.getString("period"),
                                null));
                        archDynList.add(e);
                    });

            //所有非归档的
            Set<Long> antiArchScopeIds = new HashSet<>(16);
            List<DynamicObject> antiArchDynList = new ArrayList<>(16);
            // A record is kept as non-archived only when its scene_year_period key has no
            // archiving record among the results. The archiving record itself shares that key, so
            // it never lands in this list.
            doc.stream().filter(e -> !archRecords.contains(getCombineKey(e.getString("scene"), e.getString("year"), e.getString("period"), null)))
                    .forEach(e -> {
                        antiArchScopeIds.add(e.getLong("id"));
                        antiArchDynList.add(e);
                    });

            //查询非归档的组织，若未传组织，则查询所有的非归档组织
            QFBuilder qb = new QFBuilder();
            // Org rows are fetched only for non-archived record ids, because an archived period is
            // locked as a whole and has no per-organization scope.
            qb.add(new QFilter("lockscope.id", QCP.in, antiArchScopeIds)); //只查询非归档的记录
            //只保留传进来的组织，父子组织按分隔符拆分
            if(!CollectionUtils.isEmpty(orgNums)){
                Set<String> filterOrgNums = new HashSet<>(16);
                for(String orgNum : orgNums){
                    // An entry containing "_" is treated as a parent_child pair and both halves
                    // are matched, for example "P1_C1" adds "P1" and "C1". Only the first two
                    // parts are used, so further segments after a second separator are ignored.
                    if(orgNum.contains("_")){
                        String[] orgArray = orgNum.split("_");
                        filterOrgNums.add(orgArray[0]);
                        filterOrgNums.add(orgArray[1]);
                    }else {
                        filterOrgNums.add(orgNum);
                    }
                }
                qb.add(new QFilter("org", QCP.in, filterOrgNums));
            }

            //查询非归档的组织
            DynamicObjectCollection orgDoc = QueryServiceHelper.query("bcm_lockscopeorg",
                    "id,lockscope.id,org", qb.toArray());

            // The archived records, the non-archived records, their org rows and the isLockDim
            // flag are handed over together, and the LockScope instance is what the cache keeps
            // for this thread.
            lockScope.initData(archDynList, antiArchDynList, orgDoc, isLockDim);
            return lockScope;
        });
    }

    /**
     * 查询分阶段锁定记录
     *
     * @param modelId 模型id
     * @param sceneNum  情景编码
     * @param yearNums  财年编码
     * @param periodNums 期间编码
     * @param currencyNums 币种编码
     */
    public static LockScope queryLockScope(long modelId, String sceneNum, Set<String> yearNums, Set<String> periodNums,
                                                 Set<String> currencyNums){
        // Passes null organizations, so org rows of every non-archived record in the matched
        // periods are loaded.
        return queryLockScope(modelId, sceneNum, yearNums, periodNums, null, currencyNums, true);
    }

    /**
     * 合并提交后，按锁定方案和币种对组织进行锁定
     * @param modelId 模型id
     * @param sceneId 情景id
     * @param yearId 财年id
     * @param periodId 期间id
     * @param stageId 阶段id
     * @param currency2OrgNumbers 币种-组织编码
     */
    public static void mergeCommit(long modelId, long sceneId, long yearId, long periodId, long stageId, List<Pair<String, String>> currency2OrgNumbers ) {
        // A null or empty list means there is nothing to lock, so no lookups, locks or writes
        // happen.
        if(CollectionUtils.isEmpty(currency2OrgNumbers)){
            return;
        }
        // Ids are resolved to member nodes once, and their numbers are used for every later query,
        // record field, lock key and OLAP scope.
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNum, sceneId);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNum, yearId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelNum, periodId);
        // Submitting into an archived period is refused with a KDBizException before any plan
        // lookup or lock is taken.
        if(isExistArchiving(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber())){
            throw new KDBizException(String.format(ResManager.loadKDString("\u60c5\u666f%1$s\u3001\u8d22\u5e74%2$s\u3001\u671f\u95f4%3$s\u7684\u5206\u9636\u6bb5\u9501\u5b9a\u5df2\u5f52\u6863\uff0c\u4e0d\u5141\u8bb8\u63d0\u4ea4\u667a\u80fd\u5408\u5e76\uff0c\u8bf7\u53cd\u5f52\u6863\u540e\u518d\u64cd\u4f5c\u3002",
                    "LockScopeServiceHelper_7", "fi-bcm-business", new Object[0]), sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber()));
        }
        // Each pair is read as currency in p1 and organization number in p2.
        Set<String> orgNumbers = currency2OrgNumbers.stream().map(r -> r.p2).collect(Collectors.toSet());
        //组织对应的锁定方案
        Map<String, Long> dataLockPlanIds = DataLockHelper.getDataLockPlanIds(modelId, sceneId, yearId, periodId, stageId, orgNumbers);
        Map<Long, Set<String>> org2DataLockPlanIdMap = new HashMap<>(16);
        if(!dataLockPlanIds.isEmpty()){
            dataLockPlanIds.forEach((orgNumber, dataLockPlanId) ->
                    org2DataLockPlanIdMap.computeIfAbsent(dataLockPlanId, k -> new HashSet<>(16)).add(orgNumber));
        }
        // Organization to currency, keeping the first currency when an organization appears twice,
        // for example ("CNY","A") then ("USD","A") maps A to CNY only.
        Map<String, String> org2CurrencyNumberMap = currency2OrgNumbers.stream().collect(Collectors.toMap(k -> k.p2, v -> v.p1, (v1, v2)-> v1));

        // For each plan the organizations are regrouped by currency, for example plan 10 with A
        // and B in CNY and C in USD gives {CNY:{A,B}, USD:{C}}, and each plan is handled by a
        // separate multiDimLock call with its own locks and transaction.
        org2DataLockPlanIdMap.forEach((planId, lockOrgNumbers) -> {
            //同一个情景、财年、期间、阶段，按照币种进行分组
            Map<String, Set<String>> currency2OrgNumberMap = new HashMap<>(16);
            for(String lockOrgNumber : lockOrgNumbers){
                String currencyNumber = org2CurrencyNumberMap.get(lockOrgNumber);
                currency2OrgNumberMap.computeIfAbsent(currencyNumber, k -> new HashSet<>(16)).add(lockOrgNumber);
            }
            multiDimLock(modelId, sceneNode, yearNode, periodNode, stageId, planId, currency2OrgNumberMap);
        });
    }

    /**
     * 创建/更新多维度锁定记录
     * @param modelId 模型id
     * @param sceneNode 情景
     * @param yearNode 财年
     * @param periodNode 期间
     * @param stageId 阶段id
     * @param lockPlanId 锁定方案id
     * @param currencyOrgMap 币种-组织
     */
    private static void multiDimLock(long modelId, IDNumberTreeNode sceneNode, IDNumberTreeNode yearNode,
                                     IDNumberTreeNode periodNode, long stageId, long lockPlanId, Map<String, Set<String>> currencyOrgMap) {
        // Takes one distributed lock per currency for this stage. It then writes one record per
        // currency and plan entry, together with org rows, and pushes the matching scopes to the
        // cube. All locks are released in finally, including when taking them fails.
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Lock keys are built per currency with getLockKey, so two submissions for the same model,
        // scene, year, period, stage and currency exclude each other while different currencies
        // can proceed in parallel.
        AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.LockScopeLocker);
        currencyOrgMap.keySet().stream().map(item1 -> LockScopeServiceHelper.getLockKey(modelNum, sceneNode, yearNode, periodNode, stageId, item1))
                .forEach(lockKey -> locker.addPreparedLockKey(lockKey, ResManager.loadKDString("\u63d0\u4ea4\u5206\u9636\u6bb5\u9501\u5b9a", "LockScopeServiceHelper_1", "fi-bcm-business", new Object[0])));
        try{
            // batchRequest reports success per key. A single failed key raises a KDBizException,
            // which the outer catch rewraps with the same message while finally still releases
            // whatever was acquired.
            Map<String, Boolean> lockRes = locker.batchRequest();
            for (Map.Entry<String, Boolean> kv : lockRes.entrySet()) {
                if(!kv.getValue()) {
                    logger.error("\u83b7\u53d6\u5206\u5e03\u5f0f\u9501\u5931\u8d25\uff0clockKey=" + kv.getKey());
                    throw new KDBizException(ResManager.loadKDString("\u83b7\u53d6\u5206\u5e03\u5f0f\u9501\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002", "LockScopeServiceHelper_10", "fi-bcm-business", new Object[0]));
                }
            }

            List<DynamicObject> insertDoc = new ArrayList<>(16); //新增的维度锁定
            List<DynamicObject> updateDoc = new ArrayList<>(16); //更新的维度锁定
            List<MultiDimLockBean> orgRecs = new ArrayList<>(16);
            // Existing records for this stage and these currencies are loaded as full entities
            // ordered by dseq so they can be modified and saved back.
            DynamicObject[] lockScopeDoc = getLockScope(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(), stageId, currencyOrgMap.keySet());
            Map<String, DynamicObject> dbRecMap = new HashMap<>(16);
            Set<Long> lockScopeIds = new HashSet<>(16);
            // Existing records are indexed by getUniqueKey, which includes plan id and sequence,
            // for example "S_FY1_P1_CNY_10_2". A stored record under another plan for the same
            // stage therefore never matches and is left untouched here.
            Arrays.stream(lockScopeDoc).forEach(e2 -> {dbRecMap.put(getUniqueKey(sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(), e2.getString("currency"), e2.getLong("scheme.id"), e2.getInt("dseq")), e2);
                lockScopeIds.add(e2.getLong("id"));
            });
            // The organizations already stored per record are kept so that an updated OLAP scope
            // can cover both the old and the newly submitted organizations.
            Map<Long, Set<String>> lockOrgMap = getLockOrgNums(lockScopeIds);
            //处理逻辑
            Map<String, String> dimNumber2FiledMappings = DataLockHelper.getLockDimNumber2FiledMappings(modelId);
            // Each list element is one plan entry mapping dimension number to its scope, and the
            // element at index i becomes record sequence i+1. An empty list produces no records,
            // org rows or scopes for this plan.
            List<Map<String, DimensionVersionScope>> lockPlanDimScopeList = DataLockHelper.querySubmitLockScopeSetting(modelId, lockPlanId);
            for(Map.Entry<String, Set<String>> kv : currencyOrgMap.entrySet()){ //按币种分组
                //按序号分组
                for(int i = 0; i < lockPlanDimScopeList.size(); i++){
                    Map<String, DimensionVersionScope> multiDimScopeMap = lockPlanDimScopeList.get(i);
                    // Sequences start at 1, and mergeBack relies on this by reading plan entry
                    // dseq - 1.
                    int dseq = i + 1;;
                    Map<String, Set<String>> multiDimMembers = new HashMap<>(16);
                    multiDimScopeMap.forEach((dimensionNumber, dimScope) -> {
                        // Each dimension scope is resolved into concrete member numbers. These
                        // sets are both stored on the record and sent to the OLAP scope.
                        Set<String> members = dimScope.getResolveScopeMemNumSet(null);
                        multiDimMembers.put(dimensionNumber, members);
                    });
                    // This is the lookup key into dbRecMap, not the real OLAP scope name. The
                    // actual scope name used later comes from the record's scopename field.
                    String olapScopeName = getUniqueKey(sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(), kv.getKey(), lockPlanId, dseq);
                    DynamicObject dyn = dbRecMap.get(olapScopeName);
                    // An existing record is reused: plan and sequence are rewritten, and every
                    // mapped lock field is replaced by the JSON of the resolved members, or null
                    // when a dimension has no members in this plan entry.
                    if(dyn != null){
                        updateDoc.add(dyn);
                        dyn.set("scheme", lockPlanId);
                        dyn.set("dseq", dseq);
                        // Clearing the preset lock fields first keeps values from dimensions that
                        // are no longer in the plan entry from surviving the update, and it also
                        // stamps the modifier and modification time.
                        resetLockScopeNull(dyn);
                        dimNumber2FiledMappings.forEach((dimNumber, fieldName) -> {
                            Set<String> memberScope = multiDimMembers.getOrDefault(dimNumber, Collections.emptySet());
                            dyn.set(fieldName, memberScope.isEmpty() ? null : SerializationUtils.toJsonString(memberScope));
                        });
                        orgRecs.add(new MultiDimLockBean(dyn, kv.getValue(), multiDimMembers, false));
                    }else{
                        // No matching record: a new normal-type record is built with a fresh scope
                        // name, which contains a newly generated id, and it is flagged as new so a
                        // scope is created rather than updated.
                        DynamicObject newDyn = createLockScopeDyn(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(), stageId, kv.getKey(), lockPlanId,
                                multiDimMembers, dimNumber2FiledMappings, LockScopeTypeEnum.NORMAL, dseq);
                        insertDoc.add(newDyn);
                        orgRecs.add(new MultiDimLockBean(newDyn, kv.getValue(), multiDimMembers, true));
                    }
                }
            }
            //判断是否超过了最大的锁定记录
            Long maxCount = ParamSettingServiceHelper.getInt(modelId, "lockDataSize");
            if((LockScopeServiceHelper.getOlapLockSize(modelNum) + insertDoc.size()) > maxCount){
                throw new KDBizException(String.format(ResManager.loadKDString("\u591a\u7ef4\u5e93\u9501\u5b9a\u8bb0\u5f55\u5df2\u6ee1%s\u6761\uff0c\u8bf7\u5148\u64cd\u4f5c\u671f\u95f4\u5f52\u6863\u540e\u518d\u63d0\u4ea4\u7ec4\u7ec7\u6d41\u7a0b\u3002",
                        "LockScopeServiceHelper_11", "fi-bcm-business", new Object[0]), maxCount));
            }

            // Updates are written before inserts, and org rows are built only after the save, so
            // each org row reads the id from its lock record object.
            try (TXHandle tx = TX.required()) {
                try{
                    //事务中
                    //1.插入到关系数据库
                    SaveServiceHelper.update(updateDoc.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(insertDoc.toArray(new DynamicObject[0]));
                    //2.新增锁定组织
                    List<DynamicObject> orgDoc = new ArrayList<>(16);
                    //3.更新到多维库
                    Map<String, Map<String, String[]>> insetLockDimScopes = new HashMap<>(16);
                    Map<String, Map<String, String[]>> updateLockDimScopes = new HashMap<>(16);
                    for(MultiDimLockBean item : orgRecs){
                        for(String orgNum : item.getOrgNumberSet()){
                            // One bcm_lockscopeorg row is created per submitted organization of
                            // each record, pointing at the record id.
                            DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("bcm_lockscopeorg");
                            newDyn.set("model", modelId);
                            newDyn.set("lockscope", item.getLockRecord().getLong("id"));
                            newDyn.set("org", orgNum);
                            orgDoc.add(newDyn);
                        }
                        // OLAP scopes are keyed by the record's stored scopename, which is what
                        // ties the relational record to its multidimensional scope.
                        String olapScopeName = item.getLockRecord().getString("scopename");
                        // A new record's scope covers only the submitted organizations. For an
                        // existing record the stored organizations and the submitted ones are
                        // merged so the rewritten scope keeps earlier locks, for example stored
                        // {A} plus submitted {B} gives {A,B}.
                        if(item.isNewAdd()){
                            Map<String, String[]> lockDimMap = createLockDimScope(modelNum, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(),
                                    item.getLockRecord().getString("currency"), item.getOrgNumberSet(), item.getDimMembers());
                            insetLockDimScopes.put(olapScopeName, lockDimMap);
                        }else{
                            Set<String> orgNumSet = lockOrgMap.getOrDefault(item.getLockRecord().getLong("id"), new HashSet<>(1));
                            orgNumSet.addAll(item.getOrgNumberSet());
                            Map<String, String[]> lockDimMap = createLockDimScope(modelNum, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(),
                                    item.getLockRecord().getString("currency"), orgNumSet, item.getDimMembers());
                            updateLockDimScopes.put(olapScopeName, lockDimMap);
                        }
                    }
                    // Org rows are saved in one batch, and OLAP create and update are called only
                    // when there is something to send.
                    SaveServiceHelper.save(orgDoc.toArray(new DynamicObject[0]));
                    if(!CollectionUtils.isEmpty(insetLockDimScopes))
                        OlapServiceHelper.createLockDataScope(modelNum, insetLockDimScopes);
                    if(!CollectionUtils.isEmpty(updateLockDimScopes))
                        OlapServiceHelper.updateLockDataScope(modelNum, updateLockDimScopes);
                }catch (Throwable t){
                    tx.markRollback();
                    logger.error(String.format("%s_%s_%s_%s\uff0c\u63d0\u4ea4\u64cd\u4f5c\u5206\u9636\u6bb5\u9501\u5b9a\u8303\u56f4\u51fa\u9519\u3002", modelNum, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber()), t);
                    throw new KDBizException(ResManager.loadKDString("\u6d41\u7a0b\u63d0\u4ea4\uff0c\u5206\u9636\u6bb5\u9501\u5b9a\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "LockScopeServiceHelper_20", "fi-bcm-business", new Object[0]));
                }
            }
        }catch (Exception e){
            logger.error("multiDimLock error:", e);
            throw new KDBizException(e.getMessage());
        }finally {
            // Releasing in finally covers success, lock failure and write failure alike.
            locker.batchRelease();
        }
    }

    //重置预置锁定字段的值，并更新修改信息
    private static void resetLockScopeNull(DynamicObject lockRecord) {
        // Every preset lock field is nulled, then the record is stamped with the current time and
        // user. Callers refill only the fields mapped to lock dimensions afterwards.
        for(String fieldName : DataLockHelper.PRESET_LOCK_FILED){
            lockRecord.set(fieldName, null);
        }
        lockRecord.set("modifytime", TimeServiceHelper.now());
        lockRecord.set("modifier", RequestContext.getOrCreate().getCurrUserId());
    }

    //获取多维库锁定记录的条数
    private static int getOlapLockSize(String modelNum) {
        // The OLAP store returns the existing scope names as JSON, and their count is the number
        // of lock scopes. If parsing fails the error is logged and 0 is returned, so the capacity
        // check then counts only new inserts.
        String setString = OlapServiceHelper.queryLockScope(modelNum);
        int size = 0;
        try{
            Set<String> allScopeNames = SerializationUtils.fromJsonString(setString, Set.class);
            size = allScopeNames.size();
        }catch (Exception e){
            logger.error("Serialize.formJsonString error, setString=" + setString, e);
        }
        return size;
    }

    /**
     * 获取锁定维度的维度编码
     * @param modelId 业务模型id
     */
    public static String getLockDimNumber(long modelId) {
        // Unlike getLockDimNumber_HasEmpty, a missing lock dimension (null or zero id) is an error
        // here: it is logged with the model id and raised as a KDBizException.
        Long lockDim = DataLockHelper.getLockDim(modelId);
        if(lockDim == null || lockDim == 0L){
            logger.error(String.format("\u4f53\u7cfb\uff1a%s\uff0c\u6ca1\u6709\u627e\u5230\u9501\u5b9a\u7ef4\u5ea6\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002", modelId));
            throw new KDBizException(ResManager.loadKDString("\u6ca1\u6709\u627e\u5230\u9501\u5b9a\u7ef4\u5ea6\uff0c\u8bf7\u68c0\u67e5\u7ef4\u5ea6\u914d\u7f6e\u3002", "LockScopeServiceHelper_3", "fi-bcm-business", new Object[0]));
        }
        return MemberReader.getDimensionNumById(lockDim);
    }

    /**
     * 获取锁定维度的维度编码，没有锁定维度时返回空字符串
     * @param modelId 业务模型id
     */
    public static String getLockDimNumber_HasEmpty(long modelId) {
        // Returns an empty string instead of throwing when the model has no lock dimension.
        Long lockDim = DataLockHelper.getLockDim(modelId);
        if(lockDim == null || lockDim == 0L){
            return "";
        }
        return MemberReader.getDimensionNumById(lockDim);
    }

    //是否存在锁定维度
    public static boolean isExistLockDim(long modelId) {
        Long lockDim = DataLockHelper.getLockDim(modelId);
        // True only for a non-null, non-zero lock dimension id, the same test used by the query
        // and getter methods.
        return !(lockDim == null || lockDim == 0L);
    }

    //打回分阶段锁定
    public static void mergeBack(long modelId, long sceneId, long yearId, long periodId, long stageId, List<Pair<String/* currency */, String/* org number */>> currencyOrgs) {
        // Sending back is the reverse of submitting: organizations are removed from the records of
        // this stage. A record that loses all organizations, or whose sequence no longer exists in
        // its plan, is deleted and its OLAP scope dropped. Null or empty input does nothing.
        if(CollectionUtils.isEmpty(currencyOrgs)){
            return;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNum, sceneId);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNum, yearId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelNum, periodId);

        // Sending back into an archived period is refused before any lock is taken.
        if(isExistArchiving(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber())){
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s\u60c5\u666f%2$s\u8d22\u5e74%3$s\u671f\u95f4\u7684\u5206\u9636\u6bb5\u9501\u5b9a\u5df2\u5f52\u6863\uff0c\u4e0d\u5141\u8bb8\u6253\u56de\u667a\u80fd\u5408\u5e76\uff0c\u8bf7\u53cd\u5f52\u6863\u540e\u518d\u64cd\u4f5c\u3002",
                    "LockScopeServiceHelper_8", "fi-bcm-business", new Object[0]), sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber()));
        }

        // Maps lock dimension numbers to record field names, used below when member fields are
        // rewritten from the current plan.
        Map<String, String> dimNumber2FiledMappings = DataLockHelper.getLockDimNumber2FiledMappings(modelId);
        Map<String, Set<String>> currencyOrgMap = new HashMap<>(16);
        // Organizations are grouped by currency, and duplicate pairs collapse into one set entry.
        for(Pair<String, String> item : currencyOrgs){
            currencyOrgMap.computeIfAbsent(item.p1, k -> new HashSet<>(16)).add(item.p2);
        }
        //获取锁定的key
        AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.LockScopeLocker);
        // The same keys as multiDimLock are used, so a submit and a send-back for the same stage
        // and currency cannot run at the same time.
        currencyOrgMap.keySet().stream().map(item1 -> LockScopeServiceHelper.getLockKey(modelNum, sceneNode, yearNode, periodNode, stageId, item1))
                .forEach(lockKey -> locker.addPreparedLockKey(lockKey, ResManager.loadKDString("\u6253\u56de\u5206\u9636\u6bb5\u9501\u5b9a", "LockScopeServiceHelper_2", "fi-bcm-business", new Object[0])));
        try {
            Map<String, Boolean> lockRes = locker.batchRequest();
            for (Map.Entry<String, Boolean> kv : lockRes.entrySet()) {
                if(!kv.getValue()) {
                    logger.error("\u83b7\u53d6\u5206\u5e03\u5f0f\u9501\u5931\u8d25\uff0clockKey=" + kv.getKey());
                    throw new KDBizException(ResManager.loadKDString("\u83b7\u53d6\u5206\u5e03\u5f0f\u9501\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002", "LockScopeServiceHelper_10", "fi-bcm-business", new Object[0]));
                }
            }

            DynamicObject[] lockScopeDoc = getLockScope(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(), stageId, currencyOrgMap.keySet());
            // Nothing stored for this stage and these currencies: the case is logged and the
            // method returns, with the locks still released in finally.
            if(lockScopeDoc == null || lockScopeDoc.length == 0){
                logger.error(String.format("%s_%s_%s_%s_%s\uff0c\u6ca1\u6709\u627e\u5230\u9501\u5b9a\u8bb0\u5f55\u3002", modelId, sceneId, yearId, periodId, stageId));
                return;
            }
            // Records are sorted by sequence and then grouped by plan id, so each plan's list is
            // in ascending dseq order and its plan setting is queried once.
            Map<Long, List<DynamicObject>> groupedByScheme = Arrays.stream(lockScopeDoc).sorted(Comparator.comparing(e2 -> e2.getInt("dseq"), Comparator.nullsFirst(Integer::compareTo))).collect(Collectors.groupingBy(e2 -> e2.getLong("scheme.id")));
            Set<Long> lockScopeIds = Arrays.stream(lockScopeDoc).map(e2 -> e2.getLong("id")).collect(Collectors.toSet());
            // Org rows are kept as entities rather than numbers because their ids are needed to
            // delete exactly the rows being removed.
            Map<Long, Set<DynamicObject>> lockOrgMap = getLockOrgs(lockScopeIds);
            //因为打回组织后，可能导致记录减少，所以此处需要进行梳理
            List<DynamicObject> updateDoc = new ArrayList<>(16);
            Set<Long> needToDelScope = new HashSet<>(16);
            Set<Long> needToDelOrg = new HashSet<>(16);
            Set<String> dropScopeNames = new HashSet<>(16);
            Map<String, Map<String, String[]>> lockScopeMap = new HashMap<>(16);
            for(Map.Entry<Long, List<DynamicObject>> entry : groupedByScheme.entrySet()){
                Long oldLockPlanId = entry.getKey();
                // The plan's current setting is reloaded, and its size is the highest sequence
                // still valid for records of this plan.
                List<Map<String, DimensionVersionScope>> lockPlanDimScopeList = DataLockHelper.querySubmitLockScopeSetting(modelId, oldLockPlanId);
                int lockPlanLockMaxCount = lockPlanDimScopeList.size();
                for(DynamicObject dyn : entry.getValue()){
                    int dseq = dyn.getInt("dseq");
                    // Records beyond the current plan size, or of a plan that now has no entries,
                    // are deleted together with their OLAP scope no matter which organizations
                    // they hold. For example, with 2 plan entries a record with dseq 3 is dropped.
                    if(lockPlanLockMaxCount == 0 || dseq > lockPlanLockMaxCount){ //删除多余的数据【过期的数据】
                        dropScopeNames.add(dyn.getString("scopename"));
                        needToDelScope.add(dyn.getLong("id"));
                    }else{
                        // Only records whose currency has organizations to remove are touched, and
                        // the others are left as they are.
                        Set<String> delOrgNumbers = currencyOrgMap.get(dyn.getString("currency"));
                        if(CollectionUtils.isEmpty(delOrgNumbers)){
                            continue;
                        }
                        Set<DynamicObject> dbOrgs = lockOrgMap.get(dyn.getLong("id"));
                        // A record with no org rows at all is deleted together with its scope.
                        if(CollectionUtils.isEmpty(dbOrgs)){//删除锁定记录
                            dropScopeNames.add(dyn.getString("scopename"));
                            needToDelScope.add(dyn.getLong("id"));
                        }else{
                            // Matching org rows are queued for deletion and removed from the
                            // in-memory set, so the set afterwards holds exactly the organizations
                            // that stay locked.
                            Iterator<DynamicObject> orgDyIterator = dbOrgs.iterator();
                            while (orgDyIterator.hasNext()){
                                DynamicObject orgDyn = orgDyIterator.next();
                                if(delOrgNumbers.contains(orgDyn.getString("org"))){
                                    needToDelOrg.add(orgDyn.getLong("id"));
                                    orgDyIterator.remove();
                                }
                            }

                            // If every organization was removed the record and its scope go.
                            // Otherwise the record is kept and rewritten.
                            if(CollectionUtils.isEmpty(dbOrgs)){ //删除锁定记录
                                dropScopeNames.add(dyn.getString("scopename"));
                                needToDelScope.add(dyn.getLong("id"));
                            }else{
                                // Plan entry dseq - 1 gives the current dimension scopes for this
                                // record's sequence, so surviving records also pick up plan
                                // changes made since submission.
                                Map<String, DimensionVersionScope> multiDimScopeMap = lockPlanDimScopeList.get(dseq - 1);
                                Map<String, Set<String>> multiDimMembers = new HashMap<>(16);
                                multiDimScopeMap.forEach((dimensionNumber, dimScope) -> {
                                    Set<String> members = dimScope.getResolveScopeMemNumSet(null);
                                    multiDimMembers.put(dimensionNumber, members);
                                });
                                resetLockScopeNull(dyn);
                                dimNumber2FiledMappings.forEach((dimNumber, fieldName) -> {
                                    Set<String> memberScope = multiDimMembers.getOrDefault(dimNumber, Collections.emptySet());
                                    dyn.set(fieldName, memberScope.isEmpty() ? null : SerializationUtils.toJsonString(memberScope));
                                });
                                updateDoc.add(dyn);
                                // The scope is rebuilt from the remaining organizations only, for
                                // example stored {A,B} minus sent-back {A} gives a scope for {B}.
                                lockScopeMap.put(dyn.getString("scopename"), createLockDimScope(modelNum, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(),
                                        dyn.getString("currency"), dbOrgs.stream().map(e2 -> e2.getString("org")).collect(Collectors.toSet()), multiDimMembers));
                            }
                        }
                    }
                }
            }
            //处理事务
            try (TXHandle tx = TX.required()) {
                // Updates, then record deletes, then org-row deletes, then OLAP updates and drops.
                // On failure the transaction is marked for rollback and a generic KDBizException
                // is raised.
                try{
                    //事务中
                    SaveServiceHelper.update(updateDoc.toArray(new DynamicObject[0]));
                    DeleteServiceHelper.delete("bcm_lockscope", new QFilter[]{new QFilter("id", QCP.in, needToDelScope)});
                    DeleteServiceHelper.delete("bcm_lockscopeorg", new QFilter[]{new QFilter("id", QCP.in, needToDelOrg)});
                    //更新多维库中的数据
                    if(!CollectionUtils.isEmpty(lockScopeMap))
                        OlapServiceHelper.updateLockDataScope(modelNum, lockScopeMap);
                    if(!CollectionUtils.isEmpty(dropScopeNames))
                        OlapServiceHelper.dropLockDataScope(modelNum, dropScopeNames);
                }catch (Throwable t){
                    tx.markRollback();
                    logger.error(String.format("%s_%s_%s_%s\uff0c\u6253\u56de\u64cd\u4f5c\u5206\u9636\u6bb5\u9501\u5b9a\u8303\u56f4\u51fa\u9519\u3002", modelNum, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber()), t);
                    throw new KDBizException(ResManager.loadKDString("\u6d41\u7a0b\u6253\u56de\uff0c\u66f4\u65b0\u5206\u9636\u6bb5\u9501\u5b9a\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "LockScopeServiceHelper_19", "fi-bcm-business", new Object[0]));
                }
            }
        }catch (Exception e){
            // The cause is logged and rethrown as a KDBizException carrying its message, and the
            // locks are released in finally.
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }finally {
            locker.batchRelease();
        }
    }

    /**
     * 归档
     * @param modelId 体系id
     * @param sceneId 情景id
     * @param yearId 财年id
     * @param periodId 期间id
     */
    public static void archiving(long modelId, long sceneId, long yearId, long periodId) {
        // Archiving locks a whole scene, year and period: the per-record scopes are dropped from
        // the OLAP store and replaced by one scope covering every currency, entity and lock
        // dimension.
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNum, sceneId);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNum, yearId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelNum, periodId);
        //判断是否已经归档
        if(isExistArchiving(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber())){
            logger.error(String.format(ResManager.loadKDString("\u4f53\u7cfb\uff1a%s\uff0c\u5df2\u5b58\u5728\u5f52\u6863\u8bb0\u5f55\uff0c\u8df3\u8fc7\u5f52\u6863\u3002", "LockScopeServiceHelper_4", "fi-bcm-business", new Object[0]), modelId));
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s\u60c5\u666f%2$s\u8d22\u5e74%3$s\u671f\u95f4\u5df2\u5f52\u6863\uff0c\u65e0\u6cd5\u518d\u64cd\u4f5c\u5f52\u6863\u3002",
                    "LockScopeServiceHelper_14", "fi-bcm-business", new Object[0]), sceneNode.getName(), yearNode.getName(), periodNode.getName()));
        }

        //查询所有的锁定记录
        DynamicObjectCollection lockScopes = getAllLockScope(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber());
        // Archiving requires at least one lock-scope record for the period, otherwise a
        // KDBizException naming scene, year and period is raised.
        if(CollectionUtils.isEmpty(lockScopes)){
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s\u60c5\u666f%2$s\u8d22\u5e74%3$s\u671f\u95f4\uff0c\u4e0d\u5b58\u5728\u5206\u6bb5\u9501\u5b9a\u8bb0\u5f55\uff0c\u65e0\u6cd5\u64cd\u4f5c\u5f52\u6863\u3002",
                    "LockScopeServiceHelper_12", "fi-bcm-business", new Object[0]), sceneNode.getName(), yearNode.getName(), periodNode.getName()));
        }
        // Names of every record in the period, across all stages, currencies and plans, so all of
        // their OLAP scopes are dropped together.
        Set<String> scopeNames = lockScopes.stream().map(e -> e.getString("scopename")).collect(Collectors.toSet());
        // The archiving record has no currency, stage, scheme or member fields and sequence 0. Its
        // scope name is scene_year_period followed by a generated id.
        DynamicObject lockScopeDyn = createLockScopeDyn(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(),
                null, null, null, null, null, LockScopeTypeEnum.ARCHIVING, 0);
        Map<String, Map<String, String[]>> lockDimScopes = new HashMap<>(1);
        // With null currency, organizations and members every dimension except scene, year and
        // period becomes "*", so the single scope locks the entire period.
        lockDimScopes.put(lockScopeDyn.getString("scopename"), createLockDimScope(modelNum, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(),
                null, null, null));

        //事务中
        try (TXHandle tx = TX.required()) {
            // The ordinary records stay in the table while only their OLAP scopes are dropped,
            // which is what lets antiArchiving rebuild them later.
            try{
                //1.保存锁定范围
                SaveServiceHelper.save(new DynamicObject[]{lockScopeDyn});
                //2.将多维库中的历史锁定范围全部删除
                if(!CollectionUtils.isEmpty(scopeNames)) {
                    OlapServiceHelper.dropLockDataScope(modelNum, scopeNames);
                }
                //3.保存到多维库中
                if(!lockDimScopes.isEmpty())
                    OlapServiceHelper.createLockDataScope(modelNum, lockDimScopes);
            }catch (Throwable t){
                tx.markRollback();
                logger.error(String.format("%s_%s_%s_%s\uff0c\u5f52\u6863\u51fa\u9519\u3002", modelNum, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber()), t);
                throw new KDBizException(ResManager.loadKDString("\u5206\u9636\u6bb5\u9501\u5b9a\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "LockScopeServiceHelper_6", "fi-bcm-business", new Object[0]));
            }
        }
    }

    /**
     * 反归档，删除归档记录，并将非归档的锁定范围重新写入多维库
     * @param modelId 体系id
     * @param secneId 情景id
     * @param yearId 财年id
     * @param periodId 期间id
     */
    public static void antiArchiving(long modelId, long secneId, long yearId, long periodId) {
        // Reverses archiving: the archiving record and its scope are removed, and each ordinary
        // record's scope is rebuilt from its stored currency, organizations and member fields.
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNum, secneId);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNum, yearId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelNum, periodId);
        // Field-to-dimension mapping used to read the JSON member lists back out of each record.
        Map<String, String> filedName2LockDimNumberMappings = DataLockHelper.getFiledName2LockDimNumberMappings(modelId);
        //判断是否归档，不存在则不需要执行
        if(!isExistArchiving(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber())){
            logger.error(String.format(ResManager.loadKDString("\u4f53\u7cfb\uff1a%s\uff0c\u6ca1\u6709\u5b58\u5728\u5f52\u6863\u8bb0\u5f55\uff0c\u8df3\u8fc7\u53cd\u5f52\u6863\u3002", "LockScopeServiceHelper_5", "fi-bcm-business", new Object[0]), modelId));
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s\u60c5\u666f%2$s\u8d22\u5e74%3$s\u671f\u95f4\uff0c\u4e0d\u5b58\u5728\u5df2\u5f52\u6863\u7684\u5206\u6bb5\u9501\u5b9a\u8bb0\u5f55\uff0c\u65e0\u6cd5\u64cd\u4f5c\u53cd\u5f52\u6863\u3002",
                    "LockScopeServiceHelper_13", "fi-bcm-business", new Object[0]), sceneNode.getName(), yearNode.getName(), periodNode.getName()));
        }

        //查询所有的锁定记录
        DynamicObjectCollection lockScopes = getAllLockScope(modelId, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber());
        //查询锁定记录的组织
        Map<Long, Set<String>> lockOrgMap = getLockOrgNums(lockScopes.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
        Map<String, Map<String, String[]>> lockDimScopes = new HashMap<>(16);
        String archScopeName = "";
        long archScopeId = 0L;
        Set<String> reBackScopeNames = new HashSet<>(16);
        for(DynamicObject dyn : lockScopes){
            // The archiving record's id and scope name are remembered for deletion and are not
            // rebuilt.
            if(LockScopeTypeEnum.ARCHIVING.getValue().equals(dyn.getString("type"))){
                archScopeName = dyn.getString("scopename");
                archScopeId = dyn.getLong("id");
            }else{
                Map<String, Set<String>> multiDimMembers = new HashMap<>(16);
                filedName2LockDimNumberMappings.forEach((fieldName, dimNumber) -> {
                    String memberScopeStr = dyn.getString(fieldName);
                    // Only fields that map to a dimension and hold a non-empty value are read.
                    // Dimensions without stored members end up as "*" in the rebuilt scope.
                    if(dimNumber != null && StringUtils.isNotEmpty(memberScopeStr)){
                        Set<String> members = SerializationUtils.fromJsonString(memberScopeStr, Set.class);
                        multiDimMembers.put(dimNumber, members);
                    }
                });
                reBackScopeNames.add(dyn.getString("scopename"));
                // A record without org rows gets an empty set here, which createLockDimScope turns
                // into an empty Entity array rather than "*".
                lockDimScopes.put(dyn.getString("scopename"), createLockDimScope(modelNum, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber(),
                        dyn.getString("currency"), lockOrgMap.getOrDefault(dyn.getLong("id"), new HashSet<>(1)), multiDimMembers));
            }
        }
        //事务中
        try (TXHandle tx = TX.required()) {
            try {
                // Inside the transaction the archiving record is deleted by id and its scope
                // dropped. The ordinary scopes are dropped and then created again under their
                // stored names.
                DeleteServiceHelper.delete("bcm_lockscope", new QFilter[]{new QFilter("id", QCP.equals, archScopeId)});
                if(!StringUtils.isBlank(archScopeName)){
                    OlapServiceHelper.dropLockDataScope(modelNum, Sets.newHashSet(archScopeName));
                }
                if(!lockDimScopes.isEmpty()){
                    OlapServiceHelper.dropLockDataScope(modelNum, reBackScopeNames);
                    OlapServiceHelper.createLockDataScope(modelNum, lockDimScopes);
                }
            } catch (Throwable t) {
                tx.markRollback();
                logger.error(String.format("%s_%s_%s_%s\uff0c\u53cd\u5f52\u6863\u51fa\u9519\u3002", modelNum, sceneNode.getNumber(), yearNode.getNumber(), periodNode.getNumber()), t);
                throw new KDBizException(ResManager.loadKDString("\u5206\u9636\u6bb5\u9501\u5b9a\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "LockScopeServiceHelper_6", "fi-bcm-business", new Object[0]));
            }
        }
    }

    /**
     * 组织新增后添加到非归档的锁定范围中
     * @param modelId 体系id
     * @param orgMap map<key, value> key=orgNumber value所有下级组织
     */
    public static void addOrgToLockScope(long modelId, Map<String, Set<String>> orgMap) {
        // Null map: nothing to add.
        if(orgMap == null){
            return;
        }
        if(!isExistLockDim(modelId)){
            //没有锁定维度，就不需要操作
            return;
        }
        // The entry keyed "Entity" is removed from the caller's map and never processed. If
        // nothing else remains the method returns.
        orgMap.remove("Entity");
        if(orgMap.isEmpty()){
            return;
        }
        //查询组织所在的锁定范围
        QFBuilder qf = new QFBuilder();
        // Finds the org rows of this model whose organization is one of the parents in the map,
        // meaning a parent already locked somewhere.
        qf.add("lockscope.model", QCP.equals, modelId);
        qf.add("org", QCP.in, orgMap.keySet());
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_lockscopeorg", "id,lockscope.id,org", qf.toArray());
        if(CollectionUtils.isEmpty(doc)){
            return;
        }
        // Groups the locked parents by lock-scope record id.
        Map<Long, Set<String>> lockOrgMap = new HashMap<>(16);
        for(DynamicObject dyn : doc){
            lockOrgMap.computeIfAbsent(dyn.getLong("lockscope.id"), k-> new HashSet<>(16)).add(dyn.getString("org"));
        }
        //查询组织所在的锁定范围记录
        DynamicObjectCollection lockScopeDoc = QueryServiceHelper.query("bcm_lockscope", "id,scene,year,period,scopename,type",
                new QFilter[]{new QFilter("id", QCP.in, lockOrgMap.keySet())});
        //所有归档的
        Set<String> archRecords = QueryServiceHelper.query("bcm_lockscope", "id,scene,year,period,scopename",
                new QFilter[]{new QFilter("model", QCP.equals, modelId), new QFilter("type", QCP.equals, LockScopeTypeEnum.ARCHIVING.getValue())})
                .stream().map(e -> getCombineKey(e.getString("scene"), e.getString("year"), e.getString("period"), null)).collect(Collectors.toSet());
        // Archived periods are collected for the whole model, and records in those periods are
        // skipped because their period is locked as a whole already.
        List<Pair<Long, String>> antiArchScope = lockScopeDoc.stream()
                .filter(e -> !archRecords.contains(getCombineKey(e.getString("scene"), e.getString("year"), e.getString("period"), null)))
                .map(e -> Pair.onePair(e.getLong("id"), e.getString("scopename")))
                .collect(Collectors.toList());
        if(CollectionUtils.isEmpty(antiArchScope)){
            return;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<String, Map<String, String[]>> lockDimScopes = new HashMap<>(16);
        // For each non-archived record, every new child of each locked parent becomes a
        // parent_child member. For example a locked parent P with map entry P to {C1,C2} adds
        // "P_C1" and "P_C2" to that record's scope.
        for(Pair<Long, String> item : antiArchScope){
            Set<String> parents = lockOrgMap.get(item.p1); //获取父组织
            if(CollectionUtils.isEmpty(parents)){
                continue;
            }
            Set<String> parentChilds = new HashSet<>(16);
            for(String parent : parents){
                Set<String> childs = orgMap.get(parent);
                if(CollectionUtils.isEmpty(childs)){
                    continue;
                }
                childs.forEach(e -> parentChilds.add(parent + "_" + e));
            }
            if(!CollectionUtils.isEmpty(parentChilds)){
                // Only the Entity members are filled. Every other dimension is left null, since
                // createMemberLockScope receives an empty member map.
                lockDimScopes.put(item.p2, createMemberLockScope(modelId, parentChilds, new HashMap<>(16)));
            }
        }
        if(!lockDimScopes.isEmpty()){
            // Only the OLAP scopes are extended. No rows are added to bcm_lockscopeorg, because
            // the stored rows hold the parent numbers.
            OlapServiceHelper.addLockDataScopeMember(modelNum, lockDimScopes);
        }
    }

    /**
     * 删除组织时，删除组织锁定记录
     * @param modelId 体系id
     * @param orgNums 组织编码
     */
    public static void removeOrgToLockScope(long modelId, Set<String> orgNums) {
        // Null or empty input and models without a lock dimension are no-ops.
        if(orgNums == null || orgNums.isEmpty()){
            return;
        }
        if(!isExistLockDim(modelId)){
            //没有锁定维度，就不需要操作
            return;
        }
        //处理编码，如果是合并的组织，则值包含子分隔符，所以需要进行按照分隔符进行处理
        Set<String> inDbOrgNums = orgNums.stream().map(e2 -> e2.contains("_") ? e2.split("_")[0] : e2).collect(Collectors.toSet());

        //查询组织所在的锁定范围
        QFBuilder qf = new QFBuilder();
        // Stored org rows hold plain numbers, so a parent_child entry is looked up by its parent
        // part: "P_C" and "P" both look up rows for "P".
        qf.add("lockscope.model", QCP.equals, modelId);
        qf.add("org", QCP.in, inDbOrgNums);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_lockscopeorg", "id,lockscope.id,org", qf.toArray());
        if(CollectionUtils.isEmpty(doc)){ //判断是本次删除的组织在系统中是否存在
            return;
        }

        //获取系统中已存在的所有数据
        Set<Long> lockScopeIds = new HashSet<>(16);
        Set<Long> lockOrgIds = new HashSet<>(16);
        // Collects both the affected record ids and the exact org row ids to delete.
        for(DynamicObject dyn : doc){
            lockScopeIds.add(dyn.getLong("lockscope.id"));
            lockOrgIds.add(dyn.getLong("id"));
        }
        //找到所有的锁定范围
        DynamicObjectCollection lockScopeDoc = QueryServiceHelper.query("bcm_lockscope", "id,scene,year,period,scopename,type",
                new QFilter[]{new QFilter("id", QCP.in, lockScopeIds)});
        //所有归档的
        Set<String> archRecords = QueryServiceHelper.query("bcm_lockscope", "id,scene,year,period,scopename",
                        new QFilter[]{new QFilter("model", QCP.equals, modelId), new QFilter("type", QCP.equals, LockScopeTypeEnum.ARCHIVING.getValue())})
                .stream().map(e -> getCombineKey(e.getString("scene"), e.getString("year"), e.getString("period"), null)).collect(Collectors.toSet());
        // Only scopes of non-archived periods have members removed in the OLAP store.
        Set<String> antiArchScopes = lockScopeDoc.stream()
                .filter(e -> !archRecords.contains(getCombineKey(e.getString("scene"), e.getString("year"), e.getString("period"), null)))
                .map(e -> e.getString("scopename")).collect(Collectors.toSet()); //删除的是非归档数据

        if(CollectionUtils.isEmpty(lockOrgIds) && CollectionUtils.isEmpty(antiArchScopes)){
            return;
        }
        //事务中
        String modelNum = MemberReader.findModelNumberById(modelId);
        // The member map is built from the original numbers, including parent_child entries, and
        // the same map is shared by every affected scope.
        Map<String, String[]> memberLockScope = createMemberLockScope(modelId, orgNums, new HashMap<>(16));
        Map<String, Map<String, String[]>> lockDimScopes = antiArchScopes.stream().collect(Collectors.toMap(k -> k, v -> memberLockScope, (e, e2) -> e2));
        // The remaining-org query runs after the org rows are deleted, so any record left with no
        // organization is found and deleted in the same transaction.
        try (TXHandle tx = TX.required()) {
            try{
                if(!CollectionUtils.isEmpty(lockOrgIds)){
                    DeleteServiceHelper.delete("bcm_lockscopeorg", new QFilter[]{new QFilter("id", QCP.in, lockOrgIds)});
                }
                //查询所有的锁定范围，拿到还存在组织的锁定范围
                Set<Long> haveOrgscopeIds = QueryServiceHelper.query("bcm_lockscopeorg", "id,lockscope.id", new QFilter[]{new QFilter("lockscope.id", QCP.in, lockScopeIds)})
                        .stream().map(e -> e.getLong("lockscope.id")).collect(Collectors.toSet());
                lockScopeIds.removeAll(haveOrgscopeIds);
                if(!CollectionUtils.isEmpty(lockScopeIds)){
                    DeleteServiceHelper.delete("bcm_lockscope", new QFilter[]{new QFilter("id", QCP.in, lockScopeIds)});
                }
                //更新olap 多维锁定范围
                if(!lockDimScopes.isEmpty()){
                    // Removes the organizations from the non-archived OLAP scopes. Records deleted
                    // above keep their scope in the OLAP store, with only these members removed.
                    OlapServiceHelper.dropLockDataScopeMember(modelNum, lockDimScopes);
                }
            } catch (Throwable t) {
                tx.markRollback();
                logger.error(String.format("%s_%s_\uff0c\u5220\u9664\u7ec4\u7ec7\uff0c\u66f4\u65b0\u9501\u5b9a\u8303\u56f4\u51fa\u9519\u3002", modelNum, orgNums), t);
                throw new KDBizException(ResManager.loadKDString("\u5220\u9664\u9501\u5b9a\u7ef4\u5ea6\u6210\u5458\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "LockScopeServiceHelper_16", "fi-bcm-business", new Object[0]));
            }
        }
    }
    /**
     * 删除组织智能合并的控制记录
     *
     * @param modelId 体系id
     * @param orgNums 组织编码
     */
    public static void deleteOrgMergeControlRecord(long modelId, Set<String> orgNums) {
        // Entries containing "_" are ignored, so only plain organization numbers have their
        // bcm_mergecontrolstatus rows deleted for this model. A null set fails inside the try and
        // surfaces as the KDBizException after rollback.
        try (TXHandle tx = TX.required()) {
            try {
                Set<String> deleteOrgNumberSet = orgNums.stream().filter(r -> !r.contains("_"))
                        .collect(Collectors.toSet());
                if (!CollectionUtils.isEmpty(deleteOrgNumberSet)) {
                    QFilter qFilter = new QFilter("model", QCP.equals, modelId);
                    qFilter.and("orgnumber", QCP.in, deleteOrgNumberSet);
                    DeleteServiceHelper.delete("bcm_mergecontrolstatus", qFilter.toArray());
                }
            } catch (Throwable e) {
                tx.markRollback();
                logger.error("delete mergecontrol record error:\n" + e);
                throw new KDBizException(ResManager.loadKDString("\u7ea7\u8054\u5220\u9664\u5408\u5e76\u6d41\u7a0b\u63a7\u5236\u8bb0\u5f55\u5931\u8d25\u3002",
                        "LockScopeServiceHelper_15", "fi-bcm-business", new Object[0]));
            }
        }
    }

    /**
     * 删除锁定维度成员
     * @param modelId 业务模型id
     * @param dimensionId 维度id
     * @param delNums 需要删除的维度成员编码
     */
    public static void removeLockDimMember(long modelId, long dimensionId, Set<String> delNums) {
        // Empty input and models without a lock dimension are no-ops.
        if(CollectionUtils.isEmpty(delNums)){
            return;
        }
        if(!isExistLockDim(modelId)){
            //没有锁定维度，就不需要操作
            return;
        }
        // Only a dimension mapped to a record field is handled, because its members are stored as
        // JSON in that field.
        String dimensionNum = MemberReader.getDimensionNumById(dimensionId);
        Map<String, String> dimNumber2FiledMappings = DataLockHelper.getLockDimNumber2FiledMappings(modelId);
        if(dimNumber2FiledMappings.containsKey(dimensionNum)){
            //更新记录
            String fieldName = dimNumber2FiledMappings.get(dimensionNum);
            QFilter qFilter = new QFilter("model", QCP.equals, modelId);
            qFilter.and("type", QCP.equals, LockScopeTypeEnum.NORMAL.getValue());
            // Normal records of every period of the model are loaded as entities so the changed
            // field can be saved back.
            DynamicObject[] lockScopeDoc = BusinessDataServiceHelper.load("bcm_lockscope", "id,scene,year,period,scopename,type," + fieldName, qFilter.toArray());
            if(lockScopeDoc == null || lockScopeDoc.length == 0){
                return;
            }
            QFilter archFilter = new QFilter("model", QCP.equals, modelId);
            archFilter.and("type", QCP.equals, LockScopeTypeEnum.ARCHIVING.getValue());
            DynamicObject[] archLockScopeDoc = BusinessDataServiceHelper.load("bcm_lockscope", "id,scene,year,period,scopename,type", archFilter.toArray());
            // Archived periods by scene_year_period, used to decide which updated records also
            // need their OLAP scope changed.
            Set<String> archScopes = Arrays.stream(archLockScopeDoc).map(e -> getCombineKey(e.getString("scene"), e.getString("year"), e.getString("period"), null)).collect(Collectors.toSet());
            //查找
            Set<Long> needToDelScopeIds = new HashSet<>(16);
            Set<String> needToUpdateScope = new HashSet<>(16);
            Set<String> needToDeleteScope = new HashSet<>(16);
            List<DynamicObject> needToUpdate = new ArrayList<>(16);
            // For each record the stored member set loses the deleted members. Unchanged records
            // are skipped, emptied records are deleted, and the rest are saved. For example stored
            // ["A1","A2"] with {"A2"} deleted becomes ["A1"], while deleting both removes the
            // record.
            for(DynamicObject dyn : lockScopeDoc){
                String dimMemberStr = dyn.getString(fieldName);
                if(StringUtils.isEmpty(dimMemberStr)){
                    continue;
                }
                Set<String> lockMembers = SerializationUtils.fromJsonString(dimMemberStr, Set.class);
                int orginSize = lockMembers.size();
                lockMembers.removeAll(delNums);
                if(lockMembers.size() == orginSize){
                    continue;
                }

                // An emptied record's org rows, record and OLAP scope are all removed, whether or
                // not its period is archived.
                if(lockMembers.isEmpty()){
                    needToDelScopeIds.add(dyn.getLong("id"));
                    needToDeleteScope.add(dyn.getString("scopename"));
                }else{
                    dyn.set(fieldName, SerializationUtils.toJsonString(lockMembers));
                    needToUpdate.add(dyn);
                    //非归档的需要更新到多维库
                    if(!archScopes.contains(getCombineKey(dyn.getString("scene"), dyn.getString("year"), dyn.getString("period"), null))){
                        needToUpdateScope.add(dyn.getString("scopename"));
                    }
                }
            }
            String modelNum = MemberReader.findModelNumberById(modelId);
            Map<String, Set<String>> multiDimScopeMap = new HashMap<>(16);
            multiDimScopeMap.put(dimensionNum, delNums);
            // Each scope to update gets a member map whose Entity is null and whose entry for this
            // dimension holds the deleted members, so only those members are dropped.
            Map<String, Map<String, String[]>> lockDimScopes = needToUpdateScope.stream()
                    .collect(Collectors.toMap(k -> k, v -> createMemberLockScope(modelId, null,
                            multiDimScopeMap)));
            //处理事务
            try (TXHandle tx = TX.required()) {
                // Saves changed records, deletes org rows before their records, drops emptied
                // scopes, then removes members from the remaining scopes. Any failure rolls back
                // and raises a KDBizException.
                try{
                    //更新到数据库
                    if(!CollectionUtils.isEmpty(needToUpdate)){
                        SaveServiceHelper.save(needToUpdate.toArray(new DynamicObject[0]));
                    }
                    //删除锁定范围
                    if(!CollectionUtils.isEmpty(needToDelScopeIds)){
                        DeleteServiceHelper.delete("bcm_lockscopeorg", new QFilter[]{new QFilter("lockscope.id", QCP.in, needToDelScopeIds)});
                        DeleteServiceHelper.delete("bcm_lockscope", new QFilter[]{new QFilter("id", QCP.in, needToDelScopeIds)});
                    }
                    //删除scope
                    if(!CollectionUtils.isEmpty(needToDeleteScope)){
                        OlapServiceHelper.dropLockDataScope(modelNum, needToDeleteScope);
                    }
                    //更新olap 多维锁定范围
                    if(!lockDimScopes.isEmpty()){
                        OlapServiceHelper.dropLockDataScopeMember(modelNum, lockDimScopes);
                    }
                } catch (Throwable t) {
                    tx.markRollback();
                    logger.error(String.format("%s_%s\uff0c\u5220\u9664\u9501\u5b9a\u7ef4\u5ea6\u6210\u5458\uff0c\u66f4\u65b0\u9501\u5b9a\u8303\u56f4\u51fa\u9519\u3002", modelNum, delNums), t);
                    throw new KDBizException(ResManager.loadKDString("\u5220\u9664\u9501\u5b9a\u7ef4\u5ea6\u6210\u5458\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "LockScopeServiceHelper_16", "fi-bcm-business", new Object[0]));
                }
            }

        }
    }

    /**
     * 当对应维度删除数据后，同步删除锁定范围记录
     * @param modelId 系统id
     * @param dimNum 维度编码
     * @param delMembers 成员
     */
    public static void removeDimMember(long modelId, String dimNum, Set<String> delMembers) {
        // A blank dimension number or no members means nothing to do.
        if(CollectionUtils.isEmpty(delMembers) || StringUtils.isBlank(dimNum)){
            return;
        }
        if(!isExistLockDim(modelId)){
            //没有锁定维度，就不需要操作
            return;
        }
        boolean isHaveDimNum = false; //是否存在对应的编码删除，如果不存在，则直接返回
        QFBuilder qf = new QFBuilder();
        qf.add("model", QCP.equals, modelId);
        // Only Scenario, Year, Period and Currency are stored as record columns. Any other
        // dimension is logged and ignored, so records are never deleted on an unmatched dimension.
        switch (dimNum){
            case "Scenario" : qf.add("scene", QCP.in, delMembers);isHaveDimNum = true;break;
            case "Year" : qf.add("year", QCP.in, delMembers);isHaveDimNum = true;break;
            case "Period" : qf.add("period", QCP.in, delMembers);isHaveDimNum = true;break;
            case "Currency" : qf.add("currency", QCP.in, delMembers);isHaveDimNum = true;break;
        }
        if(!isHaveDimNum){
            logger.error(String.format("\u6ca1\u6709\u4f20\u5bf9\u7ef4\u5ea6\u7f16\u7801\uff0c\u7981\u6b62\u5220\u9664\u3002modelId=%s,dimNum=%s", modelId, dimNum));
            return;
        }
        // Every record of the model carrying one of the deleted members in that column is removed,
        // archiving records included when the member is a scene, year or period.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_lockscope", "id,scopename", qf.toArray());
        Set<Long> lockIds = new HashSet<>(16);
        Set<String> scopeNames = new HashSet<>(16);
        // Ids drive the table deletes and names drive the OLAP drops.
        doc.forEach(e -> {lockIds.add(e.getLong("id"));scopeNames.add(e.getString("scopename"));});

        //事务中
        try (TXHandle tx = TX.required()) {
            // Records and their org rows are deleted, then their scopes are dropped. A failure
            // marks rollback and raises a KDBizException.
            try{
                //1.删除锁定范围及其组织
                if(!CollectionUtils.isEmpty(lockIds)){
                    DeleteServiceHelper.delete("bcm_lockscope", new QFilter[]{new QFilter("id", QCP.in, lockIds)});
                    DeleteServiceHelper.delete("bcm_lockscopeorg", new QFilter[]{new QFilter("lockscope.id", QCP.in, lockIds)});
                }
                //2.删除多维库中的锁定范围
                if(!CollectionUtils.isEmpty(scopeNames)) {
                    OlapServiceHelper.dropLockDataScope(MemberReader.findModelNumberById(modelId), scopeNames);
                }
            }catch (Throwable t){
                tx.markRollback();
                logger.error(String.format("%s_%s_%s\uff0c\u5220\u9664\u9501\u5b9a\u7ef4\u5ea6\u6210\u5458\uff0c\u66f4\u65b0\u9501\u5b9a\u8303\u56f4\u51fa\u9519\u3002", modelId, dimNum, delMembers), t);
                throw new KDBizException(ResManager.loadKDString("\u5220\u9664\u9501\u5b9a\u7ef4\u5ea6\u6210\u5458\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "LockScopeServiceHelper_16", "fi-bcm-business", new Object[0]));
            }
        }
    }

    /**
     * 查询需要归档/反归档的数据
     * @param modelId 体系id
     * @param sceneNum 情景
     * @param yearNum 财年
     * @param periodNum 期间
     */
    private static DynamicObjectCollection getAllLockScope(long modelId, String sceneNum, String yearNum, String periodNum) {
        // Returns every record of one period across stages, currencies and types, with all member
        // fields. It is a read-only query, not loaded entities.
        QFBuilder qf = new QFBuilder();
        qf.add("model", QCP.equals, modelId);
        qf.add("scene", QCP.equals, sceneNum);
        qf.add("year", QCP.equals, yearNum);
        qf.add("period", QCP.equals, periodNum);
        return QueryServiceHelper.query("bcm_lockscope",
                "id,currency,stage,scheme,scopename,lockdim,type,account,audittrail,changetype,multigaap,datasort,dim1,dim2,dim3,dim4,dim5,dim6,dseq", qf.toArray());
    }

    /**
     * 是否存在归档记录
     * @param modelId 体系id
     * @param sceneNum 情景
     * @param yearNum 财年
     * @param periodNum 期间
     */
    public static boolean isExistArchiving(long modelId, String sceneNum, String yearNum, String periodNum) {
        // The existence check is memoized through BcmThreadCache under these four arguments, and
        // the query only asks whether an archiving-type record exists for the period.
        return BcmThreadCache.get("isExistArchiving", modelId, sceneNum, yearNum, periodNum, () -> {
            QFBuilder qf = new QFBuilder();
            qf.add("model", QCP.equals, modelId);
            qf.add("scene", QCP.equals, sceneNum);
            qf.add("year", QCP.equals, yearNum);
            qf.add("period", QCP.equals, periodNum);
            qf.add("type", QCP.equals, LockScopeTypeEnum.ARCHIVING.getValue());
            return QueryServiceHelper.exists("bcm_lockscope", qf.toArray());
        });
    }

    /**
     * 创建成员锁定范围，这里是更新到多维度的锁定范围
     * @param modelId 体系id
     * @param orgNums 组织编码，如果是父子组织需要key值包含分隔符
     */
    private static Map<String, String[]> createMemberLockScope(long modelId, Set<String> orgNums,
            Map<String, Set<String>> multiDimScopeMap) {
        // Builds the member map used to add or remove members from existing scopes. Scenario,
        // Year, Period and Currency are always null, Entity holds the organizations or null, and
        // other lock dimensions take members from the map or null. createLockDimScope uses "*"
        // instead of null.
        String modelNum = MemberReader.findModelNumberById(modelId);

        Map<String, String[]> dimMembers = new HashMap<>(6);
        dimMembers.put("Scenario", null);
        dimMembers.put("Year", null);
        dimMembers.put("Period", null);
        dimMembers.put("Currency", null);
        dimMembers.put("Entity", orgNums != null && !orgNums.isEmpty() ? orgNums.toArray(new String[0]) : null);

        //获取锁定维度，查询出锁定维度的名称
        List<String> lockDimNumberList = DataLockHelper.getOlapLockDimensionNumberSortByModelNumber(modelNum);
        // Dimensions already present are not overwritten, so the map can never replace the five
        // fixed entries.
        for(String dimNumber : lockDimNumberList){
            if(!dimMembers.containsKey(dimNumber)){
                if(multiDimScopeMap == null){
                    dimMembers.put(dimNumber, null);
                    continue;
                }
                //从多维度锁定范围中获取到维度成员，赋值给记录
                Set<String> memNumSet = multiDimScopeMap.get(dimNumber);
                if(memNumSet == null || memNumSet.isEmpty()){
                    dimMembers.put(dimNumber, null);
                }else{
                    dimMembers.put(dimNumber, memNumSet.toArray(new String[0]));
                }
            }
        }
        return dimMembers;
    }

    /**
     * 获取锁定范围内的组织编码
     * @param lockScopeIds 锁定范围id
     */
    public static Map<Long, Set<String>> getLockOrgNums(Set<Long> lockScopeIds){
        // Maps record id to its organization numbers. Ids without org rows are absent, so callers
        // use getOrDefault or handle a null entry.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_lockscopeorg", "id,lockscope.id,org",
                new QFilter[]{new QFilter("lockscope.id", QCP.in, lockScopeIds)});
        Map<Long, Set<String>> reulst = new HashMap<>(16);
        if(doc != null && !doc.isEmpty()){
            for(DynamicObject dyn : doc){
                reulst.computeIfAbsent(dyn.getLong("lockscope.id"), v -> new HashSet<>(16)).add(dyn.getString("org"));
            }
        }
        return reulst;
    }

    /**
     * 获取锁定范围内的组织记录
     * @param lockScopeIds 锁定范围id
     */
    public static Map<Long, Set<DynamicObject>> getLockOrgs(Set<Long> lockScopeIds){
        // Same grouping as getLockOrgNums but keeps the row objects, whose ids mergeBack needs for
        // deletion.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_lockscopeorg", "id,lockscope.id,org",
                new QFilter[]{new QFilter("lockscope.id", QCP.in, lockScopeIds)});
        Map<Long, Set<DynamicObject>> reulst = new HashMap<>(16);
        if(doc != null && !doc.isEmpty()){
            for(DynamicObject dyn : doc){
                reulst.computeIfAbsent(dyn.getLong("lockscope.id"), v -> new HashSet<>(16)).add(dyn);
            }
        }
        return reulst;
    }

    /**
     * 创建多维库锁定范围的维度成员
     * @param sceneNum 情景
     * @param yearNum 财年
     * @param periodNum 期间
     * @param currency 币种
     * @param orgNums 组织
     */
    private static Map<String, String[]> createLockDimScope(String modelNum, String sceneNum, String yearNum, String periodNum, String currency,
                                                            Set<String> orgNums, Map<String, Set<String>> multiDimScopeMap) {
        // Builds the full dimension map for creating or rewriting a scope. Example: scene S, year
        // FY1, period P1, null currency and organizations {A}, where A has child A1, give Scenario
        // [S], Year [FY1], Period [P1], Currency [*], Entity [A, A_A1] and "*" for every other
        // lock dimension.
        Map<String, String[]> dimMembers = new HashMap<>(6);
        dimMembers.put("Scenario", new String[]{sceneNum});
        dimMembers.put("Year", new String[]{yearNum});
        dimMembers.put("Period", new String[]{periodNum});
        if(currency == null){
            currency = "*";
        }
        dimMembers.put("Currency", new String[]{currency});
        // Null organizations mean all entities ("*"). A non-null set is expanded with direct
        // children, and unknown organizations drop out, so an empty or all-unknown set yields an
        // empty Entity array.
        if(orgNums != null){
            Set<String> allOrgNumbers = getParentChilds(modelNum, orgNums);
            dimMembers.put("Entity", allOrgNumbers.toArray(new String[0]));
        }else{
            dimMembers.put("Entity", new String[]{"*"});
        }

        //获取锁定维度，查询出锁定维度的名称
        List<String> lockDimNumberList = DataLockHelper.getOlapLockDimensionNumberSortByModelNumber(modelNum);
        // Lock dimensions not yet set take the given members, or "*" when the map is null or has
        // no members for them.
        for(String dimNumber : lockDimNumberList){
            if(!dimMembers.containsKey(dimNumber)){
                if(multiDimScopeMap == null){
                    dimMembers.put(dimNumber, new String[]{"*"});
                    continue;
                }
                //从多维度锁定范围中获取到维度成员，赋值给记录
                Set<String> memNumSet = multiDimScopeMap.get(dimNumber);
                if(memNumSet == null || memNumSet.isEmpty()){
                    dimMembers.put(dimNumber, new String[]{"*"});
                }else{
                    dimMembers.put(dimNumber, memNumSet.toArray(new String[0]));
                }
            }
        }
        return dimMembers;
    }

    /**
     * 根据组织获取父子组织
     * @param orgNums 组织编码
     * @return set,集合中包含分隔符
     */
    public static Set<String> getParentChilds(String modelNum, Set<String> orgNums){
        // For each known organization adds its own number plus one parent_child entry per direct
        // child. Leaves add only themselves, and unknown organizations are skipped. Grandchildren
        // are not expanded.
        Set<String> allOrgNums = new HashSet<>(16);
        //获取父子组织
        for(String parent : orgNums){
            IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNum, parent);
            if(IDNumberTreeNode.NotFoundTreeNode == node){
                //找不到的组织跳过
                continue;
            }
            allOrgNums.add(parent);
            if(!node.isLeaf()){
                if(CollectionUtils.isEmpty(node.getChildren())){
                    continue;
                }
                for(IDNumberTreeNode child : node.getChildren()){
                    allOrgNums.add(parent + "_" + child.getNumber());
                }
            }
        }
        return allOrgNums;
    }

    /**
     * 创建一条锁定记录
     * @param modelId
     * @param sceneNum
     * @param yearNum
     * @param periodNum
     * @param stageId
     * @param currency
     * @param schemeId
     * @param multiDimMembers 维度成员范围值
     * @param dimNumber2FiledMappings 维度编码对应的字段名称
     * @param type 类型
     * @param dseq 序号
     */
    private static DynamicObject createLockScopeDyn(long modelId, String sceneNum, String yearNum, String periodNum, Long stageId,
                                                    String currency, Long schemeId, Map<String, Set<String>> multiDimMembers,
                                                    Map<String, String> dimNumber2FiledMappings, LockScopeTypeEnum type, int dseq) {
        // Builds an unsaved record. Currency, stage and scheme are only set when given, so an
        // archiving record leaves them empty.
        DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("bcm_lockscope");
        newDyn.set("model", modelId);
        newDyn.set("scene", sceneNum);
        newDyn.set("year", yearNum);
        newDyn.set("period", periodNum);
        if(currency != null){
            newDyn.set("currency", currency);
        }
        if (stageId != null) {
            newDyn.set("stage", stageId);
        }
        if (schemeId != null) {
            newDyn.set("scheme", schemeId);
        }
        // The combine key is scene_year_period, plus currency when present, which is the key later
        // used to spot archived periods.
        newDyn.set("combinekey", getCombineKey(sceneNum, yearNum, periodNum, currency));
        // Each call yields a new scope name, since it ends with a freshly generated id.
        newDyn.set("scopename", getOlapScopeName(sceneNum, yearNum, periodNum, currency));
        // Member fields are filled only when both maps are given, and an empty member set is
        // stored as null.
        if(multiDimMembers != null && dimNumber2FiledMappings != null){
            dimNumber2FiledMappings.forEach((dimNumber, fieldName) -> {
                Set<String> memberScope = multiDimMembers.getOrDefault(dimNumber, Collections.emptySet());
                newDyn.set(fieldName, memberScope.isEmpty() ? null : SerializationUtils.toJsonString(memberScope));
            });
        }

        newDyn.set("type", type.getValue());
        newDyn.set("dseq", dseq);
        return newDyn;
    }

    /**
     * 获取多维库范围名称
     * @param sceneNum 情景
     * @param yearNum 财年
     * @param periodNum 期间
     * @param currency 币种
     */
    public static String getOlapScopeName(String sceneNum, String yearNum, String periodNum, String currency){
        // Joins scene, year, period and the optional currency with "_", for example
        // "S_FY1_P1_CNY".
        List<String> items = new ArrayList<>(5);
        items.add(sceneNum);
        items.add(yearNum);
        items.add(periodNum);
        if(currency != null){
            items.add(currency);
        }
        String combineKey = String.join("_", items);
        // A base key over 43 characters is rejected, leaving room for the separator and at least 5
        // characters of the id within the 49-character limit.
        if(combineKey.length() > MAX_SCOPE_NAME_LENGTH - 6){
            logger.error(String.format("\u9501\u5b9a\u8303\u56f4\u8d85\u8fc7\u4e86\u9650\u5b9a\u8303\u56f4\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002combineKey=%s", combineKey));
            throw new KDBizException(ResManager.loadKDString("\u9501\u5b9a\u8303\u56f4\u540d\u79f0\u8d85\u8fc7\u4e86\u9650\u5b9a\u957f\u5ea6\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "LockScopeServiceHelper_9", "fi-bcm-business", new Object[0]));
        }

        //如果名称超过了多维库的限制长度，则截取uid
        String uid = String.valueOf(GlobalIdUtil.genGlobalLongId());
        // The id is cut from the front when the total would exceed 49. For example a 40-character
        // key with a 19-digit id gives 60, so 11 leading digits go and 8 remain, for a total of
        // exactly 49.
        int allLength = combineKey.length() + uid.length() + 1;
        if(allLength > MAX_SCOPE_NAME_LENGTH){
            int subIndex = allLength - MAX_SCOPE_NAME_LENGTH;
            uid = uid.substring(subIndex);
        }
        return combineKey + "_" + uid;
    }

    /**
     * 查询锁定记录的范围
     * @param modelId 体系id
     * @param sceneNum 情景编码
     * @param yearNum 财年编码
     * @param periodNum 期间编码
     * @param stageId 阶段id
     * @param currencys 币种编码
     */
    private static DynamicObject[] getLockScope(long modelId, String sceneNum, String yearNum, String periodNum, long stageId, Set<String> currencys) {
        // Matches one stage and any of the given currencies. Records are loaded as entities sorted
        // by ascending dseq, with modifytime and modifier included so resetLockScopeNull can set
        // them.
        QFBuilder qf = new QFBuilder();
        qf.add("model", QCP.equals, modelId);
        qf.add("scene", QCP.equals, sceneNum);
        qf.add("year", QCP.equals, yearNum);
        qf.add("period", QCP.equals, periodNum);
        qf.add("stage", QCP.equals, stageId);
        qf.add("currency", QCP.in, currencys);
        return BusinessDataServiceHelper.load("bcm_lockscope",
                "id,currency,scheme,scopename,lockdim,account,audittrail,changetype,multigaap,datasort,dim1,dim2,dim3,dim4,dim5,dim6,dseq,modifytime,modifier", qf.toArray(), "dseq asc");
    }

    /**
     * 获取分布锁key
     * @param modelNum 模型编码
     * @param sceneNode 情景
     * @param yearNode 财年
     * @param periodNode 期间
     * @param currency 币种
     */
    private static String getLockKey(String modelNum, IDNumberTreeNode sceneNode, IDNumberTreeNode yearNode, IDNumberTreeNode periodNode,
                                     long stageId, String currency){
        // Example: model M, scene S, year FY1, period P1, currency C and stage 42 give
        // "M_S_FY1_P1_C_42".
        return modelNum + '_' + sceneNode.getNumber() + '_' + yearNode.getNumber() + '_' + periodNode.getNumber() + "_" + currency + "_" + stageId;
    }

    /**
     * 获取组合编码
     * @param sceneNum
     * @param yearNum
     * @param periodNum
     * @param currencyNum
     */
    public static String getCombineKey(String sceneNum, String yearNum, String periodNum, String currencyNum){
        // Example: "S", "FY1", "P1" give "S_FY1_P1", and with currency "CNY" give "S_FY1_P1_CNY".
        // Archived-period checks always pass null currency.
        String combineKey = sceneNum + '_' + yearNum + '_' + periodNum;
        if(currencyNum != null){
            combineKey += ("_" + currencyNum);
        }
        return combineKey;
    }

    /**
     * 获取包含锁定方案和序号的唯一编码
     * @param sceneNum
     * @param yearNum
     * @param periodNum
     * @param currencyNum
     */
    public static String getUniqueKey(String sceneNum, String yearNum, String periodNum, String currencyNum, long lockPlanId, int seq){
        // Extends the combine key with plan id and sequence, for example "S_FY1_P1_CNY_10_2",
        // which is how multiDimLock matches stored records to plan entries.
        String combineKey = sceneNum + '_' + yearNum + '_' + periodNum;
        if(currencyNum != null){
            combineKey += ("_" + currencyNum);
        }
        combineKey += ("_" + lockPlanId);
        combineKey += ("_" + seq);
        return combineKey;
    }

    /**
     * Rebuilds every OLAP lock scope of a model from the tables, after the set of lock dimensions
     * has changed. It is not wrapped in a transaction, and any failure is logged and raised as a
     * KDBizException.
     */
    public static void updateLockScopeToOlap(long modelId) {
        logger.info(String.format("updateLockScopeToOlap modelId=%s, start", modelId));
        //清除锁定维度排序缓存，并将锁定范围重新更新到多维库中
        try {
            // The cached lock dimension order for this model is invalidated before any scope is
            // built from it.
            GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemporaryCache).invalidateByKey("OlapLockDimensionNumberSort_" + modelId);
            String modelNum = MemberReader.findModelNumberById(modelId);
            QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, modelId);
            DynamicObjectCollection updateDataList = QueryServiceHelper.query("bcm_lockscope",
                    "id,scene,year,period,currency,type,scopename,combinekey,account,audittrail,changetype,multigaap,datasort,dim1,dim2,dim3,dim4,dim5,dim6,dseq", qfBuilder.toArray());

            // Combine keys of archiving records are exactly scene_year_period, since they carry no
            // currency, so they mark the archived periods.
            Set<String> archedCombinerKeys = updateDataList.stream().filter(e -> LockScopeTypeEnum.ARCHIVING.getValue().equals(e.getString("type")))
                    .map(r -> r.getString("combinekey")).collect(Collectors.toSet());
            //锁定记录的组织
            Set<Long> lockIds = updateDataList.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
            Map<Long, Set<String>> lockOrgNumbers = getLockOrgNums(lockIds);
            Map<String, String> dimNumber2FiledMappings = DataLockHelper.getLockDimNumber2FiledMappings(modelId);
            Map<String, Map<String, String[]>> reNewLockScopeNameMap = new HashMap<>(16);
            Set<String> scopeNames = new HashSet<>(16);
            // Archiving records get a whole-period "*" scope. Ordinary records of non-archived
            // periods are rebuilt from their stored members and organizations, and a record with
            // no org rows gets Entity "*". Ordinary records of archived periods are dropped but
            // not recreated.
            updateDataList.forEach(dyn -> {
                if(LockScopeTypeEnum.ARCHIVING.getValue().equals(dyn.getString("type"))){
                    reNewLockScopeNameMap.put(dyn.getString("scopename"), createLockDimScope(modelNum, dyn.getString("scene"), dyn.getString("year"), dyn.getString("period"),
                            null, null, null));
                }else{
                    String combineKey = getCombineKey(dyn.getString("scene"), dyn.getString("year"), dyn.getString("period"), null);
                    if(!archedCombinerKeys.contains(combineKey)){
                        //非归档
                        Map<String, Set<String>> multiDimMembers = new HashMap<>(16);
                        dimNumber2FiledMappings.forEach((dimNumber, fieldName) -> {
                            String memberScopeStr = dyn.getString(fieldName);
                            Set<String> memberScope = StringUtils.isNotEmpty(memberScopeStr) ? SerializationUtils.fromJsonString(memberScopeStr, Set.class) : null;
                            if(memberScope != null){
                                multiDimMembers.put(dimNumber, memberScope);
                            }
                        });
                        reNewLockScopeNameMap.put(dyn.getString("scopename"), createLockDimScope(modelNum, dyn.getString("scene"), dyn.getString("year"), dyn.getString("period"),
                                dyn.getString("currency"), lockOrgNumbers.get(dyn.getLong("id")), multiDimMembers));
                    }
                }
                scopeNames.add(dyn.getString("scopename"));
            });
            // Every stored scope name is dropped before the rebuilt set is created, so scopes are
            // fully replaced rather than merged.
            OlapServiceHelper.dropLockDataScope(modelNum, scopeNames);
            OlapServiceHelper.createLockDataScope(modelNum, reNewLockScopeNameMap);
        }catch (Throwable t){
            logger.error("add lock dimension, update lock scope error", t);
            throw new KDBizException(ResManager.loadKDString("\u65b0\u589e\u9501\u5b9a\u7ef4\u5ea6\uff0c\u66f4\u65b0\u9501\u5b9a\u8303\u56f4\u5f02\u5e38\u3002", "LockScopeServiceHelper_21", "fi-bcm-business", new Object[0]));
        }
        logger.info("updateLockScopeToOlap end");
    }
}
