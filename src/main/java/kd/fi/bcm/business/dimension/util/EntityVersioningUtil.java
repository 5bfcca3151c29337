/*
 * Decides which consolidation organisation members are in force for a model, fiscal year and
 * period by matching each org's dated business-change and name-change records against the period's
 * dates, and returns the effective ids with their names for that period. Callers pass a
 * FilterOrgStructParam; filterEffectiveOrgByMergeStruct sends it either to filterOrgsByVersionNew
 * (when the model's isNewEntityVersion or isMergeInfoStruct setting is on, or the param is forced)
 * or to the deprecated filterOrgsByVersion. Both paths record each winning business record in the
 * param's effRecordDictionary, which sortOrgByChangeType later ranks. Effective names and simple
 * names can also be stored in per-thread maps. The remaining helpers derive period and model start
 * dates and validate the order of an org's change types.
 */
package kd.fi.bcm.business.dimension.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.text.ParseException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.entity.EntityBizRecord;
import kd.fi.bcm.common.cache.entity.EntityChangeRecord;
import kd.fi.bcm.common.cache.entity.EntityNameRecord;
import kd.fi.bcm.common.enums.ChangeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * All members are static; state shared between calls lives in ThreadCache entries, the common
 * cache and the FilterOrgStructParam passed in.
 */
