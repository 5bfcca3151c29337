/*
 * Rebuilds and reads a flat ordering table, bcm_memberorder, for the members of a dimension. A
 * depth-first walk of the member tree gives each node a consecutive dseq, starting at 1 for the
 * root. Old rows are deleted and new ones saved in one transaction. A bcm_dimchangeschedule row
 * per dimension (and per cslschemeid for the entity member tree) holds change and refresh
 * timestamps. compareTimeOfChangeAndRefresh uses it under a distributed lock to rebuild only when
 * needed. The two read methods run that check first and then query the ordering table, so callers
 * see a fresh order whenever the lock was obtained.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;

/**
 * description: 维度成员排序
 **/
public class DimMemberSortUtil {

    private static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(DimMemberSortUtil.class);
    private static AtomicInteger dseq = new AtomicInteger();

    /**
     * 对整个维度树进行排序
     * @param cslschemeId 系统模板ID
     * @param dimId 维度ID
     */
    public static void updateMemberSeqByDim(Long modelId, Long cslschemeId, Long dimId, String entityName) {
        // dimId is unboxed for the comparison, so a null id fails here with a NullPointerException
        // rather than with the business exception.
        if(dimId == 0)
            throw new KDBizException("DimMemberSortUtil.updateMemberSeqByDim() dimId = 0");
        // The delete, the refresh-time write and the rebuild all run in this transaction, so a
        // failure in any step rolls all of them back together.
        try (TXHandle h = TX.required("delete_and_save_all_sort_members")) {
            try {

                //记录维度刷新时间
                upadteDimChangeTime(modelId, cslschemeId, dimId, "refreshtime");
                // Only entity-member-tree order rows are separated by cslschemeid; other member
                // models keep one set per dimension, saved with cslschemeid 0.
                QFilter qf = new QFilter("dimid", "=", dimId);
                if ("bcm_entitymembertree".equals(entityName)) {
                    if(cslschemeId == null || cslschemeId == 0){
                        throw new KDBizException("cslschemeid is null: updateMemberSeqByDim");
                    }
                    qf.and("cslschemeid", "=", cslschemeId);
                }
                // Existing rows are removed first so old dseq values never mix with the newly
                // numbered ones.
                DeleteServiceHelper.delete("bcm_memberorder", qf.toArray());
                sortByDim(modelId, dimId, cslschemeId, entityName);

            } catch (Exception e) {
                LOG.error("update member dseq error:" + e.getMessage(), e);
                // The rollback is marked before rethrowing, so the earlier delete and refresh-time
                // write do not commit.
                h.markRollback();
                throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode("update member dseq error: " + e.getMessage()));
            }
        }
    }


    /**
     * 记录维度变更和刷新时间信息
     */
    public static void upadteDimChangeTime(Long modelId, Long cslschemeId, Long dimId, String fieldName) {
        // Zero ids return silently here, whereas compareTimeOfChangeAndRefresh throws on the same
        // input.
        if(dimId == 0 || modelId == 0){
            return;
        }
        DynamicObject dimDy = MemberReader.getDimensionDynById(dimId);
        // Dimensions whose type is bcm_dimension_ext keep no schedule row.
        if("bcm_dimension_ext".equals(dimDy.getDynamicObjectType().getName())) return;
        String entityName = dimDy.getString("membermodel");
        Date date = new Date();
        QFilter qf = new QFilter("dimid", "=", dimId);
        if("bcm_entitymembertree".equals(entityName)){
            if(cslschemeId == null || cslschemeId == 0L){
                throw new KDBizException("cslschemeid is null: upadteDimChangeTime");
            }
            qf.and("cslschemeid", "=", cslschemeId);
        }
        // Only the requested timestamp field is loaded; a new row gets cslschemeid 0 for
        // non-entity models, matching the filter above, so later lookups find it.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_dimchangeschedule",fieldName, qf.toArray());
        if (dy == null) {
            dy = BusinessDataServiceHelper.newDynamicObject("bcm_dimchangeschedule");
            dy.set("cslschemeid", "bcm_entitymembertree".equals(entityName) ? cslschemeId : 0L);
            dy.set("dimid", dimId);
            dy.set(fieldName, date);
            dy.set("model", modelId);
            SaveServiceHelper.save(new DynamicObject[]{dy});
        } else {
            dy.set(fieldName, date);
            SaveServiceHelper.update(dy);
        }

    }

    /**
     * 比较维度修改和刷新时间
     */
    public static void compareTimeOfChangeAndRefresh(Long modelId, Long cslschemeId, Long dimId) {
        if(dimId == 0 || modelId == 0){
            throw new KDBizException(String.format(ResManager.loadKDString("入参有误，请检查modelID“%1$s”和dimID“%2$s”。","DimMemberSortUtil_0", "fi-bcm-business", new Object[0]), modelId, dimId));
        }

        // One lock per model, dimension and scheme, for example "1_2_3_DimMemberSortUtil"; a null
        // cslschemeId formats as "null".
        String lockKey = String.format("%s_%s_%s_%s", modelId, dimId, cslschemeId, DimMemberSortUtil.class.getSimpleName());
        try (DLock lock = DLock.create(lockKey).fastMode()) {

            // tryLock does not wait; if another process holds the key, the rebuild is skipped and
            // the caller goes on to read the existing order rows.
            boolean locked = lock.tryLock();

            if (locked) {
                try {
                    // Rebuild failures are logged and swallowed, so the read methods still return
                    // whatever rows exist.
                    updateSeqOfDim(modelId, cslschemeId, dimId);
                } catch (Exception e) {
                    LOG.error("sync chkCheckStatus failed...", e);
                } finally {
                    lock.unlock();
                }
            } else {
                LOG.error("get lock failed!lockKey=" + lockKey);
            }

        }


    }

    private static void updateSeqOfDim(Long modelId, Long cslschemeId, Long dimId) {
        DynamicObject dimDy = MemberReader.getDimensionDynById(dimId);
        if("bcm_dimension_ext".equals(dimDy.getDynamicObjectType().getName()))return;
        String entityName = dimDy.getString("membermodel");
        QFilter qf = new QFilter("dimid", "=", dimId);
        if ("bcm_entitymembertree".equals(entityName)) {
            if(null == cslschemeId || cslschemeId == 0L){
                throw new KDBizException("cslschemeid is null: updateSeqOfDim()");
            }
            qf.and("cslschemeid", "=", cslschemeId);
        }
        //获取上次刷新时间
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_dimchangeschedule", "changetime, refreshtime", qf.toArray());
        // No schedule row means the order has never been built for this dimension, so it is built
        // now.
        if(dy == null){
            //第一次就刷新
            updateMemberSeqByDim(modelId, cslschemeId, dimId, entityName);
        }else{
            //修改时间
            Date changeTime = dy.getDate("changetime");
            Date refreshTime = dy.getDate("refreshtime");
            // Outcomes: change set but refresh missing rebuilds; both missing falls through and
            // rebuilds; refresh set with no change skips. With both set, only a refresh strictly
            // later skips: change 10:00 and refresh 10:05 skips, while refresh 09:55 or exactly
            // 10:00 rebuilds.
            if (refreshTime == null && changeTime != null){
                //只记录有修改时间但未刷新的
            }else if (changeTime == null){
                //没有修改时间但已刷新过的无需刷新
                if (refreshTime != null){
                    return;
                }
            }else {
                //查询是否已经刷新了
                if (refreshTime != null && refreshTime.compareTo(changeTime) > 0){
                    return;
                }
            }
            updateMemberSeqByDim(modelId, cslschemeId, dimId, entityName);
        }
    }

    /**
     * 传入正序的成员编号，返回正序得到的序号
     *
     * @param cslschemeId
     * @param nums
     */
    public static Map<String, Integer> getMemberNumber2SequenceMap(Long modelId, String dimNum, long cslschemeId, Collection<String> nums) {
        // Returns dseq by member number for the requested numbers only; numbers with no order row
        // are simply absent from the map.
        long dimid = MemberReader.getDimensionIdByNum(modelId, dimNum);
        DimMemberSortUtil.compareTimeOfChangeAndRefresh(modelId, Long.valueOf(cslschemeId), dimid);
        QFilter filter = new QFilter("dimid", "=", dimid);
        // The scheme filter is chosen by the dimension number being the entity type, not by the
        // member model used elsewhere.
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
            filter.and("cslschemeid", "=", cslschemeId);
        }
        Map<String, Integer> cacheMap = new HashMap<>();
        DataSet doc = QueryServiceHelper.queryDataSet("bcm.getMemberNumber2SequenceMap", "bcm_memberorder", "number,dseq", new QFilter[]{filter}, null);
        doc.forEach(d -> {
            String num = d.getString("number");
            if (nums.contains(num)) {
                // If several rows carry the same number, the last one read wins, and with no sort
                // order requested which row that is is not fixed.
                cacheMap.put(num, d.getInteger("dseq"));
            }
        });
        doc.close();
        return Collections.unmodifiableMap(cacheMap);
    }


    /**
     * Returns member numbers, not ids, of the rows whose member id is in ids, in ascending dseq
     * order; a member with several order rows appears several times.
     */
    public static List<String> getMemberIds(Long modelId,  String dimNum, long cslschemeId, Collection<Long> ids) {
        //检查是否需要重新排序
        long dimid = MemberReader.getDimensionIdByNum(modelId, dimNum);
        DimMemberSortUtil.compareTimeOfChangeAndRefresh(modelId, Long.valueOf(cslschemeId), dimid);

        QFilter filter = new QFilter("dimid", "=", dimid);
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
            filter.and("cslschemeid", "=", cslschemeId);
        }
        List<String> seqNums = new ArrayList<>(16);
        DataSet doc = QueryServiceHelper.queryDataSet("bcm.getMemberIds", "bcm_memberorder", "id,memberid.id,number,dseq", new QFilter[]{filter}, "dseq");
        doc.forEach(d ->{
            if (ids.contains(d.getLong("memberid.id"))) {
                seqNums.add(d.getString("number"));
            }
        });
        doc.close();
        return seqNums;
    }

    /**
     * Loads the dimension's members in their stored dseq order, builds a tree, numbers it
     * depth-first and saves one order row per tree node. When no members match, nothing is saved
     * and the dimension is left without order rows after the delete.
     */
    private static void sortByDim(Long modelId, Long dimId, Long cslschemeId, String entityName) {
        String selectMemberFields = "id, number, parent, copyfrom, longnumber, storagetype, aggoprt, isleaf, modifytime, dseq,status";
        QFBuilder memberFilters = new QFBuilder();
        memberFilters.add("model", "=", modelId);
        memberFilters.add("dimension", "=", dimId);

        DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model", "reporttype", new QFilter("id", "=", modelId).toArray());
        // Report type "2" keeps members of all schemes for the entity tree; any other type narrows
        // to the given scheme.
        if(!"2".equals(modelDy.getString("reporttype"))){
            //报表类型不为2时，需要过滤出指定系统模板下的成员
            if ("bcm_entitymembertree".equals(entityName)) {
                memberFilters.add("cslscheme", "=", cslschemeId);    //  模型隔离，系统模板隔离
            }
        }

        if(!"bcm_entitymembertree".equals(entityName))
            memberFilters.add("storagetype", "!=", "3"); //  排除存储类型为3的成员
        DynamicObjectCollection members = QueryServiceHelper.query(entityName, selectMemberFields, memberFilters.toArray(), "dseq");
        if (members.size() == 0) return;
        //包含共享节点的情况，包含根节点
        DimensionTree<String, DimensionNode> tree = DimensionNode.createDimTreeWithShareRef(members.toArray(new DynamicObject[0]));
        List<DynamicObject> allMems = new ArrayList<>(16);
        // The counter starts at 1 for the root and constructData increments before each use. For
        // example, root R with children A (child A1) and B gives R=1, A=2, A1=3, B=4.
        AtomicInteger dseq = new AtomicInteger(1);
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_memberorder");
        DimensionNode member = tree.getData();
        dy.set("memberid", member.getId());
        dy.set("number", member.getNumber());
        dy.set("dseq", dseq.get());
        dy.set("membertype", entityName);
        dy.set("dimid", dimId);
        dy.set("model", modelId);
        dy.set("cslschemeid", "bcm_entitymembertree".equals(entityName) ? cslschemeId : 0L);
        allMems.add(dy);

        List<DimensionTree<String, DimensionNode>> children = tree.getChildren();
        constructData(allMems, children, dseq);

        for(DynamicObject mem: allMems){
            mem.set("membertype", entityName);
            mem.set("dimid", dimId);
            mem.set("model", modelId);
            mem.set("cslschemeid", "bcm_entitymembertree".equals(entityName)? cslschemeId : 0L);
        }
        // allMems always holds at least the root row, so taking the type from index 0 is safe, and
        // every row shares it.
        DynamicObjectType dynamicObjectType = allMems.get(0).getDynamicObjectType();

        // Rows are written in batches of 1000 directly through BusinessDataWriter.
        BatchProcessHelper.batchConsume(allMems, 1000, (data) -> {
            BusinessDataWriter.save(dynamicObjectType, data.toArray());
        });
    }

    /**
     * 深度优先遍历，构造排序后的维度树
     */
    private static void constructData(List<DynamicObject> allMems, List<DimensionTree<String, DimensionNode>> tree, AtomicInteger dseq) {
        // Iterative pre-order walk: children are reversed before being pushed so that pollLast
        // takes the first child first, keeping siblings in their original order.
        if (CollectionUtil.isEmpty(tree))
            return;
        Collections.reverse(tree);
        Deque<DimensionTree<String, DimensionNode>> stack = new ArrayDeque<>(tree);
        while (!stack.isEmpty()) {
            DimensionTree<String, DimensionNode> node = stack.pollLast();
            // The counter is shared across the whole walk and incremented before being read, so
            // numbers keep rising from the root's value without gaps.
            dseq.getAndIncrement();
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_memberorder");
            DimensionNode member = node.getData();
            dy.set("memberid", member.getId());
            dy.set("number", member.getNumber());
            dy.set("dseq", dseq.get());
            allMems.add(dy);

            List<DimensionTree<String, DimensionNode>> children = node.getChildren();
            if (!CollectionUtil.isEmpty(children)) {
                Collections.reverse(children);
                stack.addAll(children);
            }
        }

    }
}
