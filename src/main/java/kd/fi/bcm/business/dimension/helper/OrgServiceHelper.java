/*
 * Reads consolidation entity members of a model from the bcm_entitymembertree table and from the
 * in-memory member tree, and works out which of them do not take part in consolidation for a
 * scenario, year and period. A member counts as not merged when the merge-structure map from
 * MergeControlHelper holds false for the key "parentNumber!number"; members with no entry count as
 * merged. The dealNoMerge entry points read config parameter CM030 to choose between two results.
 * When it is on, matching members keep their place and get a "(不参与合并)" suffix on their name; when
 * it is off, they are removed from the caller's collection. Further helpers walk ancestors through
 * cached tree nodes and build year, period and entity pair lists for exchange-rate members.
 */
package kd.fi.bcm.business.dimension.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class OrgServiceHelper {
    /**
     * Field keys shared by the queries and by DynamicObject reads, so the alias used in a select
     * list matches the key read back from each row.
     */
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    /**
     * Joins a parent number to a child number to form merge-structure keys such as "A!B". It also
     * ends a long-number prefix in descendant matching and builds the ThreadCache key for scheme
     * ids.
     */
    private static final String SEPARATOR = "!";


    /**
     * Holds only static helpers; the constructor throws so the class cannot be instantiated, even
     * through reflection.
     */
    private OrgServiceHelper() {
        throw new IllegalStateException("Illegal Class Constructor");
    }

    /**
     * The root entity member is the one at level 1 in the model; returns null when the model has
     * none.
     */
    public static Long getEntityRoot(Long modelId) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", LongUtil.toLong(modelId));
        qf.add("level", "=", 1);
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_entitymembertree", ID, qf.toArray());
        return dy == null ? null : dy.getLong(ID);
    }

    /**
     * Looks up one member by id inside the model without a status or exchange-rate filter, so
     * disabled and exchange-rate members are returned too; null when there is no match.
     */
    public static DynamicObject getOrg(Long modelId, long orgId) {
        QFilter qcs = new QFilter("model", "=", modelId);
        qcs.and(ID, "=", orgId);
        return QueryServiceHelper.queryOne("bcm_entitymembertree", "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent as parentid,parent.number,dseq,copyfrom,share,storagetype,isexchangerate", new QFilter[]{qcs});
    }
    /**
     * 根据组织id查询组织
     *
     * @param modelId
     * @param orgIds
     * @return
     */
    public static DynamicObjectCollection getOrgList(Long modelId, List<Long> orgIds) {
        // Exchange-rate members (isexchangerate "1") are left out, but unlike the methods below
        // there is no status filter, so members with status "A" are still returned.
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(ID, "in", orgIds);
        qf.and("isexchangerate", "=", "0");
        return QueryServiceHelper.query("bcm_entitymembertree", "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent as parentid,parent.number,dseq,copyfrom,share,storagetype,isexchangerate", new QFilter[]{qf}, "level,dseq");
    }

    public static DynamicObjectCollection getOrgListByPremOnWrite(Long modelId, List<Long> orgIds) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(ID, "in", orgIds);
        qf.and("isexchangerate", "=", "0");
        // The permission filter needs the id of the model's Entity dimension, looked up by its
        // preset number, before it can limit rows to members the current user may read or write.
        long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, DimEntityNumEnum.ENTITY.getNumber());
        // The row filter from the permission service is ANDed on, so any ids in orgIds outside the
        // user's permission simply disappear from the result rather than causing an error.
        qf.and(PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(orgDimId, "bcm_entitymembertree", "id"));
        return QueryServiceHelper.query("bcm_entitymembertree", "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent as parentid,parent.number,dseq,copyfrom,share,storagetype,isexchangerate", qf.toArray(), "level,dseq");
    }

    /**
     * 获取直接下级组织
     *
     * @param modelId
     * @param pid
     * @return
     */
    public static DynamicObjectCollection getOrgChildren(Long modelId, long pid) {
        QFilter qf = new QFilter("model", "=", modelId);
        // Only the direct children of pid are returned, matched on the parent reference in the
        // table, not through the cached tree.
        qf.and("parent.id", "=", pid);
        qf.and("status", "!=", "A");
        qf.and("isexchangerate", "=", "0");
        return QueryServiceHelper.query("bcm_entitymembertree", "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent as parentid,parent.number,dseq,copyfrom,share,storagetype,isexchangerate", new QFilter[]{qf}, "level,dseq");
    }

    /**
     * 获取所有下级组织
     *
     * @param modelId
     * @param pid
     * @return
     */
    public static DynamicObjectCollection getAllOrgChildren(Long modelId, long pid) {
        return getAllOrgChildren(modelId, pid, false);
    }

    /**
     * 根据编码获取组织
     *
     * @param modelId
     * @param orgNumbers
     * @return
     */
    public static DynamicObjectCollection getShareOrgList(Long modelId, Collection<String> orgNumbers) {
        QFilter qf = new QFilter("model", "=", modelId);
        // Members are matched by number, so a shared member appearing under several parents with
        // the same number yields one row per occurrence, ordered by level then dseq.
        qf.and(NUMBER, "in", orgNumbers);
        qf.and("status", "!=", "A");
        qf.and("isexchangerate", "=", "0");
        return QueryServiceHelper.query("bcm_entitymembertree", "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent as parentid,parent.number,dseq,copyfrom,share,storagetype,isexchangerate", new QFilter[]{qf}, "level,dseq");
    }

    /**
     * 根据 成员IDs 获取成员
     *
     * @param modelId
     * @param orgIds
     * @return
     */
    public static DynamicObjectCollection getOrgByIds(Long modelId, Collection<Long> orgIds) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(ID, "in", orgIds);
        qf.and("status", "!=", "A");
        qf.and("isexchangerate", "=", "0");
        return QueryServiceHelper.query("bcm_entitymembertree", "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent as parentid,parent.number,dseq,copyfrom,share,storagetype,isexchangerate", new QFilter[]{qf}, "level,dseq");
    }
    /**
     * 从后台缓存取所有的子节点
     *
     * @param modelId
     * @param pid
     * @return
     */
    public static DynamicObjectCollection getAllOrgChildren(Long modelId, long pid, boolean inInclude) {
        // The descendant ids come from the cached member tree, and the database query then adds
        // the status, exchange-rate and model filters on top of them.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, pid);
        List<Long> ids = new ArrayList<>();
        // With inInclude set, pid itself is added to the id list; row order is still set by the
        // "level,dseq" sort, not by the order of this list.
        if (inInclude) {
            ids.add(pid);
        }
        ids.addAll(orgNode.getAllChildrenIds());
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("id", "in", ids);
        qf.and("status", "!=", "A");
        qf.and("isexchangerate", "=", "0");
        return QueryServiceHelper.query("bcm_entitymembertree", "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent as parentid,parent.number,dseq,copyfrom,share,storagetype,isexchangerate", new QFilter[]{qf}, "level,dseq");
    }

    /**
     * 从后台缓存取直接子节点
     *
     * @param modelId
     * @param pid
     * @return
     */
    public static DynamicObjectCollection getDirectOrgChildren(Long modelId, long pid, boolean inInclude) {
        // Same as getAllOrgChildren with the flag, but takes only the node's direct children from
        // the cache instead of every descendant.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, pid);
        List<Long> ids = new ArrayList<>();
        if (inInclude) {
            ids.add(pid);
        }
        ids.addAll(orgNode.getChildrenIds());
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("id", "in", ids);
        qf.and("status", "!=", "A");
        qf.and("isexchangerate", "=", "0");
        return QueryServiceHelper.query("bcm_entitymembertree", "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent as parentid,parent.number,dseq,copyfrom,share,storagetype,isexchangerate", new QFilter[]{qf}, "level,dseq");
    }


    /**
     * 构造 组织 & 期间 & 年交叉表
     *
     * @param modelId
     * @return
     */
    public static PairList<String, Object> getAllRateOrgPairList(Long modelId) {
        DynamicObjectCollection allRateOrgList = getAllRateOrgList(modelId);
        PairList<String, Object> pairList = new PairList<>();
        // With no exchange-rate members the list stays empty, so the year and period lists are
        // never loaded. Otherwise pairs are added in the order fiscal year, period, entity, and
        // the entity value holds the numbers of all exchange-rate members.
        if (!allRateOrgList.isEmpty()) {
            List<String> allYear = DimensionServiceHelper.getAllYear(modelId);
            List<String> allPeriod = DimensionServiceHelper.getAllPeriod(modelId);
            pairList.addPair(PresetConstant.FY_DIM, allYear);
            pairList.addPair(PresetConstant.PERIOD_DIM, allPeriod);
            pairList.addPair(PresetConstant.ENTITY_DIM, allRateOrgList.stream().map(o -> o.getString(NUMBER)).collect(Collectors.toList()));
        }
        return pairList;
    }

    /**
     * 构造 组织 & 期间 & 年交叉表
     *
     * @param modelId
     * @param deleteRateOrgNumberList
     * @return
     */
    public static PairList<String, Object> getDeleteRateOrgPairList(Long modelId, List<String> deleteRateOrgNumberList) {
        DynamicObjectCollection allRateOrgList = getAllRateOrgList(modelId);
        PairList<String, Object> pairList = new PairList<>();
        // The exchange-rate member query serves only as an emptiness check here; the entity pair
        // carries the caller's list of numbers to delete.
        if (!allRateOrgList.isEmpty()) {
            List<String> allYear = DimensionServiceHelper.getAllYear(modelId);
            List<String> allPeriod = DimensionServiceHelper.getAllPeriod(modelId);
            pairList.addPair(PresetConstant.FY_DIM, allYear);
            pairList.addPair(PresetConstant.PERIOD_DIM, allPeriod);
            pairList.addPair(PresetConstant.ENTITY_DIM, deleteRateOrgNumberList);
        }
        return pairList;
    }

    /**
     * Selects only exchange-rate members (isexchangerate "1") of the model, with no status filter,
     * sorted by level then dseq.
     */
    private static DynamicObjectCollection getAllRateOrgList(Long modelId) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("isexchangerate", "=", "1");
        return QueryServiceHelper.query("bcm_entitymembertree",
                "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent as parentid,parent.number,dseq,copyfrom,share,storagetype,isexchangerate", new QFilter[]{qf}, "level,dseq");
    }

    /**
     * 处理不合并的组织列表
     *
     * @param doc
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @return
     */
    public static DynamicObjectCollection dealNoMergeOrgList(DynamicObjectCollection doc, String modelId, String scenarioId, String yearId, String periodId) {
        // If any id string is null, doc is returned untouched. Non-null values must be numeric, or
        // Long.parseLong throws NumberFormatException.
        if (modelId == null || yearId == null || scenarioId == null || periodId == null) {
            return doc;
        }
        return dealNoMergeOrgList(doc, Long.parseLong(modelId), Long.parseLong(scenarioId), Long.parseLong(yearId), Long.parseLong(periodId));
    }

    /**
     * 处理不合并的组织列表
     *
     * @param doc
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @return
     */
    public static DynamicObjectCollection dealNoMergeOrgList(DynamicObjectCollection doc, Long modelId, Long scenarioId, Long yearId, Long periodId) {
        if (modelId == null || yearId == null || scenarioId == null || periodId == null) {
            return doc;
        }
        // With CM030 on, not-merged members stay in doc and are renamed; with it off, they and
        // possibly their subtrees are removed from doc in place. Either way the same collection
        // instance is returned.
        if (ConfigServiceHelper.getBoolParam(modelId, "CM030")) {
            Set<String> mergeOrgListIds = getNoMergeOrgIds(doc, modelId, scenarioId, yearId, periodId);
            for (DynamicObject dy : doc) {
                // Ids are compared as strings because getNoMergeOrgIds gathers them with
                // getString.
                if (mergeOrgListIds.contains(dy.getString(ID))) {
                    dy.set(NAME, String.format(ResManager.loadKDString("%s(不参与合并)", "OrgServiceHelper_1", "fi-bcm-business", new Object[0]), dy.getString(NAME)));
                }
            }
        } else {
            delNoMergeOrgListAll(doc, modelId, scenarioId, yearId, periodId);
        }
        return doc;
    }

    /**
     * 处理不合并的组织并隐藏
     *
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @return
     */
    public static DynamicObjectCollection delNoMergeOrgListAll(DynamicObjectCollection orgList, Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // An empty or null input returns a new empty collection rather than the argument, so
        // callers must use the return value and not rely on in-place changes in that case.
        if (orgList == null || orgList.isEmpty()) {
            return new DynamicObjectCollection();
        }
        // This flag decides how a not-merged non-leaf member is treated: when false, it is always
        // hidden along with its whole subtree; when true, it is hidden only if every descendant is
        // also not merged.
        boolean mergeOfNoLeaf = ConfigServiceHelper.getNonLeafOfCM030(modelId);
        Map<Long, IDNumberTreeNode> allOrgNodes = MemberReader.getAllNodeFromCache("bcm_entitymembertree", modelId);
        Collection<IDNumberTreeNode> orgMembersCol = allOrgNodes.values();
        Set<Long> hideOrgIds = new HashSet<Long>(orgMembersCol.size());
        // The not-merged set is computed over every cached member of the model, not just those in
        // orgList, so subtree decisions can use members that the caller did not load.
        Set<Long> noMergeOrgIds = getAllNoMergeOrgIds(allOrgNodes, modelId, scenarioId, yearId, periodId);
        if (!noMergeOrgIds.isEmpty()) {
            for (long orgId : noMergeOrgIds) {
                // The ids come from allOrgNodes itself, so the lookup always finds a node.
                IDNumberTreeNode orgNode = allOrgNodes.get(orgId);
                if (orgNode.isLeaf()) {
                    hideOrgIds.add(orgId);
                    continue;
                }
                if (!mergeOfNoLeaf) {
                    hideOrgIds.add(orgId);
                    addAllChildrens(orgNode, hideOrgIds);
                    continue;
                }
                // Appending the separator restricts matching to real descendants. For long number
                // "Entity!A" the prefix is "Entity!A!", which matches "Entity!A!B" but not the
                // sibling "Entity!AB".
                String longNumber = orgNode.getLongNumber() + SEPARATOR;
                Set<IDNumberTreeNode> collect = orgMembersCol.stream()
                        .filter(x -> x.getLongNumber().contains(longNumber)
                                && !noMergeOrgIds.contains(x.getId()))
                        .collect(Collectors.toSet());
                // An empty set means every descendant is itself not merged, so the parent has
                // nothing left to consolidate and is hidden too; if any descendant still merges,
                // the parent stays visible.
                if (collect.isEmpty()) {
                    hideOrgIds.add(orgId);
                }
            }
            if (!hideOrgIds.isEmpty()) {
                // Matching rows are collected first and removed afterwards, so the collection is
                // never changed while the stream is reading it.
                Set<DynamicObject> collect = orgList.stream().filter(x -> hideOrgIds.contains(x.getLong(ID))).collect(Collectors.toSet());
                orgList.removeAll(collect);
            }
        }
        return orgList;
    }

    /**
     * Adds the ids of every descendant of node, depth first, but not node's own id; a leaf adds
     * nothing.
     */
    public static void addAllChildrens(IDNumberTreeNode node, Set<Long> noMergeChilds) {
        List<IDNumberTreeNode> children = node.getChildren();
        if (children.size() > 0) {
            noMergeChilds.addAll(children.stream().map(x -> x.getId()).collect(Collectors.toSet()));
            for (IDNumberTreeNode child : children) {
                addAllChildrens(child, noMergeChilds);
            }
        }
    }

    /**
     * Differs from delNoMergeOrgListAll in two ways. The member pid is never hidden, even if it is
     * not merged. Every other not-merged member is hidden together with all its descendants,
     * whatever the non-leaf setting is.
     */
    public static DynamicObjectCollection delNoMergeOrgListAllChildren(DynamicObjectCollection doc, Long modelId, Long scenarioId, Long yearId, Long periodId,
                                                                       Long pid) {
        if (doc == null || doc.isEmpty()) {
            return new DynamicObjectCollection();
        }
        Map<Long, IDNumberTreeNode> allOrgNodes = MemberReader.getAllNodeFromCache("bcm_entitymembertree", modelId);
        Collection<IDNumberTreeNode> orgMembersCol = allOrgNodes.values();
        List<Long> hideOrgIds = new ArrayList<Long>(orgMembersCol.size());
        Set<Long> noMergeOrgIds = getAllNoMergeOrgIds(allOrgNodes, modelId, scenarioId, yearId, periodId);
        if (!noMergeOrgIds.isEmpty()) {
            for (long orgId : noMergeOrgIds) {
                // Objects.equals boxes the primitive orgId, so it matches pid only when pid is
                // non-null and holds the same value.
                if (Objects.equals(orgId, pid)) {
                    continue;
                }
                IDNumberTreeNode orgNode = allOrgNodes.get(orgId);
                hideOrgIds.add(orgId);
                if (!orgNode.isLeaf()) {
                    String longNumber = orgNode.getLongNumber() + SEPARATOR;
                    // The same "longNumber!" prefix match as in delNoMergeOrgListAll gathers all
                    // descendants; the list may get duplicates, which only costs time in the
                    // contains check below.
                    hideOrgIds.addAll(orgMembersCol.stream().filter(x -> x.getLongNumber().contains(longNumber)).map(e -> e.getId()).collect(Collectors.toList()));
                }
            }
            if (!hideOrgIds.isEmpty()) {
                Set<DynamicObject> collect = doc.stream().filter(x -> hideOrgIds.contains(x.getLong(ID))).collect(Collectors.toSet());
                doc.removeAll(collect);
            }
        }
        return doc;
    }

    /**
     * 处理不合并的组织列表
     *
     * @param orgList
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @return
     */
    public static DynamicObjectCollection getNoMergeOrgList(DynamicObjectCollection orgList, Long modelId, Long scenarioId, Long yearId, Long periodId) {
        DynamicObjectCollection noMergeDoc = new DynamicObjectCollection();
        if (orgList == null || orgList.isEmpty()) {
            return noMergeDoc;
        }
        // The map is keyed "parentNumber!childNumber". A missing key is read as merged by isMerge.
        Map<String, Boolean> orgMergeInfoMap = MergeControlHelper.getAllStructInfoForMap(modelId, scenarioId, yearId, periodId);
        for (DynamicObject org : orgList) {
            // Each row's id is looked up in the cached tree. Members not found there, and members
            // without a parent such as the root, are never reported as not merged.
            IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberById(modelId, org.getLong(ID));
            if (orgTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
                String number = orgTreeNode.getNumber();
                IDNumberTreeNode parentOrgTreeNode = orgTreeNode.getParent();
                if (parentOrgTreeNode != null) {
                    String parentNumber = parentOrgTreeNode.getNumber();
                    // Example: a row B under parent A builds the key "A!B". If the map holds "A!B"
                    // as false, the row is added; if the key is absent or true, the row is
                    // skipped.
                    if (StringUtils.isNotEmpty(parentNumber) && StringUtils.isNotEmpty(number)
                            && !isMerge(parentNumber + SEPARATOR + number, orgMergeInfoMap)) {
                        noMergeDoc.add(org);
                    }
                }
            }
        }
        return noMergeDoc;
    }

    /**
     * 处理不合并的组织列表
     *
     * @return
     */
    public static Set<Long> getNoMergeOrgList(Set<Long> orgIds, Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // Works like the collection overload but takes and returns plain ids. An empty or null
        // input gives an empty set.
        Set<Long> noMergeOrgIdSet = new HashSet<Long>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return noMergeOrgIdSet;
        }
        Map<String, Boolean> orgMergeInfoMap = MergeControlHelper.getAllStructInfoForMap(modelId, scenarioId, yearId, periodId);
        for (Long orgId : orgIds) {
            IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberById(modelId, orgId);
            if (orgTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
                String number = orgTreeNode.getNumber();
                IDNumberTreeNode parentOrgTreeNode = orgTreeNode.getParent();
                if (parentOrgTreeNode != null) {
                    String parentNumber = parentOrgTreeNode.getNumber();
                    if (StringUtils.isNotEmpty(parentNumber) && StringUtils.isNotEmpty(number)
                            && !isMerge(parentNumber + SEPARATOR + number, orgMergeInfoMap)) {
                        noMergeOrgIdSet.add(orgId);
                    }
                }
            }
        }
        return noMergeOrgIdSet;
    }

    /**
     * Checks every cached member of the model, not a caller-supplied list, against the merge map.
     * Root members and members with an empty number or parent number are never included.
     */
    public static Set<Long> getAllNoMergeOrgIds(Map<Long, IDNumberTreeNode> allOrgNodes, Long modelId, Long scenarioId, Long yearId, Long periodId) {
        Set<Long> noMergeIds = new HashSet<>(10);
        Map<String, Boolean> isMergeMap = MergeControlHelper.getAllStructInfoForMap(modelId, scenarioId, yearId, periodId);
        for (IDNumberTreeNode node : allOrgNodes.values()) {
            Long orgId = node.getId();
            String number = node.getNumber();
            IDNumberTreeNode parentOrgTreeNode = node.getParent();
            if (parentOrgTreeNode != null) {
                String parentNumber = parentOrgTreeNode.getNumber();
                if (StringUtils.isNotEmpty(parentNumber) && StringUtils.isNotEmpty(number)
                        && !isMerge(parentNumber + SEPARATOR + number, isMergeMap)) {
                    noMergeIds.add(orgId);
                }
            }
        }
        return noMergeIds;
    }

    /**
     * Returns the ids as strings so they can be compared directly with DynamicObject.getString(ID)
     * and with the String ids of OrgTreeNode.
     */
    public static Set<String> getNoMergeOrgIds(DynamicObjectCollection doc, Long modelId, Long scenarioId, Long yearId, Long periodId) {

        DynamicObjectCollection noMergeDoc = getNoMergeOrgList(doc, modelId, scenarioId, yearId, periodId);
        Set<String> selectIds = new HashSet<>(noMergeDoc.size());
        for (DynamicObject dy : noMergeDoc) {
            selectIds.add(dy.getString(ID));
        }
        return selectIds;
    }

    /**
     * A key missing from the map defaults to true, so members are treated as merged unless the
     * structure explicitly disables them.
     */
    private static boolean isMerge(String key, Map<String, Boolean> isMergeMap) {
        return isMergeMap.get(key) == null ? true : isMergeMap.get(key);
    }

    /**
     * Walks the tree depth first from the given node and appends the "(不参与合并)" suffix to each node
     * whose id is in actSelectIds. It assumes every child is an OrgTreeNode, because of the cast.
     */
    public static void setLeftTreeNoteChange(Set<String> actSelectIds, OrgTreeNode children) {
        if (children != null) {
            String id = children.getId();
            if (actSelectIds.contains(id)) {
                children.setName(String.format(ResManager.loadKDString("%s(不参与合并)", "OrgServiceHelper_1", "fi-bcm-business", new Object[0]), children.getName()));
            }
            if (children.getChildren() != null && children.getChildSize() > 0) {
                for (ITreeNode<Object> tn : children.getChildren()) {
                    setLeftTreeNoteChange(actSelectIds, (OrgTreeNode) tn);
                }
            }
        }
    }

    /**
     * 处理不需要合并/特殊组织（存在关联父级合并禁用）
     *
     * @param doc
     * @param modelId
     * @param sceneId
     * @param yearNum
     * @param periodId
     * @param cslschemeId 合并列表方案id
     * @return
     */
    public static DynamicObjectCollection getMergeOrgListByParentDisable(DynamicObjectCollection doc, Object modelId, long sceneId, String yearNum, Object periodId, String cslschemeId) {
        // The change-record and name-record fields are loaded here but not read below; they only
        // travel with the members passed to filterOrgsByMergeStruct.
        String selectField = "id,name,number,longNumber,isleaf,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,"
                + "namechangerds.nameeffdate,namechangerds.nameexpdate";
        QFBuilder qfBuilder = new QFBuilder().add("model", "=", LongUtil.toLong(modelId));
        // With a scheme id, the query is narrowed to members of that scheme, with an or-branch
        // that also admits the member numbered "Entity". Without one, every member of the model is
        // loaded.
        if (cslschemeId != null) {
            qfBuilder.add("cslscheme", "=", LongUtil.toLong(cslschemeId));
            qfBuilder.or(NUMBER, "=", "Entity");
        }

        Map<Object, DynamicObject> orgMembers = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", selectField, qfBuilder.toArray());

        // 根据场景年期以及组织合并结构，再获取一次组织列表，过滤被合并禁用的组织
        Collection<DynamicObject> orgMembersCol = orgMembers.values();
        DynamicObjectCollection memberColls = new DynamicObjectCollection();
        memberColls.addAll(orgMembersCol);
        // Filters memberColls in place down to members kept by the merge structure for the scene,
        // year number and period; whatever survives is treated as allowed.
        EntityVersioningUtil.filterOrgsByMergeStruct(new FilterOrgStructParam(LongUtil.toLong(modelId).longValue(), sceneId, yearNum, LongUtil.toLong(periodId).longValue()), memberColls);
        Map<Long, Boolean> orgMap = Maps.newHashMap();
        for (DynamicObject memberColl : memberColls) {
            orgMap.put(memberColl.getLong(ID), Boolean.TRUE);
        }
        // Iterates backwards so that removing an entry does not shift entries that have not been
        // visited yet.
        for (int i = doc.size() - 1; i >= 0; i--) {
            DynamicObject dy = doc.get(i);
            Long entityId = dy.getLong(ID);
            // Any row of doc whose id was filtered out, or never loaded, is dropped from doc, and
            // doc itself is returned.
            if (null == orgMap.get(entityId)) {
                doc.remove(dy);
            }
        }
        return doc;
    }

    /**
     * 处理不合并的组织列表
     *
     * @param doc
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param root
     */
    public static void dealNoMergeOrgs(DynamicObjectCollection doc, Long modelId, Long scenarioId, Long yearId, Long periodId, OrgTreeNode root) {
        // Like dealNoMergeOrgList, but with CM030 on it marks the display tree instead of the
        // rows. If root is null in that case, nothing changes.
        if (modelId == null || yearId == null || scenarioId == null || periodId == null) {
            return;
        }
        // With CM030 off, the rows in doc are removed in place; any tree already built from them
        // is not updated here.
        if (ConfigServiceHelper.getBoolParam(modelId, "CM030")) {
            if (root != null) {
                Set<String> mergeOrgIds = getNoMergeOrgIds(doc, modelId, scenarioId, yearId, periodId);
                setLeftTreeNoteChange(mergeOrgIds, root);
            }
        } else {
            delNoMergeOrgListAll(doc, modelId, scenarioId, yearId, periodId);
        }
    }

    public static String getEnumTextByValue(String changetype, Long modelId) {
        // Maps a change-type code to the name of its model in the investment change-type settings,
        // and returns an empty string when the code is not configured.
        Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(modelId);
        if (invChangetypeModel.containsKey(changetype))
            return invChangetypeModel.get(changetype).name();
        return "";
    }

    /**
     * 根据组织id获取合并方案id，取不到时返回 -1
     *
     * @param orgId
     * @return
     */
    public static long getCslSchemeId(long orgId) {
        // The result is cached per thread under the key "CsSchemeId!<orgId>", so repeated calls on
        // the same thread run one query per org. A member that is not found gives -1.
        return (Long) ThreadCache.get("CsSchemeId" + SEPARATOR + orgId, () -> {
            DynamicObject scheme = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme.id", new QFilter("id", "=", orgId).toArray());
            return scheme != null ? scheme.getLong("cslscheme.id") : -1L;
        });
    }

    /**
     * Collects the ancestor ids of every given member, excluding the members themselves and the
     * "Entity" root. Each id is added once, in the order it is first reached.
     */
    public static List<Long> findAllParentOrgIdsFormMemberNode(Long modelId, List<Long> orgIdList) {
        List<Long> allOrgIds = new ArrayList<Long>(16);
        if (CollectionUtils.isEmpty(orgIdList)) {
            return allOrgIds;
        }
        for (Long tempOrgId : orgIdList) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, tempOrgId);
            findParentOrgIds(orgNode, allOrgIds);
        }
        return allOrgIds;
    }

    /**
     * 遍历所有父级节点
     *
     * @param orgNode
     * @param orgIds
     */
    private static void findParentOrgIds(IDNumberTreeNode orgNode, List<Long> orgIds) {
        // Stops at members missing from the cache and at the "Entity" root, so the root is never
        // added.
        if (IDNumberTreeNode.NotFoundTreeNode == orgNode || "Entity".equals(orgNode.getNumber())) {
            return;
        }
        IDNumberTreeNode nodeParent = orgNode.getParent();
        if (nodeParent != null && IDNumberTreeNode.NotFoundTreeNode != nodeParent && !"Entity".equals(nodeParent.getNumber())) {
            Long nodeParentId = nodeParent.getId();
            // The list is checked before adding, so ancestors shared by several inputs are kept
            // once; the climb still goes on past already-known parents.
            if (!orgIds.contains(nodeParentId)) {
                orgIds.add(nodeParentId);
            }
            findParentOrgIds(nodeParent, orgIds);
        }
    }

    /**
     * Gathers the ancestors each member is merged into, climbing through parent links that the
     * merge table does not disable. The climb stops at a parent whose merge source is CSTE.
     */
    public static Set<Long> findParentOrgIdsForIsMergeAndCSTE(Long modelId, Long scenarioId, Long yearId, Long periodId, Set<Long> orgIdSet) {
        Set<Long> partMergeOrgIdSet = new HashSet<Long>(16);
        if (CollectionUtils.isEmpty(orgIdSet)) {
            return partMergeOrgIdSet;
        }
        // The table is indexed by row parent number and column child number, so get(parent, child)
        // gives the merge flag for that link.
        Table<String, String, Boolean> isMergeMap = MergeControlHelper.getAllStructInfoForTable(modelId, scenarioId, yearId, periodId);
        for (Long tempOrgId : orgIdSet) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, tempOrgId);
            initParentOrgs(orgNode, partMergeOrgIdSet, modelId, scenarioId, yearId, periodId, isMergeMap);
        }
        return partMergeOrgIdSet;
    }

    private static void initParentOrgs(IDNumberTreeNode orgNode, Set<Long> orgIds, Long modelId, Long scenarioId, Long yearId, Long periodId,
                                       Table<String, String, Boolean> isMergeMap) {
        if (IDNumberTreeNode.NotFoundTreeNode == orgNode || "Entity".equals(orgNode.getNumber())) {
            return;
        }
        IDNumberTreeNode nodeParent = orgNode.getParent();
        if (nodeParent != null && IDNumberTreeNode.NotFoundTreeNode != nodeParent && !"Entity".equals(nodeParent.getNumber())) {
            // A parent whose data source is CSTE ends the climb for this branch before it is
            // added, so neither it nor anything above it is collected through this path.
            MergeDataSourceEnum dataSourceEnum = MergeControlHelper.getMergeSource(modelId, scenarioId, yearId, periodId, nodeParent.getId());
            if (MergeDataSourceEnum.CSTE == dataSourceEnum) {
                return;
            }
            Boolean isMerge = isMergeMap.get(nodeParent.getNumber(), orgNode.getNumber());
            // Only an explicit FALSE stops the climb; a missing entry (null) counts as merged.
            // Example: for C under B under A, with flags B-C true and A-B absent, both B and A are
            // added.
            if (!Boolean.FALSE.equals(isMerge)) {
                Long nodeParentId = nodeParent.getId();
                orgIds.add(nodeParentId);
                initParentOrgs(nodeParent, orgIds, modelId, scenarioId, yearId, periodId, isMergeMap);
            }
        }
    }

    /**
     * Reports each member that uses one of the given change-type numbers by calling consumer with
     * the change type and the member's long number. A member with several matching change records
     * can be reported more than once.
     */
    public static void checkChangeTypeUsed(long modelId, Set<String> numbers, BiConsumer<String, String> consumer) {
        QFBuilder qfBuilder = new QFBuilder("bizchangerds.changetype", "in", numbers);
        qfBuilder.and("model", "=", modelId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_entitymembertree", "id,longnumber,bizchangerds.changetype", qfBuilder.toArray());
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String changeTypeNumber = dynamicObject.getString("bizchangerds.changetype");
                String longNumber = dynamicObject.getString("longnumber");
                consumer.accept(changeTypeNumber, longNumber);
            }
        }
    }

    public static DynamicObjectCollection getAllShareOrgByVersion(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> orgNumbers) {
        // Starts from every occurrence of the given numbers among active, non-exchange-rate
        // members.
        DynamicObjectCollection shareOrgList = getShareOrgList(modelId, orgNumbers);
        List<Long> shareIds = shareOrgList.stream().map(e -> e.getLong(ID)).collect(Collectors.toList());
        Set<Long> shareOrgAndparentOrgIdSet = new HashSet<>(16);
        for (Long memberId : shareIds) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, memberId);
            if (orgNode != IDNumberTreeNode.NotFoundTreeNode) {
                // Each shared member and all of its ancestors go into one set, so the
                // merge-structure check can judge the whole path of each occurrence.
                findParentIdFormCacheNode(orgNode, shareOrgAndparentOrgIdSet);
            }
        }
        // The year is passed to the versioning filter by its number, so the id is first turned
        // into a cached fiscal-year member.
        IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelId, yearId);
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, fyMember.getNumber(), periodId);
        Set<Long> effectOrgIds = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(filterOrgStructParam, shareOrgAndparentOrgIdSet).keySet();
        // Only share rows whose own id is among the effective ids are kept; ancestors in the set
        // serve only as context for the filter.
        return shareOrgList.stream().filter(e -> effectOrgIds.contains(e.getLong(ID))).collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    /**
     * Adds the node's own id and then climbs through its parents. The climb ends at a node without
     * a parent or at the first node whose id is not positive, and that node is not added.
     */
    private static void findParentIdFormCacheNode(IDNumberTreeNode orgNode, Set<Long> orgIdSet) {
        if (orgNode.getId() > 0) {
            orgIdSet.add(orgNode.getId());
            if (orgNode.getParent() != null) {
                findParentIdFormCacheNode(orgNode.getParent(), orgIdSet);
            }
        }
    }

}
