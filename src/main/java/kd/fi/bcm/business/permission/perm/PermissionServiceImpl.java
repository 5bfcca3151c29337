/*
 * Answers permission questions about dimension members for the current user within one model:
 * whether one member or a whole collection holds write, read-only or no permission, which members
 * of a collection match, and query filters that restrict rows by permission. Permission records
 * come from two sources, direct member permissions from MemberPermSpreadLogic and permission-class
 * entries from PermClassEntityHelper. buildPerm merges them into one id-to-value map, and a model
 * parameter decides whether the smaller or the larger value wins on a conflict. Members without a
 * record fall back to the dimension's default permission, shared members resolve to the member
 * they are copied from, most checks short-circuit for model administrators, and ExchangeRate
 * members of the account dimension are treated as READWRITE. Results are memoised in ThreadCache
 * under keys built from the model, dimension and arguments, so repeated calls with the same
 * arguments reuse earlier answers.
 */
package kd.fi.bcm.business.permission.perm;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.perm.strategy.IPermHandler;
import kd.fi.bcm.business.permission.perm.strategy.PermHandlerStrategy;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermSpreadLogic;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * description: 权限校验操作类
 */
public class PermissionServiceImpl implements PermissionService {

    /**
     * log
     */
    private static final Log log = LogFactory.getLog(PermissionService.class);

    /**
     * Size limit for the id collection in matchPermFromLocal: above it, every permission-class
     * record of the entity is loaded instead of only those for the given ids; for example 6000 ids
     * load all records, while 5000 ids use the filtered query.
     */
    private static final Integer MAX_SELECT_IN_COUNT = 5000;

    /**
     * Model that every lookup, cache key and admin check is scoped to; set once by the
     * constructor, and isAdmin reports false when LongUtil rejects it as an invalid id.
     */
    private Long modelId;



    /**
     * Memoises one instance per model in ThreadCache under PERM_HANDLER_SERVICE plus the model id,
     * so callers using the same model in the same cache scope share an instance; the instance
     * keeps no caches of its own, since every lookup goes through ThreadCache.
     */
    public static PermissionService getInstance(Long modelId) {
        return (PermissionService) ThreadCache
                .get(PermCacheKey.PERM_HANDLER_SERVICE + modelId, () -> new PermissionServiceImpl(modelId));
    }

    /**
     * Private so that instances are only created through getInstance and its cache.
     */
    private PermissionServiceImpl(Long modelId) {
        this.modelId = modelId;
    }