public class EntityVersioningUtil {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, EntityVersioningUtil.class);

    /**
     * 过滤合并范围的成员
     *
     * @param param
     * @param orgs
     * @return 删掉的组织
     */
    public static List<Long> filterOrgsByMergeStruct(FilterOrgStructParam param, List<DynamicObject> orgs) {

        // Filters orgs in place and returns the ids it removed. An empty input list returns an
        // empty list without reading any model setting.
        List<Long> removeNodes = new ArrayList<>();
        if (orgs.isEmpty()) {
            return removeNodes;
        }

        // Property paths depend on param.getFrom(): FROM_REPORT and FROM_TASK read entity.id,
        // FROM_CHECK reads org.id, and FROM_COMMON or any other source reads plain id. This lets
        // the same method work on report rows, check rows and bare member rows.
        String keyId = getOrgKey("id", param.getFrom());
        String keyNumber = getOrgKey("number", param.getFrom());
        String keyName = getOrgKey("name", param.getFrom());

        boolean isMergeInfoStruct = ConfigServiceHelper.getBoolParam(param.getModelId(), "isMergeInfoStruct");

        // param.isForced() is not consulted here, so a forced param with both settings off goes to
        // filterOrgsByVersion through the else branch.
        if (ConfigServiceHelper.getBoolParam(param.getModelId(), "isNewEntityVersion") || isMergeInfoStruct) {
            Map<Long, String> effectiveOrg = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, orgs.stream().map(p -> p.getLong(keyId)).collect(Collectors.toList()));

            // Property metadata is read from the first row, so all rows are expected to share one
            // entity type; the list is known to be non-empty here.
            DataEntityPropertyCollection properties = orgs.get(0).getDataEntityType().getProperties();

            // Rows are renamed only when they carry a name or a reference to an entity or org;
            // otherwise effective rows keep their stored names.
            boolean canUpdateName = properties.containsKey("name") || properties.containsKey("entity") || properties.containsKey("org");

            // removeIf changes the caller's list: effective rows stay and may be renamed to the
            // period's name, and every other row's id goes to removeNodes.
            orgs.removeIf(org -> {
                long orgId = org.getLong(keyId);
                if (effectiveOrg.containsKey(orgId)) {
                    if (canUpdateName) {
                        updateSuitableOrgName(org, effectiveOrg.get(orgId), keyNumber, keyName);
                    }
                    return false;
                } else {
                    removeNodes.add(orgId);
                    return true;
                }
            });

        } else {
            // Old path: first assume every org is removed. filterOrgsByVersion then drops
            // non-effective rows from orgs and returns the effective ids, and those ids are taken
            // back out of removeNodes.
            orgs.forEach(org -> removeNodes.add(org.getLong(keyId)));
            Map<Long, String> orgChanged = EntityVersioningUtil.filterOrgsByVersion(orgs, param.getModelId(), param.getYearNum(),
                    param.getPeriodId(), MemberReader.getEntChangeRecs(MemberReader.findModelNumberById(param.getModelId()),
                            orgs.stream().map(p -> p.getLong(keyId)).collect(Collectors.toList())), param.getFrom(), param);
            removeNodes.removeAll(orgChanged.keySet());
        }
        return removeNodes;
    }


    /**
     * 以合并范围视角 过滤有生效组织
     *
     * @param param  参数
     * @param orgIds 组织id
     * @return
     */
    public static Map<Long, String> filterEffectiveOrgByMergeStruct(FilterOrgStructParam param, Collection<Long> orgIds) {
        // An empty id collection returns an immutable empty map before any cache or setting
        // lookup.
        if (orgIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // Change records are loaded once for both paths. Ids with no returned record are absent
        // from this map, and neither path reports them as effective.
        Map<Long, EntityChangeRecord> entChangeRecMap = MemberReader.getEntChangeRecs(MemberReader.findModelNumberById(param.getModelId()), orgIds);

        boolean isMergeInfoStruct = ConfigServiceHelper.getBoolParam(param.getModelId(), "isMergeInfoStruct");
        // 使用新的方式过滤成员
        if (ConfigServiceHelper.getBoolParam(param.getModelId(), "isNewEntityVersion") || isMergeInfoStruct || param.isForced()) {

            // Structure-setting checks stay on only when the model enables isMergeInfoStruct and
            // the caller asked for them. The flag is written back into param, so the caller's
            // object keeps the narrowed value after the call.
            param.setCheckStructInfo(isMergeInfoStruct & param.isCheckStructInfo());

            return filterOrgsByVersionNew(param, entChangeRecMap);
        }
        // Old path: each org found in the thread's entity tree is wrapped as a bare
        // bcm_entitymembertree object holding only id and number. Ids the tree does not know are
        // dropped, which gives filterOrgsByVersion rows to filter and rename.
        String modelNum = MemberReader.findModelNumberById(param.getModelId());
        List<DynamicObject> doc = orgIds.stream().map(e -> BcmThreadCache.findNodeById(modelNum, "Entity", e)).filter(node -> node != IDNumberTreeNode.NotFoundTreeNode).map(orgNode -> {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
            dy.set("id", orgNode.getId());
            dy.set("number", orgNode.getNumber());
            return dy;
        }).collect(Collectors.toList());

        return EntityVersioningUtil.filterOrgsByVersion(doc, param.getModelId(), param.getYearNum(),
                param.getPeriodId(), entChangeRecMap, param.getFrom(), param);
    }


    /**
     * For each org with change records, sorts its business and name records, picks the ones
     * covering the period's last day, and applies merge-structure and change-type rules to decide
     * whether it counts. Returns org id to name for effective orgs and fills
     * param.getEffRecordDictionary() along the way.
     */
    public static Map<Long, String> filterOrgsByVersionNew(FilterOrgStructParam param, Map<Long, EntityChangeRecord> entChangeRecMap) {

        if (entChangeRecMap.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Long, String> effectiveOrgMap = new HashMap<>(entChangeRecMap.size());

        // 模型信息
        long modelId = param.getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);

        // 合并方案 参数
        long sceneId = param.getSceneId();
        String yearNum = param.getYearNum();
        long periodId = param.getPeriodId();
        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(MemberReader.findModelNumberById(modelId), yearNum);
        Long yearId = yearNode.getId();
        // 调用来源，用于区分过滤规则
        int from = param.getFrom();
        // 是否按合并范围设置判断组织是否有效
        boolean isCheckStructInfo = param.isCheckStructInfo();

        // A special last date from the caller switches on day-level evaluation. It replaces the
        // period end, and isRightOrgVersion then treats disable and decrease changes differently.
        boolean isCalDayArchitect = param.specialLastDate() != null;

        final Date[] datePair = PeriodUtils.calcStartAndEndDate(modelId, yearNum, periodId);
        Date periodStartDate = datePair[0];
        // Rebuilding the Date from year, month and day keeps only the calendar day of
        // specialLastDate and drops any time of day, so comparisons against effective dates are by
        // day.
        Date lastDate = isCalDayArchitect ? new Date(param.specialLastDate().getYear(), param.specialLastDate().getMonth(), param.specialLastDate().getDate()) : datePair[1];
        // If the model cannot resolve the period's dates, no org is reported effective and no
        // descendant trimming runs.
        if (periodStartDate == null || lastDate == null) {
            return effectiveOrgMap;
        }


        // Table keyed by parent number and child number holding an include flag for this scene,
        // year and period. queryDefaultMergeStruct reads it.
        Table<String, String, Boolean> allMerge = InvestServiceHelper.getMergeStructInfoSetting(modelId, sceneId, yearId, periodId);


        // Configured change types keyed by change-type code. Codes missing from this map are
        // handled by the bizCt == null branch below.
        final Map<String, ChangeTypeModel> bizChanges = InvestServiceHelper.getInvChangetypeModel(modelId);

        // Both comparators order records by effective date ascending and put undated records last.
        // findFirst below therefore yields the earliest dated record covering the period, and an
        // undated record is chosen only when no dated one fits.
        final Comparator<EntityBizRecord> bizchangeComparator = Comparator.comparing(EntityBizRecord::getBizEffDate, Comparator.nullsLast(Date::compareTo));
        final Comparator<EntityNameRecord> namechangeComparator = Comparator.comparing(EntityNameRecord::getNameEffDate, Comparator.nullsLast(Date::compareTo));


        // 是否缓存有效组织的简称
        final boolean isCacheName = param.isCacheName();


        // 启动过滤
        entChangeRecMap.forEach((orgId, changeRecord) -> {

            // The lists are copied before sorting, so the cached change record keeps its lists in
            // stored order.
            List<EntityBizRecord> entityBizRecords = new LinkedList<>(changeRecord.getBizChangeRecordList());
            List<EntityNameRecord> entityNameRecords = new LinkedList<>(changeRecord.getNameRecordList());
            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelNum, "Entity", orgId);

            // When the node lookup fails, the org is still added, but with a null name.
            // dealNonEffectiveChildren later treats it like any other effective org.
            if (CollectionUtil.isEmpty(entityBizRecords) || CollectionUtil.isEmpty(entityNameRecords)) {
                effectiveOrgMap.put(orgId, IDNumberTreeNode.NotFoundTreeNode == orgNode ? null : orgNode.getName());
                // 没有相应的版本信息, 则正常显示
                return;
            }


            entityBizRecords.sort(bizchangeComparator);
            entityNameRecords.sort(namechangeComparator);

            // A record suits the period when it has no effective date, or when it takes effect on
            // or before the period's last day and has no expiry or expires on or after that day.
            // For example, with a March period ending 31 March, a record effective 15 March with
            // no expiry suits, while one expiring 20 March does not.
            Optional<EntityBizRecord> bizRecordOpt = entityBizRecords.stream().filter(e -> isSuitableRecord(e.getBizEffDate(), e.getBizExpDate(), periodStartDate, lastDate)).findFirst();
            Optional<EntityNameRecord> nameRecordOpt = entityNameRecords.stream().filter(e -> isSuitableRecord(e.getNameEffDate(), e.getNameExpDate(), periodStartDate, lastDate)).findFirst();

            if (!nameRecordOpt.isPresent()) {
                // 没有适应版本的名称，用最后一条名称记录
                nameRecordOpt = Optional.ofNullable(entityNameRecords.get(entityNameRecords.size() - 1));
            }

            // The fallbacks tie an org with no matching business record to its earliest-dated
            // record, whose change type is checked below, and to its first name record when no
            // name record was found at all.
            EntityBizRecord defBizRecord = bizRecordOpt.orElseGet(() -> entityBizRecords.get(0));
            EntityNameRecord defNameRecord = nameRecordOpt.orElseGet(() -> entityNameRecords.get(0));

            ChangeTypeModel bizCt = bizChanges.get(defBizRecord.getChangType());

            String name = defNameRecord.getName();
            if (bizCt == null) {
                // 变更类型未配置时，非禁用的组织直接视为有效
                if (!OrgBizChangeTypeEnum.disable.getValue().equals(defBizRecord.getChangType())) {
                    effectiveOrgMap.put(orgId, name);
                }
                return;
            }

            // Number and parent number become empty strings when the node or its parent is
            // missing, and the merge-structure lookup is then made with those empty numbers.
            String number = IDNumberTreeNode.NotFoundTreeNode == orgNode ? "" : orgNode.getNumber();
            // 获取父节点的number
            String parentNumber = (IDNumberTreeNode.NotFoundTreeNode != orgNode.getParent()) ? (orgNode.getParent() != null) ? orgNode.getParent().getNumber() : "" : "";

            // 查询其 合并范围信息 判断是否影响范围
            Boolean isMergeStruct = queryDefaultMergeStruct(allMerge, from, parentNumber, number);

            // The merge-structure setting alone can mark an org effective, but only when structure
            // checks are enabled. Because nameRecordOpt was already filled from the last name
            // record, the version test below mainly turns on whether a business record matched the
            // period. isRightOrgVersion can add effectiveness, and isSpecialRightOrgVersion can
            // still withdraw it, including effectiveness granted by the structure setting.
            Boolean isEffectiveOrg = isCheckStructInfo && isMergeStruct;

            // 业务变更类型 基础判断是否 对 本节点有影响
            if (bizRecordOpt.isPresent() && nameRecordOpt.isPresent()) {
                isEffectiveOrg = isEffectiveOrg || isRightOrgVersion(param, defBizRecord, bizCt, periodStartDate, isCalDayArchitect);
                isEffectiveOrg = isSpecialRightOrgVersion(param, defBizRecord, periodStartDate, bizCt, isEffectiveOrg);
            }

            // An effective org is recorded in three places: the result map, the optional
            // per-thread simple-name map, and the param's effRecordDictionary keyed by org number
            // and id. sortOrgByChangeType ranks that dictionary when one number has several ids.
            if (isEffectiveOrg) {
                // 缓存组织编码到简称的映射
                try {
                    if (isCacheName) {
                        cacheOrgNum2SimpleNumOnThread(number, defNameRecord.getSimpleName());
                    }
                } catch (Exception e) {
                    // A failure while caching the simple name is logged and does not stop the org
                    // from being counted.
                    log.error(e);
                }
                effectiveOrgMap.put(orgId, name);
                // 记录生效的业务变更记录
                param.getEffRecordDictionary().put(number, orgId, defBizRecord);
            }

        });

        // 在此, 裁切 过滤后，非有效节点该处理的子节点
        dealNonEffectiveChildren(modelId, entChangeRecMap.keySet(), effectiveOrgMap.keySet(), param.getEffRecordDictionary(), param.isAutoDelChild());

        // When param.isAutoDelChild() is set, dealNonEffectiveChildren (called just above) may
        // already have removed descendants of non-effective orgs from this map.
        return effectiveOrgMap;
    }


    /**
     * Turns each recorded business record into an integer priority; a smaller value sorts earlier
     * in sortOrgByChangeType. An empty dictionary yields an empty table without loading change
     * types.
     */
    private static Table<String, Long, Integer> sortEffRecordDictionary(long modelId, Table<String, Long, EntityBizRecord> effRecordDictionary) {
        Table<String, Long, Integer> sortedDictionary = HashBasedTable.create();

        if (effRecordDictionary.isEmpty()) {
            return sortedDictionary;
        }
        // offset is a power of ten chosen from the number of configured types: 7 types give
        // 10^(0+1)=10, and 12 types give 10^(1+1)=100. A type's seq fills the low digits while it
        // stays below offset.
        Map<String, ChangeTypeModel> bizChanges = InvestServiceHelper.getInvChangetypeModel(modelId);
        // 按生效日期逆序分组，组序号乘以倍数后再叠加变更类型的序号
        int offset = (int) Math.pow(10, (bizChanges.size() / 10 + 1));

        // Orders by effective date with missing dates first. It is used reversed below, so the
        // latest date comes first and missing dates come last.
        Comparator<Map.Entry<Long, EntityBizRecord>> bizeffComparator = (e1, e2) -> {
            Date c1Date = e1.getValue().getBizEffDate(), c2Date = e2.getValue().getBizEffDate();
            if (c1Date == null && c2Date == null) {
                return 0;
            }
            if (c1Date == null) {
                return -1;
            }
            if (c2Date == null) {
                return 1;
            }
            return c1Date.compareTo(c2Date);
        };

        // Within one org number (the ids sharing it), dates are numbered 1, 2 and onward from
        // newest to oldest. With offset 100, a newest-date record whose type seq is 3 scores 103,
        // and a next-older record with seq 1 scores 201, so the newer date ranks first.
        effRecordDictionary.rowMap().forEach((orgNum, groupMap) -> {
            Date curDate = null;
            int curDseq = 0;
            List<Map.Entry<Long, EntityBizRecord>> groupList = groupMap.entrySet()
                    .stream()
                    .sorted(bizeffComparator.reversed())
                    .collect(Collectors.toList());
            for (Map.Entry<Long, EntityBizRecord> kv : groupList) {

                Date bizeffdate = kv.getValue().getBizEffDate();
                String bizType = kv.getValue().getChangType();
                // A new group starts whenever the date differs from the previous record's. Each
                // undated record also starts its own group, because curDate becomes null and the
                // next record increments again.
                if (curDate == null || !curDate.equals(bizeffdate)) {
                    curDseq++;
                    curDate = bizeffdate;
                }
                ChangeTypeModel changeType = bizChanges.get(bizType);
                // Records whose change type is not configured get no priority and are left out of
                // the table, so they are not ranked.
                if (changeType != null) {
                    // 日期组序号 * offset 保证不同日期组之间的优先级不受变更类型序号影响
                    sortedDictionary.put(orgNum, kv.getKey(), curDseq * offset + changeType.seq());
                }
            }

        });
        return sortedDictionary;
    }


    /**
     * 根据有效节点的优先级，排列节点的次序
     *
     * @param modelNum
     * @param mergeNum
     * @param effectOrg
     * @param effRecordDictionary
     * @return
     */
    public static Map<String, Set<Long>> sortOrgByChangeType(String modelNum, String mergeNum, Collection<Long> effectOrg, Table<String, Long, EntityBizRecord> effRecordDictionary) {
        // Same as the five-argument form, with single-id results kept.
        return sortOrgByChangeType(modelNum, mergeNum, effectOrg, effRecordDictionary, false);
    }


    /**
     * 根据有效节点的优先级，排列节点的次序
     *
     * @param modelNum            对应模型的 number
     * @param mergeNum            合并组织 范围的number
     * @param effectOrg           有效节点 集合
     * @param effRecordDictionary 节点序列
     * @param onlyOutMutiOrg      是否只输出多记录，不输出单记录
     * @return
     */
    public static Map<String, Set<Long>> sortOrgByChangeType(String modelNum, String mergeNum, Collection<Long> effectOrg, Table<String, Long, EntityBizRecord> effRecordDictionary, boolean onlyOutMutiOrg) {
        // For each org number with recorded business records, returns its effective ids in
        // priority order. A number with one id is included only when that id is effective and
        // onlyOutMutiOrg is false. Missing or empty inputs return an empty mutable map.
        if (CollectionUtil.isEmpty(effectOrg) || effRecordDictionary == null || effRecordDictionary.isEmpty()) {
            return new HashMap<>();
        }
        long modelId = MemberReader.findModelIdByNum(modelNum);

        final Table<String, Long, Integer> sortedDictionary = sortEffRecordDictionary(modelId, effRecordDictionary);

        Map<String, Set<Long>> sortedOrgMap = new HashMap<>(16);

        Collection<Long> realEffectOrg;

        // Without mergeNum, every effective id counts. With it, only ids whose tree long number
        // contains the merge org's number as a !-delimited segment count.
        if (mergeNum == null) {
            realEffectOrg = effectOrg;
        } else {
            String mergeNumSeparator = "!" + mergeNum + "!";
            realEffectOrg = effectOrg.stream().filter(orgId -> BcmThreadCache.findNodeById(modelNum, "Entity", orgId).getLongNumber().contains(mergeNumSeparator)).collect(Collectors.toSet());
        }

        // 合并组织 范围的根节点对应的共享成员
        if (mergeNum != null && sortedDictionary.containsRow(mergeNum) && !sortedDictionary.row(mergeNum).isEmpty()) {
            // The merge org's own row is added whole, before effectiveness filtering. The loop
            // below visits the same row again and replaces it with the filtered, ordered set,
            // unless that row is skipped there.
            sortedOrgMap.put(mergeNum, new HashSet<>(sortedDictionary.row(mergeNum).keySet()));
        }

        for (String memNum : sortedDictionary.rowKeySet()) {

            Map<Long, Integer> resultMap = sortedDictionary.row(memNum);

            if (resultMap.isEmpty()) {
                continue;
            }

            Set<Long> sortedOrgSet;

            // A single id needs no ordering. Its set is the table's live key view, kept only when
            // that id is effective.
            if (resultMap.size() == 1) {
                if (resultMap.keySet().stream().noneMatch(realEffectOrg::contains)) {
                    continue;
                }

                sortedOrgSet = resultMap.keySet();
            } else {
                // Several ids share this number: keep the effective ones, sort them by priority
                // with the smaller first, and collect them into a LinkedHashSet so the sorted
                // order is preserved.
                sortedOrgSet = resultMap.entrySet()
                        .stream()
                        // 只保留合并范围内的有效节点
                        .filter(p -> realEffectOrg.contains(p.getKey()))
                        .sorted((p1, p2) -> {
                            int result = Integer.compare(p1.getValue(), p2.getValue());
                            // On equal priority, walk up p2's ancestors. For each ancestor whose
                            // number also appears among p1's ancestors under mergeNum (a map
                            // cached per thread by merge number and id), compare the two
                            // ancestors' priorities, counting a missing priority as 0. The walk
                            // stops once they differ or it reaches the Entity root or the merge
                            // org; the level comparison after the loop only settles ties that
                            // remain.
                            if (result == 0) {
                                IDNumberTreeNode p1Node = BcmThreadCache.findNodeById(modelNum, "Entity", p1.getKey());
                                Map<String, IDNumberTreeNode> p1ParentMap = BcmThreadCache.get("initParentOrgs", mergeNum, p1.getKey(),
                                        () -> TreeStructureServiceHelper.initParentOrgs(p1Node, mergeNum, new HashMap<>(3)));
                                IDNumberTreeNode p2Node = BcmThreadCache.findNodeById(modelNum, "Entity", p2.getKey());

                                IDNumberTreeNode p2ParNode = p2Node;
                                do {
                                    p2ParNode = p2ParNode.getParent();
                                    IDNumberTreeNode p1ParNode = p1ParentMap.get(p2ParNode.getNumber());
                                    if (p1ParNode != null) {
                                        Integer p1Prior = sortedDictionary.get(p1ParNode.getNumber(), p1ParNode.getId());
                                        Integer p2Prior = sortedDictionary.get(p2ParNode.getNumber(), p2ParNode.getId());
                                        result = Integer.compare(p1Prior == null ? 0 : p1Prior, p2Prior == null ? 0 : p2Prior);
                                    }
                                }
                                while (result == 0 && !p2ParNode.getNumber().equals("Entity") && !p2ParNode.getNumber().equals(mergeNum));
                                // 最后，当 顶层父节点 都没法产生结果的情况，
                                // 根据层级高底确定层次
                                result = result == 0 ? Integer.compare(p1Node.getLevel(), p2Node.getLevel()) : result;
                            }
                            return result;
                        })
                        .map(Map.Entry::getKey)
                        .collect(LinkedHashSet::new, HashSet::add, AbstractCollection::addAll);
            }
            // 是否忽略生效的单记录
            if (CollectionUtil.isEmpty(sortedOrgSet) || (sortedOrgSet.size() == 1 && onlyOutMutiOrg)) {
                continue;
            }
            sortedOrgMap.put(memNum, sortedOrgSet);
        }
        return sortedOrgMap;
    }


    /**
     * For FROM_MERGESTRUCT, any stored entry, even false, counts as in the structure; other
     * sources need an explicit true. A missing pair is false either way, so the result is never
     * null.
     */
    private static Boolean queryDefaultMergeStruct(Table<String, String, Boolean> allMerge, int from, String pOrgNumber, String orgNumber) {
        Boolean isMergeStruct = allMerge.get(pOrgNumber, orgNumber);

        if ((isMergeStruct != null) && (from == FilterOrgStructParam.FROM_MERGESTRUCT)) {
            return Boolean.TRUE;
        }
        return Boolean.TRUE.equals(isMergeStruct);
    }


    /**
     * The period's first and last days are passed in, but only the last day is compared; the first
     * day only has to be non-null.
     */
    public static boolean isSuitableRecord(Date effDate, Date expDate, Date firstDate, Date lastDate) {
        // 此处为业务信息、名称信息控制 是否显示
        if ((firstDate == null) || (lastDate == null)) {
            return false;
        }
        // 无生效日期的记录视为有效，兼容以往无版本的组织
        return (effDate == null) || isBetweenDateRange(effDate, expDate, lastDate);
    }

    // 裁切子孙节点信息
    public static void dealNonEffectiveChildren(long modelId, Collection<Long> orgList, Collection<Long> effectiveOrg, Table<String, Long, EntityBizRecord> effRecordDictionary,
                                                boolean isAutoDelChild) {
        // Does nothing unless isAutoDelChild is set. It iterates over a copy because descendants
        // are removed from orgList during the loop, and an id already removed as a descendant of
        // an earlier org is skipped. When filterOrgsByVersionNew calls it, orgList and
        // effectiveOrg are key-set views, so removals also drop entries from the change-record map
        // and from the effective-org map.
        if (!isAutoDelChild) {
            return;
        }

        String modelNumber = MemberReader.findModelNumberById(modelId);

        new ArrayList<>(orgList).forEach(orgId -> {
            if (effectiveOrg.contains(orgId) || !orgList.contains(orgId)) {
                // 有效节点、在此轮已经过滤掉的，直接跳过
                return;
            }

            // Every descendant is removed whether or not it was effective, together with its
            // dictionary entry under its number and id.
            BcmThreadCache.findNodeById(modelNumber, "Entity", orgId).getAllChildren().forEach(child -> {
                orgList.remove(child.getId());
                effectiveOrg.remove(child.getId());
                effRecordDictionary.remove(child.getNumber(), child.getId());
            });
        });
    }


    /**
     * 获取最晚日期的有效成员
     *
     * @param params 获取有效组织的参数对象
     * @param orgIds 成员id
     * @return
     */
    public static Map<Long, DynamicObject> getEffectiveOrgNameByPY(List<FilterOrgStructParam> params, List<Long> orgIds) {

        // Evaluates the orgs against the param whose period ends latest and returns query rows for
        // the effective ones, with the name field overwritten by the period's effective name.
        // Non-effective ids are absent, and an empty or unresolvable param list yields an empty
        // map.
        FilterOrgStructParam param = getLatestPY(params);

        if (param == null) {
            return Collections.emptyMap();
        }

        Map<Long, String> id2Names = filterEffectiveOrgByMergeStruct(param, orgIds);

        QFilter qFilter = new QFilter("id", "in", id2Names.keySet());

        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,simplename,isleaf", new QFilter[]{qFilter});

        for (DynamicObject org : doc) {
            org.set("name", id2Names.get(org.getLong("id")));
        }
        // If an id appears on several rows, the first row is kept.
        return doc.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));
    }

    /**
     * Returns the param whose period end date is latest; on equal dates the earlier param in the
     * list wins. Period rows are loaded in one batch, and end dates are computed with
     * getFilterDayNew.
     */
    public static FilterOrgStructParam getLatestPY(List<FilterOrgStructParam> params) {
        FilterOrgStructParam latestParam = null;
        Date lastDate = null;
        if (params.isEmpty()) {
            return null;
        }
        List<Long> periodIds = params.stream().map(FilterOrgStructParam::getPeriodId).collect(Collectors.toList());

        DynamicObject[] periods = getSPeriods(periodIds);

        // If none of the period ids resolve, there is no date to compare.
        if (periods.length == 0) {
            return null;
        }

        Map<Long, DynamicObject> id2Dys = Arrays.asList(periods).stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        for (FilterOrgStructParam param : params) {
            Date endDate = getFilterDayNew(false, param.getModelId(), param.getYearNum(), id2Dys.get(param.getPeriodId()));
            if (lastDate == null) {
                lastDate = endDate;
                latestParam = param;
            } else if (lastDate.compareTo(endDate) < 0) {
                lastDate = endDate;
                latestParam = param;
            }
        }
        return latestParam;
    }


    /**
     * 针对特殊来源做的特殊过滤
     *
     * @param param
     * @param defBizRecord
     * @param periodStartDate
     * @param bizCt
     * @return
     */
    public static Boolean isSpecialRightOrgVersion(FilterOrgStructParam param, EntityBizRecord defBizRecord, Date periodStartDate, ChangeTypeModel bizCt, Boolean isEffectiveOrg) {
        // Can only make an org invalid; otherwise it returns the incoming isEffectiveOrg
        // unchanged. Its rules depend on the calling source, and sources other than the two
        // handled here pass straight through.
        String bizCtStr = bizCt.getRealChangeType();

        // For FROM_CHECKELIM, disposal types follow the model's isCheckOrgDisposal setting. "1"
        // always excludes; "0" or empty excludes disposals effective before the period start; "2"
        // excludes disposals effective outside the fiscal year. Any other value leaves the
        // decision unchanged.
        if (param.getFrom() == FilterOrgStructParam.FROM_CHECKELIM) {

            if (OrgBizChangeTypeEnum.liquidationDisposal.getValue().equals(bizCtStr) || OrgBizChangeTypeEnum.sameControlDisposal.getValue().equals(bizCtStr)) {
                String checkOrgDisposal = ConfigServiceHelper.getStringParam(param.getModelId(), "isCheckOrgDisposal");
                if ("1".equals(checkOrgDisposal)) {
                    return false;
                }

                if ("0".equals(checkOrgDisposal) || "".equals(checkOrgDisposal)) {
                    if (periodStartDate.compareTo(defBizRecord.getBizEffDate()) > 0) {
                        return false;
                    }
                } else if ("2".equals(checkOrgDisposal)) {
                    // The fiscal year's start and end are cached per thread under the year number.
                    // isRightOrgVersion and filterOrgsByVersion share the same entry.
                    final Date[] yearRange = (Date[]) ThreadCache.get("yearRange_" + param.getYearNum(), () -> PeriodUtils.calcStartAndEndDate(param.getModelId(), param.getYearNum()));
                    if (!isBetweenDateRange(yearRange[0], yearRange[1], defBizRecord.getBizEffDate())) {
                        return false;
                    }
                }
            }
        }

        // 报表来源：同控处置在期初之前生效的组织无效
        else if (param.getFrom() == FilterOrgStructParam.FROM_REPORT_SAME) {
            if (OrgBizChangeTypeEnum.sameControlDisposal.getValue().equals(bizCtStr) && periodStartDate.compareTo(defBizRecord.getBizEffDate()) > 0) {
                return false;
            }
        }
        return isEffectiveOrg;
    }

    /**
     * The root row numbered Entity keeps its name, and a null effective name leaves the row's name
     * untouched.
     */
    private static void updateSuitableOrgName(DynamicObject org, String name, String keyNumber, String keyName) {
        if ("Entity".equals(org.getString(keyNumber))) {
            return;
        }
        if (name != null) {
            org.set(keyName, name);
        }
    }

    /**
     * Counts as effective when either date is missing. A plain disable type never counts.
     * Disable-kind changes count only outside day mode and only when they take effect on or after
     * the period start. Decrease changes count only outside day mode and within the fiscal year,
     * and every other type counts. For example, a disable-kind change effective 10 March, checked
     * for a period starting 1 March, counts.
     */
    private static boolean isRightOrgVersion(FilterOrgStructParam param, EntityBizRecord defBizRecord, ChangeTypeModel bizCt,
                                             Date periodStartDate, boolean isCalDayArchitect) {
        Date bizEffDate = defBizRecord.getBizEffDate();

        if (periodStartDate == null || bizEffDate == null) {
            return true;
        }

        String bizCtStr = bizCt.getRealChangeType();

        if (OrgBizChangeTypeEnum.disable.getValue().equals(bizCtStr)) {
            return false;
        } else if (ChangeEnum.Disable.getIndex().equals(bizCt.change()) || OrgBizChangeTypeEnum.newSetMergeDisable.getValue().equals(bizCtStr)) {
            return !isCalDayArchitect && periodStartDate.compareTo(bizEffDate) <= 0;
        } else if (ChangeEnum.Decrease.getIndex().equals(bizCt.change())) {
            // 按天结构下减少类型的组织不生效，否则要求变更在当年区间内
            if (isCalDayArchitect) {
                // With a caller-fixed last date, a decrease-type org is excluded no matter when
                // the change took effect.
                return false;
            }
            // Same per-thread year-range entry as in isSpecialRightOrgVersion, keyed only by year
            // number.
            final Date[] yearRange = (Date[]) ThreadCache.get("yearRange_" + param.getYearNum(),
                    () -> PeriodUtils.calcStartAndEndDate(param.getModelId(), param.getYearNum()));

            return isBetweenDateRange(yearRange[0], yearRange[1], bizEffDate);
        }
        return true;
    }

    /**
     * Reads the model's start-year, start-period and year-offset fields; callers use the result
     * only when exactly one row comes back.
     */
    public static DynamicObjectCollection queryFYFirstDay(Object modelId) {
        String selectFields = "startfy,beginyearofmonth,beginperiod";

        QFilter filter1 = new QFilter("id", "=", LongUtil.toLong(modelId));
        QFilter[] filters = {filter1};
        return QueryServiceHelper.query("bcm_model", selectFields, filters);
    }

    /**
     * 校验生效日期不为空且不早于模型的启用日期
     *
     * @param modelId
     * @param date
     * @return 校验不通过时的提示信息，通过时为空串
     */
    public static String checkModelDate(Object modelId, Date date) {
        // Only a single matching model row is checked; zero or several rows return an empty
        // string, which means the date passes. For example, startfy 27 and beginperiod 1 give 1
        // January 2023, or 2022 when beginyearofmonth is the PRE value; a null date or 15 December
        // 2022 then returns the message with 2023-01.
        DynamicObjectCollection dcs = queryFYFirstDay(modelId);
        if (dcs != null && dcs.size() == 1) {
            String startfy = dcs.get(0).getString("startfy");
            String beginyearofmonth = dcs.get(0).getString("beginyearofmonth");
            String beginperiod = dcs.get(0).getString("beginperiod");
            // 1997 为标准 + 上startfy,得到某年的实际数值
            int fyyear = Integer.parseInt(startfy) + 1997 - 1;
            int fymonth = Integer.parseInt(beginperiod);

            if (FyEnum.PRE.index.equals(beginyearofmonth)) {
                fyyear--;
            }
            // The start date is built at midnight in the JVM's default time zone, so the
            // comparison is against local start of day.
            java.time.LocalDate ld = java.time.LocalDate.of(fyyear, fymonth, 1);
            java.time.ZoneId zd = java.time.ZoneId.systemDefault();
            java.time.ZonedDateTime zdt = ld.atStartOfDay(zd);
            java.util.Date modelEffDate = java.util.Date.from(zdt.toInstant());
            if (date == null || date.compareTo(modelEffDate) < 0) {
                String strfymonth = "";
                if (fymonth < 10) {
                    strfymonth = "0" + fymonth;
                } else {
                    strfymonth = String.valueOf(fymonth);
                }
                return String.format(ResManager.loadKDString("生效日期不可为空且不可早于%1$s-%2$s-01。",
                        "EntityVersioningUtil_0", "fi-bcm-business", new Object[0]), fyyear, strfymonth);
            }
        }
        return "";
    }

    /**
     * Unknown sources fall through with no prefix, the same as FROM_COMMON.
     */
    private static String getOrgKey(String key, int from) {
        String prefix = "";
        if (from == FilterOrgStructParam.FROM_COMMON) {
            prefix = "";
        } else if (from == FilterOrgStructParam.FROM_REPORT) {
            prefix = "entity.";
        } else if (from == FilterOrgStructParam.FROM_CHECK) {
            prefix = "org.";
        } else if (from == FilterOrgStructParam.FROM_TASK) {
            prefix = "entity.";
        }
        return prefix + key;
    }

    /**
     * Loads from the business-data cache with a fixed field list and wraps the cached objects in a
     * new collection.
     */
    public static DynamicObjectCollection getOrgCollection(String entityName, QFilter[] filters, String orderBys) {
        DynamicObjectCollection coll = new DynamicObjectCollection();
        coll.addAll(BusinessDataServiceHelper.loadFromCache(
                entityName,
                "id,name,number,parent.id,isleaf,storagetype,orgcode,currency", filters, orderBys).values());
        return coll;
    }

    /**
     * 根据日期版本过滤组织树
     *
     * @param orgTree  组织树
     * @param modelId  模型id
     * @param yearId   业务年
     * @param periodId 期间段
     * @param sceneId  方案id
     */
    @Deprecated
    public static void filterVersionOrgTree(List<DynamicObject> orgTree, long modelId, long yearId, long periodId,
                                            long sceneId) {
        // Resolves the year id to its number and delegates to filterOrgsByMergeStruct, which
        // removes non-effective rows from orgTree in place. The list of removed ids is discarded.
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelId, yearId);

        FilterOrgStructParam param = new FilterOrgStructParam(LongUtil.toLong(modelId), sceneId, yearNode.getNumber(),
                periodId);
        filterOrgsByMergeStruct(param, orgTree);
    }

    /**
     * @param orgIds
     * @param modelId
     * @param yearId
     * @param periodId
     * @param sceneId
     * @return 有效组织及其名称
     */
    public static Map<Long, String> filterVersionOrgTreeForRule(Set<Long> orgIds, long modelId, long yearId,
                                                                long periodId, long sceneId) {
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelId, yearId);

        FilterOrgStructParam param = new FilterOrgStructParam(LongUtil.toLong(modelId), sceneId, yearNode.getNumber(),
                periodId);
        // Forcing makes filterEffectiveOrgByMergeStruct take the filterOrgsByVersionNew path
        // whatever the model settings are.
        param.setForced(true);
        return filterEffectiveOrgByMergeStruct(param, orgIds);
    }


    /**
     * Inclusive on both ends, and a null end means open-ended. The hour, minute and second of
     * start and end are reset on the Date objects passed in, so the caller's dates are changed;
     * the tested date is not truncated. For example, a start of 1 January 10:30 becomes 1 January
     * 00:00, so a date of 1 January 00:00 is in range.
     */
    public static boolean isBetweenDateRange(Date start, Date end, Date date) {
        // 特殊处理，忽略掉时分秒
        start.setHours(0);
        start.setMinutes(0);
        start.setSeconds(0);
        if (end != null) {
            // 特殊处理，忽略掉时分秒
            end.setHours(0);
            end.setMinutes(0);
            end.setSeconds(0);
        }
        return (start.compareTo(date) <= 0) && (end == null || end.compareTo(date) >= 0);
    }


    /**
     * @param orgId    组织id
     * @param modelId  模型id
     * @param yearId   年id
     * @param periodId 期间id
     * @return 组织属性
     */
    private static DynamicObject getOrgBizInfo(long orgId, long modelId, long yearId, long periodId) {
        // Uses period start and end date-times, and rows ordered by business record seq and then
        // name record seq. Returns the first row whose business and name records both cover the
        // period end. It returns null as soon as it reaches a row without a business date or name,
        // or when the period has no dates, and returns an empty new bcm_entitymembertree object
        // when no row matches.
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId);
        final Date[] datePair = PeriodUtils.calcStartAndEndDateTime(modelId, yearNode.getNumber(), periodId);
        Date firstDate = datePair[0];
        Date lastDate = datePair[1];
        if (firstDate != null && lastDate != null) {
            final DynamicObjectCollection allData = QueryServiceHelper.query("bcm_entitymembertree",
                    "id, name, bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, "
                            + "namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                    new QFilter[]{new QFilter("id", "=", orgId)},
                    "bizchangerds.seq, namechangerds.seq");
            for (DynamicObject rec : allData) {
                String name = rec.getString("namechangerds.namerds");
                Date bizeffdate = rec.getDate("bizchangerds.bizeffdate");
                if (bizeffdate == null || name == null) {
                    return null;
                }
                Date bizexpdate = rec.getDate("bizchangerds.bizexpdate");
                Date nameeffdate = rec.getDate("namechangerds.nameeffdate");
                Date nameexpdate = rec.getDate("namechangerds.nameexpdate");

                if (bizeffdate.compareTo(lastDate) <= 0 && (bizexpdate == null || bizexpdate.compareTo(lastDate) >= 0)
                        && nameeffdate.compareTo(lastDate) <= 0
                        && (nameexpdate == null || nameexpdate.compareTo(lastDate) >= 0)) {
                    return rec;
                }

            }
            return BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        }
        return null;
    }

    /**
     * 获取组织的生效名
     *
     * @param org      组织
     * @param modelId  模型id
     * @param yearId   年id
     * @param periodId 期间id
     * @return
     */
    public static String getEffOrgName(DynamicObject org, long modelId, long yearId, long periodId) {
        // Returns an empty string when getOrgBizInfo yields null. Otherwise it returns the
        // name-record value when the result exposes a name property, and the plain name when it
        // does not.
        DynamicObject orgBizInfo = getOrgBizInfo(org.getLong("id"), modelId, yearId, periodId);
        if (orgBizInfo == null) {
            return "";
        }
        // get name
        DataEntityPropertyCollection properties = orgBizInfo.getDataEntityType().getProperties();
        if (properties != null && properties.containsKey("name")) {
            return orgBizInfo.getString("namechangerds.namerds");
        } else {
            return orgBizInfo.getString("name");
        }
    }

    /**
     * 获取组织的生效名
     *
     * @param orgId    组织ID
     * @param modelId  模型id
     * @param yearId   年id
     * @param periodId 期间id
     * @return
     */
    public static String getEffOrgNameByOrgId(long orgId, long modelId, long yearId, long periodId) {
        // Same lookup and name choice as getEffOrgName, starting from an id instead of a row.
        DynamicObject orgBizInfo = getOrgBizInfo(orgId, modelId, yearId, periodId);
        if (orgBizInfo == null) {
            return "";
        }
        // get name
        DataEntityPropertyCollection properties = orgBizInfo.getDataEntityType().getProperties();
        if (properties != null && properties.containsKey("name")) {
            return orgBizInfo.getString("namechangerds.namerds");
        }
        return orgBizInfo.getString("name");
    }

    /**
     * 获取模型
     *
     * @param modelId
     * @return
     */
    public static DynamicObject getModelFilter(Object modelId) {
        return PeriodUtils.getModelFilter(modelId);
    }

    /**
     * 获取期间 完善信息
     *
     * @param periodId 期间id
     * @return
     */
    public static DynamicObject getPeriodFilter(Object periodId) {
        // Per-thread cache keyed by the period id followed by this class's name. The first call on
        // a thread loads the period from the business-data cache.
        return ThreadCache.get(periodId + "EntityVersioningUtil", () -> BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", "id, number,effmonth, effday, expmonth, expday,dseq", new QFilter("id", "=", ConvertUtil.convertObjToLong(periodId)).toArray()));
    }

    public static DynamicObject[] getSPeriods(Collection<Long> periodIds) {
        // Loads directly rather than through a cache. Ids with no matching period are simply
        // absent from the array.
        return BusinessDataServiceHelper.load("bcm_periodmembertree", "id,number,effmonth, effday, expmonth, expday,dseq", new QFilter("id", "in", periodIds).toArray());
    }

    public static DynamicObject[] getPeriods(Object modelId) {
        return BusinessDataServiceHelper.load("bcm_periodmembertree", "id, number,effmonth, effday, expmonth, expday,dseq", new QFilter("model", "=", modelId).toArray());
    }

    /**
     * 映射期间id -》 对应的期间信息
     *
     * @return
     */
    public static Map<Long, DynamicObject> mapIdPeriod2Entity(Object modelId) {
        // Collectors.toMap is used without a merge function, so the loaded period ids must be
        // distinct.
        DynamicObject[] periods = getPeriods(modelId);

        return Arrays.stream(periods).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
    }

    /**
     * 根据业务年和期间获取期间的第一天或最后一天
     *
     * @param isFirst  获取开第一天还是最后一天
     * @param modelDo  模型
     * @param yearNum  业务年
     * @param periodDo 期间段
     * @return
     */
    @Deprecated
    public static Date getFilterDay(boolean isFirst, DynamicObject modelDo, String yearNum, DynamicObject periodDo) {
        // The calendar year is the year number with its first two characters dropped, moved back
        // one year when the model's beginyearofmonth is the PRE value. Any exception, including a
        // malformed year number, yields null.
        int year = 0;
        try {
            year = Integer.parseInt(yearNum.substring(2));
            String beginyearofmonth = modelDo.getString("beginyearofmonth");

            if (FyEnum.PRE.index.equals(beginyearofmonth)) {
                year--;
            }

            int month = 0;
            int day = 0;
            if (isFirst) {
                month = periodDo.getInt("effmonth");
                day = periodDo.getInt("effday");
            } else {
                month = periodDo.getInt("expmonth");
                day = periodDo.getInt("expday");
            }
            return getFilterDay(year, month, day);
        } catch (Exception e) {
            return null;
        }
    }

    public static Date getFilterDayNew(boolean effective, DynamicObject modelDo, String yearNum, DynamicObject periodDo) {
        try {
            // Unlike getFilterDay, the year is first passed through getRealYear with the month and
            // model, and the day then through getRealDay, before the date string is built.
            // Failures are logged and return null.
            int year = Integer.parseInt(yearNum.substring(2));

            int month = 0;
            int day = 0;
            if (effective) {
                month = periodDo.getInt("effmonth");
                day = periodDo.getInt("effday");
            } else {
                month = periodDo.getInt("expmonth");
                day = periodDo.getInt("expday");
            }
            // 增加支持 期间重排逻辑
            year = PeriodUtils.getRealYear(year, month, modelDo);

            day = PeriodUtils.getRealDay(month, day, year);

            return getFilterDay(year, month, day);
        } catch (Exception e) {
            log.error("date parse error:" + ThrowableHelper.generatekernelMessageInfo(e, 20));
            return null;
        }
    }

    public static Date getFilterDayNew(boolean effective, long modelId, String yearNum, DynamicObject periodDo) {
        DynamicObject modelDo = getModelFilter(modelId);
        return getFilterDayNew(effective, modelDo, yearNum, periodDo);
    }

    /**
     * Formats yyyy-MM-dd with zero padding and parses it. For (2023, 2, 29) the string is
     * 2023-02-29; if parsing fails, day 29 is lowered to 28 and parsed again. Other failing days
     * are re-parsed unchanged, and any failure there ends in null.
     */
    private static Date getFilterDay(int year, int month, int day) {
        try {
            String yearMonth = String.valueOf(year).concat("-").concat(month < 10 ? "0" + month : String.valueOf(month));
            String dateStr = yearMonth.concat("-").concat(day < 10 ? "0" + day : String.valueOf(day));

            try {
                return DateTimeUtils.parseDate(dateStr);
            } catch (ParseException e) {
                // 有可能是闰年
                if (day == 29) {
                    day = day - 1;
                    dateStr = yearMonth.concat("-").concat(String.valueOf(day));
                }
                return DateTimeUtils.parseDate(dateStr);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first validation message, or an empty string when the records pass. When the org
     * is already stored with the same number of business records and the same change type at every
     * position, validation is skipped.
     */
    public static String checkChangetype(DynamicObjectCollection records, Object orgId, long modelId) {
        if (QueryServiceHelper.exists("bcm_entitymembertree", orgId)) {
            DynamicObject oldRecord = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree");
            if (oldRecord != null) {
                DynamicObjectCollection docs = oldRecord.getDynamicObjectCollection("bizchangerds");

                if (docs.size() == records.size()) {
                    boolean needCheck = false;
                    for (int i = 0; i < docs.size(); i++) {
                        if (!docs.get(i).getString("changetype").equals(records.get(i).getString("changetype"))) {
                            needCheck = true;
                        }
                    }
                    if (!needCheck) {
                        return "";
                    }
                }
            }
        }

        // Checks from the last record to the first, so the reported record is the latest failing
        // one. Messages number records from 1 (i + 1).
        for (int i = records.size() - 1; i >= 0; i--) {
            String changetype = records.get(i).getString("changetype");
            if (i > 0) {
                // Only rows with id 0, which are not saved yet, are compared with their
                // predecessor; stored rows at positions after the first pass unchecked.
                if (records.get(i).getLong("id") == 0) {
                    String beforeChangetype = records.get(i - 1).getString("changetype");
                    // Two consecutive add types are rejected, whether they are built-in add codes
                    // or configured types that checkDefinedChangetype classes as Increase. Next
                    // come two consecutive disposal types, and then anything other than
                    // liquidationNewlyAdded after a liquidationDisposal.
                    if ((beforeChangetype.equals(OrgBizChangeTypeEnum.initNewlyAdded.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.mergerNewlyAdded.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.newAdd.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.newSetMergeEnable.getValue()))
                            && (changetype.equals(OrgBizChangeTypeEnum.initNewlyAdded.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.mergerNewlyAdded.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.newAdd.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.newSetMergeEnable.getValue()))
                            || checkDefinedChangetype(beforeChangetype, changetype, modelId, "add"))
                        return String
                                .format(String.format(ResManager.loadKDString("业务变更记录第%s条的变更类型不能和上一条记录同为新增类型。",
                                        "EntityVersioningUtil_2", "fi-bcm-business", new Object[0]), i + 1));
                    else if ((beforeChangetype.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())
                            || beforeChangetype.equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue()))
                            && (changetype.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())
                            || changetype.equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue()))
                            || checkDefinedChangetype(beforeChangetype, changetype, modelId, "disposal"))
                        return String.format(ResManager.loadKDString("业务变更记录第%s条的变更类型不能和上一条记录同为处置类型。",
                                "EntityVersioningUtil_3", "fi-bcm-business", new Object[0]), i + 1);
                    else if (beforeChangetype.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                            && !changetype.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue()))
                        return String.format(ResManager.loadKDString("业务变更记录第%s条的变更类型只能选择“清算后重新回购新增”。",
                                "EntityVersioningUtil_4", "fi-bcm-business", new Object[0]), i + 1);

                }
            } else {
                // The first record, new or already stored, must be a type that isNewTypes accepts.
                if (!isNewTypes(changetype, modelId))
                    return ResManager.loadKDString("业务变更记录首条记录的变更类型可选项仅为“系统上线初始化新增”、“新设合并变更启用”，以及合并范围变动为“新增”的业务变更类型。",
                            "EntityVersioningUtil_6", "fi-bcm-business", new Object[0]);
            }
        }

        return "";
    }

    /**
     * Accepts the built-in add-type codes and any configured non-default type whose change value
     * is "1".
     */
    public static boolean isNewTypes(String code, long modelId) {
        Map<String, ChangeTypeModel> results = InvestServiceHelper.getInvChangetypeModel(modelId);
        Set<String> ctNums = results.values().stream().filter(x -> !x.isdefault() && "1".equals(x.change()))
                .map(x -> x.number()).collect(Collectors.toSet());
        return code.equals(OrgBizChangeTypeEnum.initNewlyAdded.getValue())
                || code.equals(OrgBizChangeTypeEnum.newAdd.getValue())
                || code.equals(OrgBizChangeTypeEnum.mergerNewlyAdded.getValue())
                || code.equals(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue())
                || code.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue())
                || code.equals(OrgBizChangeTypeEnum.newSetMergeEnable.getValue())
                || ctNums.contains(code);
    }

    /**
     * With fewer than two configured change types, returns false. Otherwise both codes are
     * classified by their configured change value: initNewlyAdded and newSetMergeEnable are forced
     * to Increase, and newSetMergeDisable or any Disable value becomes Decrease. Flag "add" asks
     * whether both are Increase, and flag "disposal" whether both are Decrease.
     */
    public static boolean checkDefinedChangetype(String beforeChangetype, String changetype, long modelId,
                                                 String flag) {
        Map<String, ChangeTypeModel> results = InvestServiceHelper.getInvChangetypeModel(modelId);
        if (results != null && results.size() >= 2) {
            String beforeChange = results.get(beforeChangetype).change();
            if (OrgBizChangeTypeEnum.initNewlyAdded.getValue().equals(beforeChangetype)
                    || OrgBizChangeTypeEnum.newSetMergeEnable.getValue().equals(beforeChangetype)) {
                beforeChange = ChangeEnum.Increase.getIndex();
            }
            if (OrgBizChangeTypeEnum.newSetMergeDisable.getValue().equals(beforeChangetype)
                    || ChangeEnum.Disable.getIndex().equals(beforeChange)) {
                beforeChange = ChangeEnum.Decrease.getIndex();
            }

            String change = results.get(changetype).change();
            if (OrgBizChangeTypeEnum.initNewlyAdded.getValue().equals(changetype)
                    || OrgBizChangeTypeEnum.newSetMergeEnable.getValue().equals(changetype)) {
                change = ChangeEnum.Increase.getIndex();
            }
            if (OrgBizChangeTypeEnum.newSetMergeDisable.getValue().equals(changetype)
                    || ChangeEnum.Disable.getIndex().equals(change)) {
                change = ChangeEnum.Decrease.getIndex();
            }
            if ("add".equals(flag) && ChangeEnum.Increase.getIndex().equals(beforeChange)
                    && ChangeEnum.Increase.getIndex().equals(change)) {
                return true;
            }
            if ("disposal".equals(flag) && ChangeEnum.Decrease.getIndex().equals(beforeChange)
                    && ChangeEnum.Decrease.getIndex().equals(change)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Rows are ordered by dseq and then by business record seq descending, so the first row seen
     * for a child is taken as its latest record, and later rows for that child are skipped.
     * Returns true when at least one direct child's latest type is neither liquidationDisposal nor
     * sameControlDisposal, and false when all are or when there are no children.
     */
    public static boolean checkChildrenIsLiquidation(Object orgId) {
        QFilter filter = new QFilter("parent", "=", orgId);
        DynamicObjectCollection children = QueryServiceHelper.query("bcm_entitymembertree", "id,bizchangerds.changetype", new QFilter[]{filter}, "dseq, bizchangerds.seq desc");

        List<String> isLiquidationList = new ArrayList<>(10);
        List<String> notLiquidationList = new ArrayList<>(10);

        for (DynamicObject tmp : children) {

            if (isLiquidationList.contains(tmp.getString("id")) || notLiquidationList.contains(tmp.getString("id"))) {
                continue;
            }
            if (!tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                    && !tmp.getString("bizchangerds.changetype")
                    .equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())) {
                notLiquidationList.add(tmp.getString("id"));
            } else {
                isLiquidationList.add(tmp.getString("id"));
            }

        }

        if (notLiquidationList.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Takes the parent's latest business record, since records are sorted by seq descending, and
     * returns true when the parent is not the Entity root and that record is a liquidation or
     * same-control disposal.
     */
    public static boolean checkParentIsLiquidation(Object orgId) {
        // 新增组织成员根结点无父级
        if ("0".equals(orgId.toString())) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", orgId);
        DynamicObjectCollection parent = QueryServiceHelper.query("bcm_entitymembertree", "parent.number,parent.bizchangerds.changetype", new QFilter[]{filter},
                "parent.bizchangerds.seq desc");
        if (parent.size() > 0) {
            DynamicObject lastRecord = parent.get(0);
            String changeType = lastRecord.getString("parent.bizchangerds.changetype");
            if (!"Entity".equals(lastRecord.getString("parent.number")) && (OrgBizChangeTypeEnum.liquidationDisposal.getValue().equals(changeType)
                    || OrgBizChangeTypeEnum.sameControlDisposal.getValue().equals(changeType))) {
                return true;
            }
        }
        return false;
    }


    /**
     * 获取模型的启用日期(启用年+启用期间)
     *
     * @param modelId
     * @return
     */

    public static Date getModelBeginDate(Object modelId) {

        // Cached in the common cache under the model id. A missing model loads as null instead of
        // throwing.
        return (Date) GlobalCacheServiceHelper.getOrLoadFromCommonCache("getModelBeginDate-" + modelId, () -> {
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number,startfy,beginperiod,beginyearofmonth", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(modelId))});
            if (model == null) {
                return null;
            }
            return getModelBeginDate(model);
        });

    }


    /**
     * Throws when the model is null. For example, startfy 27 and beginperiod 4 give 1 April 2023
     * 00:00:00.000 in the default time zone, or 1 April 2022 for the PRE value; Calendar months
     * are zero-based, hence firstMonth - 1.
     */
    public static Date getModelBeginDate(DynamicObject model) {
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("该体系不存在。", "EntityVersioningUtil_9",
                    "fi-bcm-business", new Object[0]));
        }
        // 1997 为标准 + 上startfy,得到某年的实际数值
        int firstYear = model.getInt("startfy") + 1997 - 1;
        int firstMonth = model.getInt("beginperiod");
        String beginYearType = model.getString("beginyearofmonth");
        if (FyEnum.PRE.index.equals(beginYearType)) {
            firstYear--;
        }
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.YEAR, firstYear);
        cal.set(java.util.Calendar.MONTH, firstMonth - 1);
        cal.set(java.util.Calendar.DAY_OF_MONTH, 1);
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    /**
     * Per-thread cache keyed by cube, year, period and scenario concatenated. A cached map is
     * reused only if it holds every requested number; otherwise names are reloaded for just the
     * requested numbers, and that map replaces the cached one. Only orgs effective in the period
     * appear, with their effective names.
     */
    public static Map<String, String> getOrgNameByFYAndPeriod(String cube, List<String> orgnums, String fy,
                                                              String period, Long scenarioId) {
        String key = cube + fy + period + scenarioId;
        Map<String, String> res = (Map<String, String>) ThreadCache.get(key,
                () -> loadOrgNames(cube, orgnums, fy, period, scenarioId));
        if (res.keySet().containsAll(orgnums)) {
            return res;
        }

        res = loadOrgNames(cube, orgnums, fy, period, scenarioId);
        ThreadCache.put(key, res);
        return res;
    }

    /**
     * Same scheme for a single id, with "base" appended to the key so it stays apart from the
     * number-keyed map.
     */
    public static Map<Long, String> getOrgNameByFYAndPeriodById(String cube, Long orgId, String fy, String period,
                                                                Long scenarioId) {
        String key = cube + fy + period + scenarioId + "base";
        Map<Long, String> res = (Map<Long, String>) ThreadCache.get(key,
                () -> loadOrgNamesById(cube, orgId, fy, period, scenarioId));
        if (res.containsKey(orgId)) {
            return res;
        }

        res = loadOrgNamesById(cube, orgId, fy, period, scenarioId);
        ThreadCache.put(key, res);
        return res;
    }

    /**
     * Loads the model's members by number, lets filterOrgsByMergeStruct drop the non-effective
     * ones and rename the rest, then reads each remaining row's localized name.
     */
    private static Map<String, String> loadOrgNames(String cube, List<String> orgnums, String fy, String period,
                                                    Long scenarioId) {
        long modelId = MemberReader.findModelIdByNum(cube);

        QFBuilder qb = new QFBuilder();
        qb.add("model", "=", modelId);
        qb.and("number", "in", orgnums);

        DynamicObject[] objs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,name,number",
                qb.toArray());
        List<DynamicObject> docs = new ArrayList<>(Arrays.asList(objs));

        FilterOrgStructParam param = new FilterOrgStructParam(modelId, scenarioId, fy,
                MemberReader.findPeriodMemberByNum(cube, period).getId());
        filterOrgsByMergeStruct(param, docs);

        Map<String, String> names = new HashMap<>();
        docs.forEach(o -> {
            names.put(o.getString("number"), o.getLocaleString("name").getLocaleValue());
        });

        return names;
    }

    private static Map<Long, String> loadOrgNamesById(String cube, long orgId, String fy, String period,
                                                      Long scenarioId) {
        long modelId = MemberReader.findModelIdByNum(cube);

        QFBuilder qb = new QFBuilder();
        qb.add("model", "=", modelId);
        qb.and("id", "=", orgId);

        DynamicObject[] objs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,name,number",
                qb.toArray());
        List<DynamicObject> docs = new ArrayList<>(Arrays.asList(objs));

        FilterOrgStructParam param = new FilterOrgStructParam(modelId, scenarioId, fy,
                MemberReader.findPeriodMemberByNum(cube, period).getId());
        filterOrgsByMergeStruct(param, docs);

        Map<Long, String> names = new HashMap<>();
        docs.forEach(o -> {
            names.put(o.getLong("id"), o.getLocaleString("name").getLocaleValue());
        });

        return names;
    }

    /**
     * Expands each id to itself plus its ancestors below the entity root. It then returns the
     * expanded ids that are not effective for the period, with no defined order.
     */
    public static List<Long> getOrgsByVersion(long modelId, long sceneId, String yearNum, long periodId,
                                              List<Long> orgids) {

        Set<Long> orgsets = new HashSet<>();
        for (long orgid : orgids) {
            List<Long> pids = new ArrayList<>();
            fixOrgTreeIds(MemberReader.findEntityMemberById(modelId, orgid), pids);

            orgsets.addAll(pids);
        }
        List<Long> orgList = new ArrayList<>(orgsets);

        FilterOrgStructParam param = new FilterOrgStructParam(modelId, sceneId, yearNum, periodId);

        Map<Long, String> effectiveOrg = filterEffectiveOrgByMergeStruct(param, orgList);
        orgList.removeAll(effectiveOrg.keySet());

        return orgList;
    }

    /**
     * Expands ids with their ancestors the same way, then removes every id whose
     * getParent_SonNumber equals that of some effective org, and returns what remains.
     */
    public static List<Long> getOrgsAnyByVersion(long modelId, long sceneId, String yearNum, long periodId,
                                                 List<Long> orgids) {

        Set<Long> orgsets = new HashSet<>(16);
        for (long orgid : orgids) {
            List<Long> pids = new ArrayList<>();
            fixOrgTreeIds(MemberReader.findEntityMemberById(modelId, orgid), pids);

            orgsets.addAll(pids);
        }
        List<Long> orgList = new ArrayList<>(orgsets);

        FilterOrgStructParam param = new FilterOrgStructParam(modelId, sceneId, yearNum, periodId);

        Map<Long, String> effectiveOrg = filterEffectiveOrgByMergeStruct(param, orgList);
        Set<String> orgPNums = new HashSet<>(16);
        for (Long id : effectiveOrg.keySet()) {
            IDNumberTreeNode org = MemberReader.findMemberById(modelId, "bcm_entitymembertree", id);
            orgPNums.add(org.getParent_SonNumber());
        }
        orgList.removeIf(o -> {
            if (orgPNums
                    .contains(
                            MemberReader
                                    .findMemberById(modelId, "bcm_entitymembertree", o)
                                    .getParent_SonNumber())) {
                return true;
            }
            return false;
        });

        return orgList;
    }

    /**
     * Recursive walk that adds the node's id and each ancestor's id. It stops before the node
     * numbered as the entity dimension root, or when a parent is null.
     */
    private static void fixOrgTreeIds(IDNumberTreeNode org, List<Long> pids) {
        if (DimTypesEnum.ENTITY.getNumber().equals(org.getNumber())) {
            return;
        }
        pids.add(org.getId());
        if (org.getParent() != null) {
            fixOrgTreeIds(org.getParent(), pids);
        }
    }

    /**
     * Ids of the model's orgs that have a name record carrying an expiry date.
     */
    public static List<Long> getNameChangedOrg(long modelId) {
        DynamicObjectCollection allData = queryNameChangedOrg(modelId);
        List<Long> idList = new ArrayList<>(16);
        for (DynamicObject tmp : allData) {
            idList.add(tmp.getLong("id"));
        }
        return idList;
    }

    public static DynamicObjectCollection queryNameChangedOrg(long modelId) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("namechangerds.nameexpdate", "is not null", null);
        return QueryServiceHelper
                .query("bcm_entitymembertree", "id", qf.toArray());
    }

    /**
     * orgIds is the live key set of orgTree, so removeIf deletes non-effective entries from the
     * caller's map. Kept orgs have their effective names cached per thread both by id and by
     * number, and the removed ids are returned.
     */
    public static List<Long> filterVersionOrgTreeNodes(Map<Long, IDNumberTreeNode> orgTree, long modelId, Long sceneId,
                                                       String yearNum, long periodId) {

        FilterOrgStructParam param = new FilterOrgStructParam(modelId, sceneId, yearNum, periodId);

        Set<Long> orgIds = orgTree.keySet();
        Map<Long, String> filterEffectiveOrgMap = filterEffectiveOrgByMergeStruct(param, new ArrayList<>(orgIds));
        List<Long> removeNodes = new ArrayList<>(orgTree.size());
        orgIds.removeIf(p -> {
            if (filterEffectiveOrgMap.containsKey(p)) {
                cacheOrgNameOnThread(p, filterEffectiveOrgMap.get(p));
                cacheOrgNameByNumberOnThread(orgTree.get(p).getNumber(), filterEffectiveOrgMap.get(p));
                return false;
            } else {
                removeNodes.add(p);
                return true;
            }
        });
        return removeNodes;
    }


    /**
     * The same thread map also holds the String keys put by cacheOrgNameByNumberOnThread, despite the
     * declared key type.
     */
    public static Map<Long, String> getRealOrgNameOnThread() {
        return ThreadCache.get("orgrealnames", HashMap::new);
    }

    private static void cacheOrgNameOnThread(Long id, String name) {
        ((Map) ThreadCache.get("orgrealnames", HashMap::new)).put(id, name);
    }

    private static void cacheOrgNameByNumberOnThread(String number, String name) {
        ((Map) ThreadCache.get("orgrealnames", HashMap::new)).put(number, name);
    }

    /**
     * Blank numbers or simple names are not stored, so a missing simple name leaves any earlier
     * entry for that number in place.
     */
    private static void cacheOrgNum2SimpleNumOnThread(String number, String simple) {
        if (StringUtils.isNotEmpty(number) && StringUtils.isNotEmpty(simple)) {
            ((Map) ThreadCache.get("orgNum2Simple", HashMap::new)).put(number, simple);
        }
    }

    public static Map<String, String> getNum2SimpleOnThread() {
        return ThreadCache.get("orgNum2Simple", HashMap::new);
    }

    private static String oldBizChangedType(String changetype) {
        // 变动类型 0-其它 1-新增类型 2-无效类型
        switch (changetype) {
            case "2":
            case "3":
            case "5":
            case "8":
                changetype = "1";
                break;
            case "4":
            case "6":
                changetype = "2";
                break;
            default:
                changetype = "0";
                break;
        }
        return changetype;
    }

    /**
     * @param doc           基础数据
     * @param modelId       模型id
     * @param yearNum       业务年
     * @param periodId      期间id
     * @param changeRecords 组织变更记录
     * @param from          统一配置化 FilterOrgStructParam
     * @param param         过滤参数
     * @return 有效组织及其名称
     */
    @Deprecated
    public static Map<Long, String> filterOrgsByVersion(List<DynamicObject> doc, long modelId, String yearNum,
                                                        long periodId, Map<Long, EntityChangeRecord> changeRecords, int from, FilterOrgStructParam param) {
        // Older per-record evaluation: rows of doc are removed in place and renamed. The returned
        // map holds only rows left in doc that received a name, plus the Entity root for
        // FROM_COMMON, so orgs with records but no row in doc are never returned.
        Map<Long, String> effectiveOrgMap = new HashMap<>(16);

        if (changeRecords.isEmpty()) {
            // 无记录 全部删除
            doc.clear();
            return effectiveOrgMap;
        }

        final Date[] datePair = PeriodUtils.calcStartAndEndDate(modelId, yearNum, periodId);
        Date firstDate = datePair[0];
        // A caller-supplied last date is used as given, time of day included, whereas
        // filterOrgsByVersionNew keeps only its calendar day.
        Date lastDate = param.specialLastDate() == null ? datePair[1] : param.specialLastDate();

        if (firstDate == null || lastDate == null) {
            return effectiveOrgMap;
        }
        Map<String, ChangeTypeModel> bizChanges = InvestServiceHelper.getInvChangetypeModel(modelId);
        // Without any configured change type, records cannot be classified, so the method throws
        // instead of returning.
        if (bizChanges == null || bizChanges.isEmpty()) {
            log.error("EntityVersioningUtil.filterVersionOrgTreeNodes()：bizChanges is null");
            throw new KDBizException("entity bizchangerds is null");
        }
        String modelNumber = MemberReader.findModelNumberById(param.getModelId());

        // nameMap holds the chosen name per org, existSet the orgs decided effective, and toDel
        // the orgs decided invalid. effBizRecMap keeps the business record that passed every
        // check, even when no name record matched.
        Map<Long, String> nameMap = new HashMap<>(16);
        Set<Long> existSet = new HashSet<>(10);
        Set<Long> toDel = new HashSet<>(10);

        Map<Long, EntityBizRecord> effBizRecMap = new HashMap<>(16);

        // 对处置类型的成员，校验 有效，是否需要进一步判断
        String checkOrgDisposal = ConfigServiceHelper.getStringParam(modelId, "isCheckOrgDisposal");
        // 记录生效的业务变更记录
        final Table<String, Long, EntityBizRecord> effRecordDictionary = param.getEffRecordDictionary();

        final Date[] yearRange = (Date[]) ThreadCache.get("yearRange_" + param.getYearNum(),
                () -> PeriodUtils.calcStartAndEndDate(param.getModelId(), param.getYearNum()));

        final boolean isCacheName = param.isCacheName();


        for (Map.Entry<Long, EntityChangeRecord> kv : changeRecords.entrySet()) {

            long recId = kv.getKey();

            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelNumber, "Entity", kv.getKey());

            if (CollectionUtil.isEmpty(kv.getValue().getBizChangeRecordList()) || CollectionUtil.isEmpty(kv.getValue().getNameRecordList())) {
                // 没有业务变更明细、名称变更明细信息，直接视为有效
                existSet.add(recId);
                nameMap.put(recId, orgNode.getName());
                continue;
            }

            // recordForEach hands over business and name records as pairs, with p1 the business
            // record and p2 the name record.
            kv.getValue().recordForEach(item -> {

                EntityBizRecord bizRec = item.p1;
                EntityNameRecord nameRec = item.p2;

                String name = nameRec.getName();
                String number = orgNode.getNumber();

                Date bizEffDate = bizRec.getBizEffDate();

                if (bizEffDate == null || name == null) {

                    // 没有业务生效日期或名称，直接视为有效、兼容以前的组织
                    existSet.add(recId);
                    nameMap.put(recId, orgNode.getName());
                    return;
                }

                // After the missing-date check above, the first pair that puts an org into
                // existSet or toDel decides it, and later pairs are ignored.
                if (existSet.contains(recId) || toDel.contains(recId)) {
                    return;
                }

                // Only a business record covering the period's last day is evaluated; a pair whose
                // record does not cover it decides nothing.
                Date bizExpDate = bizRec.getBizExpDate();
                Date nameEffDate = nameRec.getNameEffDate();
                Date nameExpDate = nameRec.getNameExpDate();

                // 业务变更记录在期末日期有效
                if (isBetweenDateRange(bizEffDate, bizExpDate, lastDate)) {

                    ChangeTypeModel bizCtModel = bizChanges.get(bizRec.getChangType());
                    if (bizCtModel == null) {
                        // 未配置的变更类型跳过
                        return;
                    }
                    String bizCt = bizCtModel.getRealChangeType();
                    if (bizCt.equals(OrgBizChangeTypeEnum.disable.getValue())) {
                        toDel.add(recId);
                        return;
                    }
                    String changeType = bizCtModel.change();

                    // 减少类型的变更需在当年区间内
                    if (ChangeEnum.Decrease.getIndex().equals(changeType) && !isBetweenDateRange(yearRange[0], yearRange[1], bizEffDate)) {
                        toDel.add(recId);
                        return;
                    }
                    // Same disposal rules as isSpecialRightOrgVersion, applied only for
                    // FROM_CHECKELIM.
                    if (from == FilterOrgStructParam.FROM_CHECKELIM) {

                        if (bizCt.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue()) || bizCt.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())) {
                            if ("1".equals(checkOrgDisposal)) {
                                toDel.add(recId);
                                return;
                            } else if ("0".equals(checkOrgDisposal) || "".equals(checkOrgDisposal)) {
                                if (firstDate.compareTo(bizEffDate) > 0) {
                                    toDel.add(recId);
                                    return;
                                }
                            } else if ("2".equals(checkOrgDisposal)) {
                                if (!isBetweenDateRange(yearRange[0], yearRange[1], bizEffDate)) {
                                    toDel.add(recId);
                                    return;
                                }
                            }
                        }
                    }
                    // 报表来源：同控处置在期初之前生效的组织无效
                    if (from == FilterOrgStructParam.FROM_REPORT_SAME) {
                        if (bizCt.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())) {
                            if (firstDate.compareTo(bizEffDate) > 0) {
                                toDel.add(recId);
                                return;
                            }
                        }
                    }

                    // 禁用类型的变更在期初之前生效时，属于无效数据
                    if (ChangeEnum.Disable.getIndex().equals(changeType) || bizCt.equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue())) {
                        if (firstDate.compareTo(bizEffDate) > 0) {
                            toDel.add(recId);
                            return;
                        }
                    }

                    // Reached only when no rule rejected the business record. The org still needs
                    // a name record covering the last day to be marked effective here.
                    effBizRecMap.put(recId, bizRec);
                    // 在区间内部， 为 非吊销状态组织

                    // 名称记录在期末日期有效时，采用该名称
                    if (nameEffDate != null && nameEffDate.compareTo(lastDate) <= 0 && (nameExpDate == null || nameExpDate.compareTo(lastDate) >= 0)) {

                        existSet.add(recId);
                        nameMap.put(recId, name);
                        try {

                            if (isCacheName) {
                                cacheOrgNum2SimpleNumOnThread(number, nameRec.getSimpleName());
                            }
                        } catch (Exception e1) {
                            log.error(e1);
                        }
                        // 记录生效的业务变更记录
                        effRecordDictionary.put(number, recId, bizRec);
                    }
                }
            });

            // existSet.add is true only when no pair already marked the org effective. The
            // fallback name then comes from the stored list order, not a sorted one.
            if (effBizRecMap.containsKey(recId) && existSet.add(recId)) {
                // 业务信息生效但没有生效的名称记录时，使用最后一条名称记录
                List<EntityNameRecord> nameRecordList = kv.getValue().getNameRecordList();
                EntityNameRecord entityNameRecord = nameRecordList.get(nameRecordList.size() - 1);
                nameMap.put(recId, entityNameRecord.getName());
                try {

                    if (isCacheName) {
                        cacheOrgNum2SimpleNumOnThread(orgNode.getNumber(), entityNameRecord.getSimpleName());
                    }
                } catch (Exception e) {
                    log.error(e);
                }
                effRecordDictionary.put(orgNode.getNumber(), recId, effBizRecMap.get(recId));
            }
        }

        // Second pass: each invalid or undecided non-leaf org marks all its descendants invalid
        // and removes them from effRecordDictionary. The long-number set is added to first, so
        // each long number is handled once.
        Set<String> toDelInNotLeafLongNumbers = new HashSet<>(16);
        for (Map.Entry<Long, EntityChangeRecord> kv : changeRecords.entrySet()) {
            Long recId = kv.getKey();
            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelNumber, "Entity", kv.getKey());
            String longNumber = orgNode.getLongNumber();
            if (toDelInNotLeafLongNumbers.add(longNumber) && (toDel.contains(recId) || !existSet.contains(recId))) {
                // 剪切无效信息和 删除节点的子节点信息的 并集
                if (!orgNode.isLeaf()) {

                    // 从缓存查询 其子节点
                    // 删除其子节点
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNumber, recId);
                    if (node != null) {
                        for (IDNumberTreeNode child : node.getAllChildren()) {
                            toDel.add(child.getId());
                            effRecordDictionary.remove(child.getNumber(), child.getId());
                        }

                    }
                }
            }
        }
        // 已经无效的移除 doc
        String keyId = getOrgKey("id", from);
        // A row is kept only if its org was marked effective and not marked invalid; rows whose
        // org had no change record are dropped too.
        doc.removeIf(o2 -> {
            Long orgId = o2.getLong(keyId);
            return toDel.contains(orgId) || !existSet.contains(orgId);
        });
        if (doc.isEmpty()) {
            return effectiveOrgMap;
        }
        // Properties are read from the first remaining row. If rows carry no name, entity or org
        // property, doc stays filtered but an empty map is returned.
        DataEntityPropertyCollection properties = doc.get(0).getDataEntityType().getProperties();
        // 无此属性，直接返回
        if (!properties.containsKey("name") && !properties.containsKey("entity") && !properties.containsKey("org")) {
            return effectiveOrgMap;
        }

        String keyNumber = getOrgKey("number", from);
        String keyName = getOrgKey("name", from);
        // 剩下的节点设置新名字
        for (DynamicObject o : doc) {
            Long id = o.getLong(keyId);
            String name1 = nameMap.get(id);

            // For FROM_COMMON, the Entity root row is reported effective with whatever nameMap
            // holds for it, and its own name is left unchanged.
            if (from == FilterOrgStructParam.FROM_COMMON && "Entity".equals(o.getString(keyNumber))) {

                // 根节点记为有效成员
                effectiveOrgMap.put(id, name1);
                // 跳过 名称转换
                continue;
            }
            if (name1 != null) {
                o.set(keyName, name1);
                effectiveOrgMap.put(id, name1);
            }
        }

        return effectiveOrgMap;
    }

    /**
     * 判断组织在该期间适用的业务变更是否为减少类型
     *
     * @return true 减少类型
     */
    public static boolean checkEntityIsBizChangeDispose(long modelId, long orgId, long yearId, long periodId) {

        // Unlike filterOrgsByVersionNew, records are not sorted: the first record in stored order
        // that covers the period's last day is used, otherwise the first record. Returns false
        // when the org has no change record, the period has no dates, or the change type is not
        // configured.
        Set<Long> orgIds = Collections.singleton(orgId);

        Map<Long, EntityChangeRecord> entityChangeRecordMap = MemberReader.getEntChangeRecs(MemberReader.findModelNumberById(modelId), orgIds);
        EntityChangeRecord entityChangeRecord = entityChangeRecordMap.get(orgId);
        if (entityChangeRecord == null) {
            return false;
        }
        List<EntityBizRecord> entityBizRecords = new LinkedList<>(entityChangeRecord.getBizChangeRecordList());

        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        final Date[] datePair = PeriodUtils.calcStartAndEndDate(modelId, yearNum, periodId);
        Date firstDate = datePair[0];
        Date lastDate = datePair[1];
        if (firstDate != null && lastDate != null) {
            Optional<EntityBizRecord> bizRecordOpt = entityBizRecords.stream().filter(e -> isSuitableRecord(e.getBizEffDate(), e.getBizExpDate(), firstDate, lastDate)).findFirst();
            EntityBizRecord entityBizRecord = bizRecordOpt.orElseGet(() -> entityBizRecords.get(0));

            String changType = entityBizRecord.getChangType();

            Map<String, ChangeTypeModel> bizChanges = InvestServiceHelper.getInvChangetypeModel(modelId);
            ChangeTypeModel changeTypeModel = bizChanges.get(changType);
            if (changeTypeModel == null) {
                return false;
            }

            String change = changeTypeModel.change();
            return ChangeEnum.Decrease.getIndex().equals(change);
        } else {
            return false;
        }

    }


}