    /**
     * True only when every id resolves to NOPERM under the rules of matchPermFromLocal, including
     * its default-permission fallback for members with no record.
     */
    @Override
    public boolean isAllNoPerm(Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = matchPerm(modelId, dimensionId, entityName, memberIds, Sets.newHashSet(PermEnum.NOPERM));
        printLog(startTime, "isAllNoPerm", returnValue, startTime, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     * True only when every id resolves to READONLY; an unknown member id makes the whole check
     * false.
     */
    @Override
    public boolean isAllReadPerm(Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = matchPerm(modelId, dimensionId, entityName, memberIds,
                Sets.newHashSet(PermEnum.READONLY));
        printLog(startTime, "isAllReadPerm", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     * True only when every id resolves to READWRITE; for an administrator this is true without
     * looking at the ids.
     */
    @Override
    public boolean isAllWritePerm(Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = matchPerm(modelId, dimensionId, entityName, memberIds,
                Sets.newHashSet(PermEnum.READWRITE));
        printLog(startTime, "isAllWritePerm", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     * Decides whether one member's effective permission is in permList. An unknown dimension or
     * member gives false; an administrator, or a dimension numbered "Extends", counts as
     * READWRITE; ExchangeRate account members go through getSpecialAccountPerm; any other member
     * uses its merged record, or the dimension default when it has none. Example: permList
     * {READONLY, NOPERM}, no record for the member and a READWRITE default gives false.
     */
    private boolean hasExpectPerm(Long dimensionId, Long memberId, Set<PermEnum> permList) {
        DynamicObject dim = MemberReader.getDimensionDynById(dimensionId);
        if (Objects.isNull(dim)) {
            return false;
        }
        if (isAdmin() || "Extends".equals(dim.getString("number"))) {
            return permList.contains(PermEnum.READWRITE);
        }
        // The dimension's membermodel field is the entity name that MemberReader and the
        // permission sources are keyed by.
        String entityName = dim.getString("membermodel");
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, entityName, memberId);
        if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, node)) {
            return false;
        }
        // Only account dimensions carry the ExchangeRate rule, so every other entity goes straight
        // to the record lookup.
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        if (isAccount){
            Boolean specialPerm = getSpecialAccountPerm(entityName, node, permList);
            if (Objects.nonNull(specialPerm)){
                return specialPerm;
            }
        }
        // Records are stored against the member a share is copied from, so a shared node must be
        // looked up by its copy-from id or it would fall back to the default.
        Long id = node.isShare()? node.getCopyfromId(): node.getId();
        // getOrDefault evaluates getDefaultPerm even when a record exists; that call is a
        // ThreadCache lookup after its first use.
        Integer perm = getRecords(dimensionId).getOrDefault(id, getDefaultPerm(dimensionId));
        return permList.stream().anyMatch(t -> Objects.equals(t.getValue(), perm));
    }

    /**
     * Returns a three-way answer: TRUE or FALSE settles the check, while null means the member is
     * not an ExchangeRate member and the caller must go on with the normal records. A shared node
     * is judged by the node it is copied from, and a missing source yields FALSE. Example: a child
     * of ExchangeRate asked for {READONLY} gives FALSE, because the rule only grants READWRITE.
     */
    private Boolean getSpecialAccountPerm(String entityName, IDNumberTreeNode node, Set<PermEnum> permList) {
        if (node.isShare()){
            IDNumberTreeNode copyFromNode = MemberReader.findMemberById(modelId, entityName, node.getCopyfromId());
            if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, copyFromNode)) {
                return false;
            }
            if (isRate(copyFromNode)){
                return permList.contains(PermEnum.READWRITE);
            }
        } else {
            if (isRate(node)){
                return permList.contains(PermEnum.READWRITE);
            }
        }
        return null;
    }

    /**
     * Reports the elapsed milliseconds to BcmBizMetricsServiceHelper under MEMBER_PERMISSION,
     * tagged with the dimension, the member and the method name; the sibling single-member checks
     * below follow the same pattern.
     */
    @Override
    public boolean hasWritePerm(Long dimensionId, Long memberId) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = hasExpectPerm(dimensionId, memberId, Sets.newHashSet(PermEnum.READWRITE));
        printLog(startTime, "hasWritePerm", returnValue, modelId, dimensionId, memberId);
        BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.MEMBER_PERMISSION, ImmutableMap
                .of("dimensionId", dimensionId + "", "memberId", memberId + "", "method", "hasWritePerm"), System.currentTimeMillis() - startTime);
        return returnValue;
    }

    /**
     * True when the member resolves exactly to READONLY; a READWRITE member gives false here, so
     * callers that accept either level should use hasWriteOrReadPerm.
     */
    @Override
    public boolean hasReadPerm(Long dimensionId, Long memberId) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = hasExpectPerm(dimensionId, memberId, Sets.newHashSet(PermEnum.READONLY));
        printLog(startTime, "hasReadPerm", returnValue, modelId, dimensionId, memberId);
        BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.MEMBER_PERMISSION, ImmutableMap
                .of("dimensionId", dimensionId + "", "memberId", memberId + "", "method", "hasReadPerm"), System.currentTimeMillis() - startTime);
        return returnValue;
    }

    /**
     * True when the member resolves to NOPERM; an administrator always gets false, because
     * hasExpectPerm treats them as READWRITE.
     */
    @Override
    public boolean hasNoPerm(Long dimensionId, Long memberId) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = hasExpectPerm(dimensionId, memberId, Sets.newHashSet(PermEnum.NOPERM));
        printLog(startTime, "hasNoPerm", returnValue, modelId, dimensionId, memberId);
        BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.MEMBER_PERMISSION, ImmutableMap
                .of("dimensionId", dimensionId + "", "memberId", memberId + "", "method", "hasNoPerm"), System.currentTimeMillis() - startTime);
        return returnValue;
    }

    /**
     * Accepts READONLY or NOPERM in a single pass, so it is true exactly when the member does not
     * resolve to READWRITE and the member and dimension are found.
     */
    @Override
    public boolean hasNoOrReadPerm(Long dimensionId, Long memberId) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = hasExpectPerm(dimensionId, memberId, Sets.newHashSet(PermEnum.READONLY, PermEnum.NOPERM));
        printLog(startTime, "hasNoOrReadPerm", returnValue, modelId, dimensionId, memberId);
        BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.MEMBER_PERMISSION, ImmutableMap
                .of("dimensionId", dimensionId + "", "memberId", memberId + "", "method", "hasNoOrReadPerm"), System.currentTimeMillis() - startTime);
        return returnValue;
    }

    /**
     * Accepts READONLY or READWRITE; memberCanShow relies on this check for each node it visits.
     */
    @Override
    public boolean hasWriteOrReadPerm(Long dimensionId, Long memberId) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = hasExpectPerm(dimensionId, memberId, Sets.newHashSet(PermEnum.READONLY, PermEnum.READWRITE));
        printLog(startTime, "hasWriteOrReadPerm", returnValue, modelId, dimensionId, memberId);
        BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.MEMBER_PERMISSION, ImmutableMap
                .of("dimensionId", dimensionId + "", "memberId", memberId + "", "method", "hasWriteOrReadPerm"), System.currentTimeMillis() - startTime);
        return returnValue;
    }

    /**
     * Builds the dimension's packages once per model and dimension in ThreadCache; unlike the
     * check methods, this path does not short-circuit for administrators, so they receive the same
     * packages as the records produce.
     */
    @Override
    public PermPackageList getDimPermSet(Long dimensionId) {
        long startTime = System.currentTimeMillis();
        PermPackageList returnValue = (PermPackageList) ThreadCache.get(
                Joiner.on("#").join(PermCacheKey.GET_DIM_PERM_SET, modelId, dimensionId),
                () -> getDimPermSetFromLocal(dimensionId));
        printLog(startTime, "getDimPermSet", returnValue, modelId, dimensionId);
        BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.MEMBER_PERMISSION, ImmutableMap
                .of("dimensionId", dimensionId + ""), System.currentTimeMillis() - startTime);
        return returnValue;
    }


    /**
     * Permission packages of the entity dimension for a scenario, year and period. If the model
     * parameter isNewPermVersion is off, or any of the three ids is null, 0 or -1, it falls back
     * to getDimPermSet; for example a yearId of -1 returns the version-independent packages.
     */
    @Override
    public PermPackageList getOrgPermByVersion(Long sceneId, Long yearId, Long periodId) {
        long startTime = System.currentTimeMillis();
        long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimEntityNumEnum.ENTITY.getNumber());
        boolean isParamOpen = ConfigServiceHelper.getBoolParam(modelId, "isNewPermVersion");
        if (!isParamOpen || sceneId == null || yearId == null || periodId == null || sceneId == 0 || yearId == 0
                || periodId == 0 || sceneId == -1 || yearId == -1 || periodId == -1) {
            return getDimPermSet(dimensionId);
        }
        // Memoised under the model, scenario, year and period ids, so the member permissions are
        // spread through the organisation structure at most once per combination while the cache
        // entry lives.
        return (PermPackageList) ThreadCache
                .get(Joiner.on('-').join(modelId, sceneId, yearId, periodId, "orgPermission"), () -> {
                    MemberPermSpreadLogic logic = new MemberPermSpreadLogic();
                    // 获取该模型下，公司维度设置的权限成员
                    DynamicObjectCollection doc =
                            logic.getAllMemberPerms("bcm_entitymembertree", dimensionId, RequestContext.get().getCurrUserId());
                    // 根据公司维度权限构建出fid和权限的Map
                    Map<Long, Integer> memberPerm =
                            logic.buildMemberPerm(doc, "bcm_entitymembertree", modelId,
                                    new FilterOrgStructParam(modelId, sceneId, yearId, periodId));
                    // Permission-class records for the organisation entity are not
                    // version-dependent; only the member permissions above are filtered through
                    // FilterOrgStructParam.
                    Map<Long, Integer> permClass = getPermClass(modelId, "bcm_entitymembertree");
                    Map<Long, Integer> permRecords = Maps.newHashMapWithExpectedSize((memberPerm.size() + permClass.size()));
                    // Class records are merged before member records; the min or max rule in
                    // buildPerm gives the same value whichever comes first, and ExchangeRate
                    // members are only forced in the account entity, not here.
                    buildPerm(permClass, permRecords, modelId, "bcm_entitymembertree");
                    buildPerm(memberPerm, permRecords, modelId, "bcm_entitymembertree");
                    int defaultPerm = getDefaultPerm(dimensionId);
                    PermPackageList returnValue = new PermPackageList(modelId);
                    returnValue.setDefaultPerm(PermEnum.getPermTypeByVal(defaultPerm));
                    // One bucket per PermEnum value other than the default, because members whose
                    // permission equals the default need no explicit package.
                    Map<Integer, Set<Long>> map = Maps.newHashMapWithExpectedSize(2);
                    for (PermEnum value : PermEnum.values()) {
                        if (value.getValue() == defaultPerm) {
                            continue;
                        }
                        map.put(value.getValue(), Sets.newHashSetWithExpectedSize(16));
                    }
                    // A record whose value equals the default finds no bucket and is dropped,
                    // leaving that member to the default permission.
                    for (Map.Entry<Long, Integer> entry : permRecords.entrySet()) {
                        Set<Long> ids = map.get(entry.getValue());
                        if (Objects.isNull(ids)) {
                            continue;
                        }
                        ids.add(entry.getKey());
                        // Shared copies of the member land in the same bucket, so a filter on the
                        // packages also catches them.
                        addShareMember(modelId, "bcm_entitymembertree", ids, entry.getKey());
                    }
                    // Every non-default bucket becomes a package, even when it is empty.
                    for (Map.Entry<Integer, Set<Long>> entry : map.entrySet()) {
                        PermPackage permPackage = new PermPackage();
                        permPackage.setPerm(PermEnum.getPermTypeByVal(entry.getKey()));
                        permPackage.setPermSet(entry.getValue());
                        returnValue.getList().add(permPackage);
                    }
                    printLog(startTime, "getOrgPermByVersion", returnValue, modelId, dimensionId);
                    return returnValue;
                });
    }

    /**
     * Resolves the scenario, year and period numbers to member nodes through the model number and
     * delegates to the id-based variant; the result is memoised under the numbers as well as under
     * the resolved ids.
     */
    @Override
    public PermPackageList getOrgPermByVersion(String sceneNum, String yearNum, String periodNum) {
        return (PermPackageList) ThreadCache
                .get(Joiner.on('-').join(modelId, sceneNum, yearNum, periodNum, "getOrgPermByVersion"), () -> {
                    String modelNumber = MemberReader.findModelNumberById(modelId);
                    IDNumberTreeNode sceneNode = MemberReader.findScenaMemberByNum(modelNumber, sceneNum);
                    IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(modelNumber, yearNum);
                    IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, periodNum);
                    return getOrgPermByVersion(sceneNode.getId(), yearNode.getId(), periodNode.getId());
                });
    }

    /**
     * 根据缓存中的权限记录构建维度的权限集合
     */
    private PermPackageList getDimPermSetFromLocal(Long dimensionId) {
        // Uses the same merged records as hasExpectPerm, so the packages and the single-member
        // checks agree for ordinary members.
        Map<Long, Integer> records = getRecords(dimensionId);
        int defaultPerm = getDefaultPerm(dimensionId);
        DynamicObject dim = MemberReader.getDimensionDynById(dimensionId);
        // An unknown dimension leaves the entity name empty; getRecords then returns an empty map,
        // so the result holds only the default and empty packages.
        String entityName = "";
        if (Objects.nonNull(dim)){
            entityName = dim.getString("membermodel");
        }
        PermPackageList returnValue = new PermPackageList(modelId);
        returnValue.setDefaultPerm(PermEnum.getPermTypeByVal(defaultPerm));
        Map<Integer, Set<Long>> map = Maps.newHashMapWithExpectedSize(2);
        for (PermEnum value : PermEnum.values()) {
            if (value.getValue() == defaultPerm) {
                continue;
            }
            map.put(value.getValue(), Sets.newHashSetWithExpectedSize(16));
        }
        for (Map.Entry<Long, Integer> entry : records.entrySet()) {
            Set<Long> ids = map.get(entry.getValue());
            if (Objects.isNull(ids)){
                continue;
            }
            ids.add(entry.getKey());
            addShareMember(modelId, entityName, ids, entry.getKey());
        }
        for (Map.Entry<Integer, Set<Long>> entry : map.entrySet()) {
            PermPackage permPackage = new PermPackage();
            permPackage.setPerm(PermEnum.getPermTypeByVal(entry.getKey()));
            permPackage.setPermSet(entry.getValue());
            returnValue.getList().add(permPackage);
        }
        // The ExchangeRate members are added after the buckets are filled, so they always appear
        // in the READWRITE package of an account dimension whatever their records say.
        addSpecialAccount(returnValue, entityName, modelId, dimensionId);
        return returnValue;
    }

    /**
     * Adds the ExchangeRate member, its shared copies and its non-shared children returned by
     * getAllChildren(2) with their shares to the READWRITE package. It does nothing outside the
     * account entity, or when the default is already READWRITE. Because the caller creates a
     * bucket for every value except the default, a READWRITE package exists whenever this method
     * goes on past the default check.
     */
    private void addSpecialAccount(PermPackageList returnValue, String entityName, Long modelId, Long dimensionId) {
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        if (!isAccount){
            return;
        }
        if (Objects.equals(returnValue.getDefaultPerm(), PermEnum.READWRITE)){
            return;
        }
        Optional<PermPackage> readWriteOpt = returnValue.getList().stream().filter(t -> Objects.equals(t.perm, PermEnum.READWRITE)).findFirst();
        if (!readWriteOpt.isPresent()){
            return;
        }
        PermPackage permPackage = readWriteOpt.get();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String dimNum = MemberReader.getDimensionNumById(dimensionId);
        // Looks up the member numbered ExchangeRate in this dimension; when the dimension has no
        // such member there is nothing to add.
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNum, "ExchangeRate");
        if (Objects.equals(memberByNumber, IDNumberTreeNode.NotFoundTreeNode)){
            return;
        }
        Set<Long> permSet = permPackage.getPermSet();
        permSet.add(memberByNumber.getId());
        permSet.addAll(memberByNumber.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        List<IDNumberTreeNode> allChildren = memberByNumber.getAllChildren(2);
        for (IDNumberTreeNode allChild : allChildren) {
            // Shared children are skipped because their ids already arrive through the
            // getShareNodes of the node they copy.
            if (!allChild.isShare()){
                permSet.add(allChild.getId());
                permSet.addAll(allChild.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
            }
        }
    }

    /**
     * Merged permission records of the current user for one dimension, memoised per model and
     * dimension. Class records go in first, then member records, with conflicts resolved by
     * buildPerm; an unknown dimension yields an immutable empty map, which callers only read.
     */
    private Map<Long, Integer> getRecords(Long dimensionId) {
        return (Map<Long, Integer>) ThreadCache.get(Joiner.on("#").join(PermCacheKey.PERM_RECORD, modelId, dimensionId), () -> {
            DynamicObject dim = MemberReader.getDimensionDynById(dimensionId);
            if (Objects.isNull(dim)) {
                return Collections.emptyMap();
            }
            String entityName = dim.getString("membermodel");
            Map<Long, Integer> memberPerm = getMemberPerm(modelId, dimensionId, entityName);
            Map<Long, Integer> permClass = getPermClass(modelId, entityName);
            Map<Long, Integer> permRecords = Maps.newHashMapWithExpectedSize((memberPerm.size() + permClass.size()));
            buildPerm(permClass, permRecords, modelId, entityName);
            buildPerm(memberPerm, permRecords, modelId, entityName);
            return permRecords;
        });
    }

    /**
     * True when every member resolves to READONLY or READWRITE, meaning each one is at least
     * visible.
     */
    @Override
    public boolean isAllReadOrWritePerm(Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = matchPerm(modelId, dimensionId, entityName, memberIds,
                Sets.newHashSet(PermEnum.READONLY, PermEnum.READWRITE));
        printLog(startTime, "isAllReadOrWritePerm", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     * True when no member resolves to READWRITE, provided all ids exist in the dimension.
     */
    @Override
    public boolean isAllNoOrReadPerm(Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = matchPerm(modelId, dimensionId, entityName, memberIds,
                Sets.newHashSet(PermEnum.READONLY, PermEnum.NOPERM));
        printLog(startTime, "isAllNoOrReadPerm", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     * Returns the subset of memberIds whose effective permission is NOPERM, as decided by the
     * IPermHandler strategy selected for that permission list.
     */
    @Override
    public Set<Long> matchNoPermMembers(Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        Set<Long> returnValue =
                getMatchMembers(modelId, dimensionId, entityName, memberIds, Collections.singletonList(PermEnum.NOPERM));
        printLog(startTime, "matchNoPermMembers", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     * Subset of memberIds resolving to READONLY; the result is memoised per id collection, so the
     * same collection in another order is computed again.
     */
    @Override
    public Set<Long> matchReadPermMembers(Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        Set<Long> returnValue =
                getMatchMembers(modelId, dimensionId, entityName, memberIds, Collections.singletonList(PermEnum.READONLY));
        printLog(startTime, "matchReadPermMembers", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     * Subset of memberIds resolving to READWRITE; for an administrator this returns every given
     * id.
     */
    @Override
    public Set<Long> matchWritePermMembers(Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        Set<Long> returnValue =
                getMatchMembers(modelId, dimensionId, entityName, memberIds, Collections.singletonList(PermEnum.READWRITE));
        printLog(startTime, "matchWritePermMembers", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     * Subset of memberIds resolving to READONLY or READWRITE.
     */
    @Override
    public Set<Long> matchReadOrWritePermMembers(Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        Set<Long> returnValue = getMatchMembers(modelId, dimensionId, entityName, memberIds,
                Lists.newArrayList(PermEnum.READONLY, PermEnum.READWRITE));
        printLog(startTime, "matchReadOrWritePermMembers", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     * Subset of memberIds resolving to READONLY or NOPERM; for an administrator this is empty.
     */
    @Override
    public Set<Long> matchNoOrReadPermMembers(Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        Set<Long> returnValue = getMatchMembers(modelId, dimensionId, entityName, memberIds,
                Lists.newArrayList(PermEnum.READONLY, PermEnum.NOPERM));
        printLog(startTime, "matchNoOrReadPermMembers", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     * Filter on filterKey for members resolving to NOPERM, with the extra condition that status
     * differs from "A" appended to whatever getFilters returns.
     */
    @Override
    public QFilter getNoPermFilter(Long dimensionId, String entityName, String filterKey) {
        long startTime = System.currentTimeMillis();
        QFilter returnValue =
                getFilters(modelId, dimensionId, entityName, filterKey, Collections.singletonList(PermEnum.NOPERM));
        returnValue.and("status", "!=", "A");
        printLog(startTime, "getNoPermFilter", returnValue, modelId, dimensionId);
        return returnValue;
    }

    /**
     * Filter on filterKey for members resolving to READONLY; see getFiltersFromLocal for how the
     * in or not-in list is chosen.
     */
    @Override
    public QFilter getReadPermFilter(Long dimensionId, String entityName, String filterKey) {
        long startTime = System.currentTimeMillis();
        QFilter returnValue =
                getFilters(modelId, dimensionId, entityName, filterKey, Collections.singletonList(PermEnum.READONLY));
        printLog(startTime, "getReadPermFilter", returnValue, modelId, dimensionId);
        return returnValue;
    }

    /**
     * Filter on filterKey for members resolving to READWRITE; an administrator gets the match-all
     * filter.
     */
    @Override
    public QFilter getWritePermFilter(Long dimensionId, String entityName, String filterKey) {
        long startTime = System.currentTimeMillis();
        QFilter returnValue =
                getFilters(modelId, dimensionId, entityName, filterKey, Collections.singletonList(PermEnum.READWRITE));
        printLog(startTime, "getWritePermFilter", returnValue, modelId, dimensionId);
        return returnValue;
    }

    /**
     * Filter on filterKey for members resolving to READONLY or READWRITE.
     */
    @Override
    public QFilter getReadOrWritePermFilter(Long dimensionId, String entityName, String filterKey) {
        long startTime = System.currentTimeMillis();
        QFilter returnValue = getFilters(modelId, dimensionId, entityName, filterKey,
                Lists.newArrayList(PermEnum.READONLY, PermEnum.READWRITE));
        printLog(startTime, "getReadOrWritePermFilter", returnValue, modelId, dimensionId);
        return returnValue;
    }

    /**
     * Filter on filterKey for members holding any permission other than NOPERM, with includeIds
     * always let through, whatever their records say.
     */
    @Override
    public QFilter getHasPermFilterIncludeIds(Long dimensionId, String filterKey, Set<Long> includeIds) {
        long startTime = System.currentTimeMillis();
        QFilter returnValue = getHasPermFilterIncludeIdsFromCache(dimensionId, filterKey, includeIds);
        printLog(startTime, "getHasPermFilterIncludeIds", returnValue, modelId, dimensionId, filterKey, includeIds);
        return returnValue;
    }

    /**
     * The cache key covers the model, dimension and includeIds but not filterKey: the cached value
     * is either a finished QFilter or an operator and id set, and filterKey is only applied here,
     * so one computation serves every filter key. The long key is reduced to an MD5 digest because
     * includeIds can make it very long.
     */
    public QFilter getHasPermFilterIncludeIdsFromCache(Long dimensionId, String filterKey, Set<Long> includeIds) {
        String longKey =
                Joiner.on("#").join(PermCacheKey.GET_FILTERS_INCLUDE_IDS, modelId, dimensionId, includeIds);
        String md5Key = StringUtils.stringToMD5(longKey);
        Object value =
                ThreadCache.get(md5Key, () -> getHasPermIncludeIdsFromCache(dimensionId, includeIds));
        if (value instanceof QFilter) {
            return (QFilter) value;
        }
        Pair<String, Set<Long>> newPair = (Pair<String, Set<Long>>) value;
        return new QFilter(filterKey, newPair.p1, newPair.p2);
    }

    /**
     * Administrators get the match-all filter and an unknown dimension the match-none filter. With
     * a NOPERM default the result is an "in" list of members holding a non-NOPERM record, their
     * shares, the ExchangeRate members and includeIds; otherwise it is a "not in" list of NOPERM
     * members and their shares without includeIds. Example: NOPERM default, records {10: READONLY,
     * 11: NOPERM}, includeIds {12} gives in {10, 12} plus shares.
     */
    private Object getHasPermIncludeIdsFromCache(Long dimensionId, Set<Long> includeIds) {
        if (isAdmin()) {
            return getAllMemberFilter();
        }
        DynamicObject dim = MemberReader.getDimensionDynById(dimensionId);
        if (Objects.isNull(dim)) {
            return getNoneMemberFilter();
        }
        String entityName = dim.getString("membermodel");
        Set<Long> ids = Sets.newHashSet();
        int defaultPerm = getDefaultPerm(dimensionId);
        Map<Long, Integer> records = getRecords(dimensionId);
        String qcp;
        if (Objects.equals(defaultPerm, PermEnum.NOPERM.getValue())){
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if (entry.getValue() != PermEnum.NOPERM.getValue()){
                    ids.add(entry.getKey());
                    addShareMember(modelId, entityName, ids, entry.getKey());
                }
            }
            // Under a NOPERM default the ExchangeRate members must be listed explicitly, or the
            // "in" list would hide them.
            addSpecialAccount(ids, dimensionId);
            ids.addAll(includeIds);
            qcp = "in";
        } else {
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if (entry.getValue() == PermEnum.NOPERM.getValue()){
                    ids.add(entry.getKey());
                    addShareMember(modelId, entityName, ids, entry.getKey());
                }
            }
            // Removing includeIds from the exclusion list keeps them visible even if their record
            // is NOPERM.
            ids.removeAll(includeIds);
            qcp = "not in";
        }
        return new Pair<>(qcp, ids);
    }

    /**
     * Adds the ExchangeRate member of an account dimension, its shared copies and its non-shared
     * children with their shares to ids; any other dimension, or a missing member, leaves ids
     * unchanged.
     */
    private void addSpecialAccount(Set<Long> ids, Long dimensionId) {
        DynamicObject dim = MemberReader.getDimensionDynById(dimensionId);
        if (Objects.isNull(dim)) {
            return;
        }
        String entityName = dim.getString("membermodel");
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        if (!isAccount) {
            return;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String dimNum = dim.getString("number");
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNum, "ExchangeRate");
        if (Objects.equals(memberByNumber, IDNumberTreeNode.NotFoundTreeNode)) {
            return;
        }
        ids.add(memberByNumber.getId());
        ids.addAll(memberByNumber.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        List<IDNumberTreeNode> allChildren = memberByNumber.getAllChildren(2);
        for (IDNumberTreeNode allChild : allChildren) {
            if (!allChild.isShare()) {
                ids.add(allChild.getId());
                ids.addAll(allChild.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
            }
        }
    }

    /**
     * Filter on filterKey for members resolving to READONLY or NOPERM.
     */
    @Override
    public QFilter getNoOrReadPermFilter(Long dimensionId, String entityName, String filterKey) {
        long startTime = System.currentTimeMillis();
        QFilter returnValue = getFilters(modelId, dimensionId, entityName, filterKey,
                Lists.newArrayList(PermEnum.READONLY, PermEnum.NOPERM));
        printLog(startTime, "getNoOrReadPermFilter", returnValue, modelId, dimensionId);
        return returnValue;
    }

    /**
     * Member numbers from memberNums whose permission is NOPERM; the number-based variants are not
     * memoised, unlike the id-based ones.
     */
    @Override
    public Set<String> matchNoPermMembersByNum(Long dimensionId, String entityName, Collection<String> memberNums) {
        long startTime = System.currentTimeMillis();
        Set<String> returnValue = getMatchMembersByNum(modelId, dimensionId, entityName, memberNums,
                Collections.singletonList(PermEnum.NOPERM));
        printLog(startTime, "matchNoPermMembersByNum", returnValue, modelId, dimensionId, memberNums);
        return returnValue;
    }

    /**
     * Member numbers resolving to READONLY, decided by the IPermHandler strategy selected for
     * READONLY.
     */
    @Override
    public Set<String> matchReadPermMembersByNum(Long dimensionId, String entityName, Collection<String> memberNums) {
        long startTime = System.currentTimeMillis();
        Set<String> returnValue = getMatchMembersByNum(modelId, dimensionId, entityName, memberNums,
                Collections.singletonList(PermEnum.READONLY));
        printLog(startTime, "matchReadPermMembersByNum", returnValue, modelId, dimensionId, memberNums);
        return returnValue;
    }

    /**
     * Member numbers resolving to READWRITE; for an administrator every given number is returned.
     */
    @Override
    public Set<String> matchWritePermMembersByNum(Long dimensionId, String entityName, Collection<String> memberNums) {
        long startTime = System.currentTimeMillis();
        Set<String> returnValue = getMatchMembersByNum(modelId, dimensionId, entityName, memberNums,
                Collections.singletonList(PermEnum.READWRITE));
        printLog(startTime, "matchWritePermMembersByNum", returnValue, modelId, dimensionId, memberNums);
        return returnValue;
    }

    /**
     * Member numbers resolving to READONLY or READWRITE.
     */
    @Override
    public Set<String> matchReadOrWritePermMembersByNum(Long dimensionId, String entityName,
                                                        Collection<String> memberNums) {
        long startTime = System.currentTimeMillis();
        Set<String> returnValue = getMatchMembersByNum(modelId, dimensionId, entityName, memberNums,
                Lists.newArrayList(PermEnum.READONLY, PermEnum.READWRITE));
        printLog(startTime, "matchReadOrWritePermMembersByNum", returnValue, modelId, dimensionId, memberNums);
        return returnValue;
    }

    /**
     * Member numbers resolving to READONLY or NOPERM.
     */
    @Override
    public Set<String> matchNoOrReadPermMembersByNum(Long dimensionId, String entityName,
                                                     Collection<String> memberNums) {
        long startTime = System.currentTimeMillis();
        Set<String> returnValue = getMatchMembersByNum(modelId, dimensionId, entityName, memberNums,
                Lists.newArrayList(PermEnum.READONLY, PermEnum.NOPERM));
        printLog(startTime, "matchNoOrReadPermMembersByNum", returnValue, modelId, dimensionId, memberNums);
        return returnValue;
    }

    /**
     * Memoised per model and dimension; the cached value is a Boolean, unboxed by the cast.
     */
    @Override
    public boolean existsNoPermMember(Long dimensionId) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = (boolean) ThreadCache.get(
                Joiner.on("#").join(PermCacheKey.EXISTS_NO_PERM_MEMBER, modelId, dimensionId),
                () -> existsNoPermMemberFormCache(dimensionId));
        printLog(startTime, "existsNoPermMember", returnValue, modelId, dimensionId);
        return returnValue;
    }

    /**
     * Administrators never have a hidden member, and a NOPERM default means unrecorded members are
     * hidden. Otherwise it checks both raw sources for a NOPERM value without merging them, so a
     * member whose NOPERM entry would lose the min or max merge still counts. The entity name
     * comes from the dimension number through DimEntityNumEnum rather than from membermodel.
     */
    private boolean existsNoPermMemberFormCache(Long dimensionId) {
        if (isAdmin()) {
            return Boolean.FALSE;
        }
        int defaultPerm = getDefaultPerm(dimensionId);
        if (Objects.equals(PermEnum.NOPERM.getValue(), defaultPerm)) {
            return Boolean.TRUE;
        }
        String entityName = DimEntityNumEnum.getEntieyNumByNumber(MemberReader.getDimensionNumById(dimensionId));
        Map<Long, Integer> memberPerm = getMemberPerm(modelId, dimensionId, entityName);
        if (memberPerm.containsValue(PermEnum.NOPERM.getValue())) {
            return Boolean.TRUE;
        }
        Map<Long, Integer> permClass = getPermClass(modelId, entityName);
        if (permClass.containsValue(PermEnum.NOPERM.getValue())) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * The cache key includes the wanted permission names and the full id collection, reduced to an
     * MD5 digest; because the collection is joined through its own string form, the same ids in a
     * different order produce a separate cache entry.
     */
    private boolean matchPerm(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds,
                              Set<PermEnum> permEnum) {
        String longKey = Joiner.on("#").join(PermCacheKey.MATCH_PERM,
                permEnum.stream().map(PermEnum::getName).collect(Collectors.toList()), modelId, dimensionId, entityName,
                memberIds);
        String md5Key = StringUtils.stringToMD5(longKey);
        return (Boolean) ThreadCache.get(md5Key, () -> matchPermFromLocal(modelId, dimensionId, entityName, memberIds, permEnum));
    }

    /**
     * Maps each id to the id its records are stored under (the copy-from id for shares), dropping
     * unknown ids; duplicates collapse because a set is returned.
     */
    private Collection<Long> getBaseMemberIds(Long modelId, String entityName, Collection<Long> memberIds) {
        Set<Long> returnIds = Sets.newHashSetWithExpectedSize(memberIds.size());
        for (Long memberId: memberIds){
            IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, memberId);
            if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, member)) {
                continue;
            }
            Long storageId = member.isShare()? member.getCopyfromId(): memberId;
            returnIds.add(storageId);
        }
        return returnIds;
    }

    /**
     * Collects an explicit permission per member from member records and class records, both
     * looked up by storage id. It fails if any id is unknown or any collected value is not wanted;
     * it succeeds if every id had a record, and otherwise the unrecorded members take the default.
     * Example: wanted {READONLY}, ids [1, 2], record 1 = READONLY, default NOPERM gives false.
     */
    private boolean matchPermFromLocal(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds,
                                       Set<PermEnum> permEnum) {
        if (isAdmin()) {
            return permEnum.contains(PermEnum.READWRITE);
        }
        Map<Long, Integer> permRecords = Maps.newHashMapWithExpectedSize(memberIds.size());
        Map<Long, Integer> memberPerm = getMemberPerm(modelId, dimensionId, entityName);
        Map<Long, Integer> permClass;
        // Above the limit the ids are not passed to the class-record query, which then loads every
        // record of the entity.
        if (memberIds.size() > MAX_SELECT_IN_COUNT){
            permClass = getPermClass(modelId, entityName);
        } else {
            permClass = getPermClass(modelId, entityName, getBaseMemberIds(modelId, entityName, memberIds));
        }
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        for (Long memberId : memberIds) {
            IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, memberId);
            if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, member)) {
                return false;
            }
            // For an account dimension, a member that is ExchangeRate or a direct child of it
            // counts as READWRITE; if that is not wanted the whole collection fails, otherwise the
            // remaining members are still checked.
            if (isAccount){
                Boolean specialPerm = getSpecialAccountPerm(entityName, member, permEnum);
                if (Objects.nonNull(specialPerm)){
                    if (!specialPerm) {
                        return false;
                    }
                    permRecords.put(memberId, PermEnum.READWRITE.getValue());
                    continue;
                }
            }
            // Shared members are looked up under their source id but stored under their own id, so
            // the size check below counts each requested id once.
            Long storageId = member.isShare()? member.getCopyfromId(): memberId;
            buildPerm(permRecords, memberPerm, storageId, memberId);
            buildPerm(permRecords, permClass, storageId, memberId);
        }
        // Any explicit permission outside the wanted set fails the whole collection.
        if (!permEnum.stream().map(PermEnum::getValue).collect(Collectors.toSet()).containsAll(permRecords.values())) {
            return false;
        }
        // Equal sizes mean every id had an explicit record; a list with a duplicate id gives fewer
        // keys than ids, so it falls through to the default check.
        if (Objects.equals(permRecords.size(), memberIds.size())) {
            return true;
        }
        // At least one member had no record and takes the default, so the answer is whether the
        // default is among the wanted permissions.
        int defaultPerm = getDefaultPerm(dimensionId);
        return permEnum.stream().anyMatch(perm -> Objects.equals(perm.getValue(), defaultPerm));
    }

    /**
     * Logs only when the global parameter isPEnablePermTime is on. params[0] must be the start
     * time as a long, the rest are written as JSON, and the line reads elapsed milliseconds, then
     * each value, joined by " # ". Fewer than three parameters produce no log.
     */
    private static void printLog(Object... params) {
        if (!ConfigServiceHelper.getGlobalBoolParam("isPEnablePermTime")) {
            return;
        }

        if (Objects.isNull(params) || params.length < 3) {
            return;
        }
        long endTime = System.currentTimeMillis();
        long startTime = (long) params[0];
        StringJoiner stringJoiner = new StringJoiner(" # ");
        stringJoiner.add(String.valueOf(endTime - startTime));
        for (int i = 1; i < params.length; i++) {
            stringJoiner.add(JSON.toJSONString(params[i]));
        }
        String logStr = stringJoiner.toString();
        // 日志过长时截断
        if (logStr.length() > 5000) {
            // The log line is capped at 5000 characters.
            logStr = logStr.substring(0, 5000);
        }
        log.info(logStr);
    }

    /**
     * Reads the permission stored under storageId and records it under id, so a shared member
     * inherits its source's value under its own id. On a conflict the model parameter
     * isPermissionPrioritySort keeps the smaller value, otherwise the larger; for example 1
     * against 3 gives 1 with the flag and 3 without.
     */
    private void buildPerm(Map<Long, Integer> permRecords, Map<Long, Integer> memberPerm, Long storageId, Long id) {
        Integer perm = memberPerm.get(storageId);
        if (Objects.isNull(perm)) {
            return;
        }
        permRecords.compute(id, (k, v) -> {
            if (v == null) {
                return perm;
            }
            if (ConfigServiceHelper.getBoolParam(modelId, "isPermissionPrioritySort")) {
                return Math.min(perm, v);
            }
            return Math.max(perm, v);
        });
    }

    /**
     * Same merge as the id-based overload, but keyed by member number, with permissions still read
     * by storage id.
     */
    private void buildPermByNumber(Map<String, Integer> permRecords, Map<Long, Integer> memberPerm, Long storageId, String number) {
        Integer perm = memberPerm.get(storageId);
        if (Objects.isNull(perm)) {
            return;
        }
        permRecords.compute(number, (k, v) -> {
            if (v == null) {
                return perm;
            }
            // 参数 isPermissionPrioritySort 为 true 时取较小的权限值，否则取较大的权限值
            if (ConfigServiceHelper.getBoolParam(modelId, "isPermissionPrioritySort")) {
                return Math.min(perm, v);
            }
            return Math.max(perm, v);
        });
    }

    /**
     * Argument order is source then target here, the reverse of the four-argument overload.
     * Unknown members are skipped, and ExchangeRate members of the account entity are put as
     * READWRITE, overwriting any merged value; every other entry merges by the
     * isPermissionPrioritySort min or max rule.
     */
    private void buildPerm(Map<Long, Integer> perms, Map<Long, Integer> permRecords, Long modelId, String entityName) {
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        for (Map.Entry<Long, Integer> entry : perms.entrySet()) {
            IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
            if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, member)) {
                continue;
            }
            if (isAccount && isRate(member)){
                permRecords.put(entry.getKey(), PermEnum.READWRITE.getValue());
                continue;
            }
            permRecords.compute(entry.getKey(), (k, v) -> {
                if (v == null) {
                    return entry.getValue();
                }
                // 参数 isPermissionPrioritySort 为 true 时取较小的权限值，否则取较大的权限值
                if (ConfigServiceHelper.getBoolParam(modelId, "isPermissionPrioritySort")) {
                    return Math.min(entry.getValue(), v);
                }
                return Math.max(entry.getValue(), v);
            });
        }
    }


    /**
     * As with the include-ids filter, the cache key leaves out filterKey, so the operator and id
     * set are cached once and then bound to whichever key the caller passes.
     */
    private QFilter getFilters(Long modelId, Long dimensionId, String entityName, String filterKey,
                               List<PermEnum> permEnum) {
        String longKey = Joiner.on("#").join(PermCacheKey.GET_FILTERS,
                permEnum.stream().map(PermEnum::getName).collect(Collectors.toList()), modelId, dimensionId, entityName);
        String md5Key = StringUtils.stringToMD5(longKey);
        Object value = ThreadCache.get(md5Key, () -> getFiltersFromLocal(modelId, dimensionId, entityName, permEnum));
        if (value instanceof QFilter) {
            return (QFilter) value;
        }
        Pair<String, Set<Long>> newPair = (Pair<String, Set<Long>>) value;
        return new QFilter(filterKey, newPair.p1, newPair.p2);
    }

    /**
     * Administrators get match-all when READWRITE is wanted and match-none otherwise. Without any
     * records, the default alone decides. When the default is wanted, the filter excludes unwanted
     * members ("not in"), or matches all if every record is wanted; otherwise it includes only
     * wanted members ("in"). Example: wanted {READONLY}, default READONLY, records {5: NOPERM, 6:
     * READONLY} gives not in {5} plus shares.
     */
    private Object getFiltersFromLocal(Long modelId, Long dimensionId, String entityName, List<PermEnum> permEnum) {
        if (isAdmin()) {
            if (permEnum.contains(PermEnum.READWRITE)) {
                return getAllMemberFilter();
            }
            return getNoneMemberFilter();
        }
        int defaultPerm = getDefaultPerm(dimensionId);
        Map<Long, Integer> permRecords = Maps.newHashMap();
        Map<Long, Integer> memberPerm = getMemberPerm(modelId, dimensionId, entityName);
        Map<Long, Integer> permClass = getPermClass(modelId, entityName);
        if (CollectionUtils.isEmpty(memberPerm) && CollectionUtils.isEmpty(permClass)) {
            if (permEnum.stream().anyMatch(perm -> Objects.equals(perm.getValue(), defaultPerm))) {
                return getAllMemberFilter();
            }
            return getNoneMemberFilter();
        }
        // Here member records are merged before class records, the reverse of getRecords; the min
        // or max merge gives the same result in either order.
        buildPerm(memberPerm, permRecords, modelId, entityName);
        buildPerm(permClass, permRecords, modelId, entityName);
        Set<Long> returnSet = Sets.newHashSet();
        if (permEnum.stream().anyMatch(perm -> Objects.equals(perm.getValue(), defaultPerm))) {
            // 全部有传进来 直接全部有权限
            Set<Integer> needPerms = permEnum.stream().map(PermEnum::getValue).collect(Collectors.toSet());
            // Every explicit value is wanted and so is the default, so no member needs to be
            // excluded.
            if (needPerms.containsAll(permRecords.values())) {
                return getAllMemberFilter();
            }
            // 包含default权限
            for (Map.Entry<Long, Integer> entry : permRecords.entrySet()) {
                if (permEnum
                    .stream()
                    .noneMatch(perm -> Objects.equals(perm.getValue(), entry.getValue()))) {
                    returnSet.add(entry.getKey());
                    // 如果有共享加上共享id
                    addShareMember(modelId, entityName, returnSet, entry.getKey());
                }
            }
            return new Pair<>("not in", returnSet);
        } else {
            // 不包含则是默认没有权限
            for (Map.Entry<Long, Integer> entry : permRecords.entrySet()) {
                if (permEnum
                    .stream()
                    .anyMatch(perm -> Objects.equals(perm.getValue(), entry.getValue()))) {
                    returnSet.add(entry.getKey());
                    // 如果有共享加上共享id
                    addShareMember(modelId, entityName, returnSet, entry.getKey());
                }
            }
            return new Pair<>("in", returnSet);
        }

    }

    /**
     * A condition that holds for every row, used when the user may see all members.
     */
    private QFilter getAllMemberFilter() {
        return new QFilter("1", "=", 1);
    }

    /**
     * A condition that no row satisfies, used when no member qualifies.
     */
    private QFilter getNoneMemberFilter() {
        return new QFilter("1", "=", 2);
    }

    /**
     * Adds the ids of the member's shared copies to returnList, so a filter built from source ids
     * also covers rows that refer to a share.
     */
    private void addShareMember(Long modelId, String entityName, Set<Long> returnList, Long memberId) {
        IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, memberId);
        if (CollectionUtils.isEmpty(member.getShareNodes())) {
            return;
        }
        returnList.addAll(member.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
    }

    /**
     * An administrator asking for READWRITE gets memberNums back, returned as the same object when
     * it is already a Set rather than copied; any other request by an administrator returns an
     * immutable empty set. Everyone else is handled by the strategy for the wanted list, using the
     * merged records and the default permission.
     */
    private Set<String> getMatchMembersByNum(Long modelId, Long dimensionId, String entityName,
                                             Collection<String> memberNums, List<PermEnum> permEnum) {
        if (isAdmin()) {
            if (permEnum.contains(PermEnum.READWRITE)) {
                if (memberNums instanceof Set){
                    return (Set<String>) memberNums;
                }
                return Sets.newHashSet(memberNums);
            }
            return Collections.emptySet();
        }
        IPermHandler strategy = PermHandlerStrategy.getStrategy(permEnum);
        return strategy.getMatchMembersByNum(modelId, dimensionId, entityName,
                getRecords(dimensionId), memberNums, getDefaultPerm(dimensionId));
    }

    /**
     * Memoises the matching subset under an MD5 digest of the wanted permissions, model,
     * dimension, entity and the id collection.
     */
    private Set<Long> getMatchMembers(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds,
                                      List<PermEnum> permEnum) {
        String longKey = Joiner.on("#").join(PermCacheKey.GET_MATCH_MEMBERS,
                permEnum.stream().map(PermEnum::getName).collect(Collectors.toList()),
                modelId, dimensionId, entityName, memberIds);
        String md5Key = StringUtils.stringToMD5(longKey);
        return (Set<Long>) ThreadCache.get(md5Key, () -> getMatchMembersFromLocal(modelId, dimensionId,
                entityName, memberIds, permEnum));
    }

    /**
     * Same administrator rule as the number-based variant: the given Set itself or a copy for
     * READWRITE, otherwise an immutable empty set; other users go through the IPermHandler
     * strategy.
     */
    private Set<Long> getMatchMembersFromLocal(Long modelId, Long dimensionId, String entityName,
                                               Collection<Long> memberIds, List<PermEnum> permEnum) {
        if (isAdmin()) {
            if (permEnum.contains(PermEnum.READWRITE)) {
                if (memberIds instanceof Set) {
                    return (Set<Long>) memberIds;
                }
                return Sets.newHashSet(memberIds);
            }
            return Collections.emptySet();
        }
        IPermHandler strategy = PermHandlerStrategy.getStrategy(permEnum);
        return strategy.getMatchMembers(modelId, dimensionId, entityName,
                getRecords(dimensionId), memberIds, getDefaultPerm(dimensionId));
    }


    /**
     * Direct member permissions of the current user for the dimension, fetched anew on each call;
     * only the callers' results are memoised.
     */
    private Map<Long, Integer> getMemberPerm(Long modelId, Long dimensionId, String entityName) {
        return new MemberPermSpreadLogic().getDistributeMemberPerm(entityName, dimensionId,
                modelId, RequestContext.get().getCurrUserId());
    }

    /**
     * Turns the multimap from PermClassEntityHelper into one value per member id: each key is
     * parsed as an integer and the stored value is 4 minus it, so key "1" yields 3. A member
     * listed under several keys keeps whichever key is visited last, and a non-numeric key throws
     * NumberFormatException.
     */
    private Map<Long, Integer> getPermClass(Long modelId, String entityName) {
        ArrayListMultimap<String, Long> permissionMapBatch = PermClassEntityHelper
                .getPermissionMapBatch(entityName, String.valueOf(modelId),
                        String.valueOf(RequestContext.get().getCurrUserId()));
        Map<Long, Integer> returnMap = Maps.newHashMap();
        permissionMapBatch.forEach((k, v) -> returnMap.put(v, 4 - Integer.parseInt(k)));
        return returnMap;
    }

    /**
     * Same conversion as above, but asks PermClassEntityHelper only for the given ids.
     */
    private Map<Long, Integer> getPermClass(Long modelId, String entityName, Collection<Long> memberIds) {
        ArrayListMultimap<String, Long> permissionMapBatch = PermClassEntityHelper
                .getPermissionMapBatch(entityName, String.valueOf(modelId),
                        String.valueOf(RequestContext.get().getCurrUserId()), Lists.newArrayList(memberIds));
        Map<Long, Integer> returnMap = Maps.newHashMap();
        permissionMapBatch.forEach((k, v) -> returnMap.put(v, 4 - Integer.parseInt(k)));
        return returnMap;
    }


    /**
     * A member counts as an exchange-rate member when its own number, or its direct parent's
     * number, is ExchangeRate; deeper descendants do not count.
     */
    private boolean isRate(IDNumberTreeNode member) {
        return Objects.equals("ExchangeRate", member.getNumber()) ||
                Objects.nonNull(member.getParent()) && Objects.equals("ExchangeRate", member.getParent().getNumber());
    }


    /**
     * Memoised per model and user. The user is an administrator when their own id or any group
     * they belong to appears in modelpermentry.eusers.id of a bcm_modelperm row for this model.
     */
    @Override
    public boolean isAdmin() {
        if (!LongUtil.isvalidLong(modelId)) {
            return Boolean.FALSE;
        }
        long userId = RequestContext.get().getCurrUserId();
        return (boolean) ThreadCache.get(Joiner.on('-').join(PermCacheKey.CHECK_ADMIN, modelId, userId), () -> {
            Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(RequestContext.get().getCurrUserId());
            // The user's own id joins the group ids so that entries naming the user directly also
            // match.
            groupIds.add(RequestContext.get().getCurrUserId());
            QFilter filter1 = new QFilter("model", "=", modelId);
            // try-with-resources closes the DataSet even when the loop returns early on the first
            // match.
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                "MemberPermSpreadLogic.ifUserHasRootPermByModel",
                "bcm_modelperm",
                "id,modelpermentry.eusers.id",
                new QFilter[]{filter1}, null)) {
                for (Row row : ds) {
                    if (groupIds.contains(row.getLong("modelpermentry.eusers.id"))) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /**
     * The cache key holds only the dimension id, not the model or the user, so every caller in the
     * same cache scope shares one default per dimension.
     */
    private int getDefaultPerm(Long dimensionId) {
        return (int) ThreadCache.get(Joiner.on('_').join(PermCacheKey.DEFAULT_PERM, dimensionId),
            () -> new MemberPermSpreadLogic().getDefaultPermValue(dimensionId));
    }

    /**
     * A member can be shown when it holds read or write permission itself, or when any member
     * listed under it in relationMap can be shown, checked depth-first. Example: relationMap {1:
     * [2], 2: [3]} with only 3 readable makes 1 visible. relationMap must contain no cycle
     * reachable from memberId, since nothing records which members were already visited.
     */
    @Override
    public boolean memberCanShow(Long dimensionId, Long memberId, Map<Long, List<Long>> relationMap) {
        if (hasWriteOrReadPerm(dimensionId, memberId)) {
            return true;
        }
        if (relationMap.get(memberId) != null) {
            for (long id : relationMap.get(memberId)) {
                if (memberCanShow(dimensionId, id, relationMap)) {
                    return true;
                }
            }
        }
        return false;
    }
}
