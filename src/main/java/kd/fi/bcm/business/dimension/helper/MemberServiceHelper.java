/*
 * Creates, queries and updates members of the model's dimension trees, and keeps each new member
 * in step with the OLAP cube. The query helpers exclude share-type nodes whenever the entity has a
 * storage-type field. The create paths work in the same order each time. They validate the parent,
 * clear the parent's leaf flag, number the new node after the parent's highest dseq, save the
 * rows, write a modify log and then push the member to OLAP, all inside one transaction that is
 * rolled back on any exception. The update path edits name, property and change-record fields and
 * copies them onto share nodes. The two API entry points report failures in an ApiResultDTO and do
 * not throw.
 */
package kd.fi.bcm.business.dimension.helper;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.api.ApiMemberDTO;
import kd.fi.bcm.business.dimension.api.ApiMemberUpdateDTO;
import kd.fi.bcm.business.dimension.api.ApiResultDTO;
import kd.fi.bcm.business.dimension.api.CreateAccountDTO;
import kd.fi.bcm.business.dimension.api.CreateEntityDTO;
import kd.fi.bcm.business.dimension.api.UpdateEntityDTO;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DefinedImpSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MemberServiceHelper {
    /**
     * Shared watch logger. The batch entity and account methods call startWatch on entry, and
     * batchCreateAccount closes its timing with infoEnd.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(MemberServiceHelper.class);

    /**
     * The storage-type condition is and-ed onto the caller's QFilter object itself, because the
     * value returned by and is discarded. A filter passed here therefore keeps the share exclusion
     * afterwards. The first matching full object is returned by loadSingle.
     */
    public static DynamicObject getBaseMember(String entityNum, String fileds, QFilter filter) {
        if (DataEntityUtils.isIncludeShareField(entityNum)) {
            filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        }
        return BusinessDataServiceHelper.loadSingle(entityNum, fileds, new QFilter[]{filter});
    }

    /**
     * Only the first element of the array receives the share exclusion, so the array needs at
     * least one filter whenever the entity has a storage-type field. The remaining filters are
     * passed through unchanged.
     */
    public static DynamicObjectCollection queryBaseMember(String entity, String fileds, QFilter[] filters) {
        if (DataEntityUtils.isIncludeShareField(entity)) {
            filters[0].and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        }
        return QueryServiceHelper.query(entity, fileds, filters);
    }

    /**
     * Works like the array overload, but the share exclusion is added to the builder, so the
     * condition is included in every filter that toArray produces.
     */
    public static DynamicObjectCollection queryBaseMember(String entity, String fileds, QFBuilder filter) {
        if (DataEntityUtils.isIncludeShareField(entity)) {
            filter.and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        }
        return QueryServiceHelper.query(entity, fileds, filter.toArray());
    }

    /**
     * Returns the first row of the share-excluding query, or null when the query yields nothing.
     */
    public static DynamicObject queryOneBaseMember(String entity, String fileds, QFBuilder filter) {
        DynamicObjectCollection doc = queryBaseMember(entity, fileds, filter);
        if (doc == null || doc.isEmpty()) {
            return null;
        }
        return doc.get(0);
    }


    /**
     * Resolves the base member by model and number through getBaseMember, which ignores share
     * nodes. It then selects the rows whose parent.id equals that member's id, which are the
     * direct children only, so grandchildren are not returned. The child query has no storage-type
     * filter, so share children under the member are included. The number must exist, because dy
     * is dereferenced without a null check.
     */
    public static DynamicObjectCollection getAllChildrenOfBaseMember(String entityNum, String fields,
            String number, Object modelId, boolean includeSelf) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", number));
        DynamicObject dy = MemberServiceHelper.getBaseMember(entityNum, "id", filter);
        QFBuilder qfb = new QFBuilder();
        qfb.add("parent.id", "=", dy.get("id"));
        if (includeSelf) {
            // Adds the member's own row as an alternative condition, so a call with includeSelf
            // returns the member together with its direct children.
            qfb.or("id", "=", dy.get("id"));
        }
        return QueryServiceHelper.query(entityNum, fields, qfb.toArray());
    }

    /**
     * Returns every non-share member of the model in one query. Entities without a storage-type
     * field are returned whole.
     */
    public static DynamicObjectCollection getAllBaseMember(String entityNum, String fields, Object modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        if (DataEntityUtils.isIncludeShareField(entityNum)) {
            filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        }
        return QueryServiceHelper.query(entityNum, fields, new QFilter[]{filter});
    }


    /**
     * Loads by primary key through the platform's cache, so repeated calls in one request can
     * avoid a database round trip.
     */
    public static DynamicObject queryMemberFromCache(String entityNum, String selectFields, long memberId) {
        return BusinessDataServiceHelper.loadSingleFromCache(memberId, entityNum, selectFields);
    }


    /**
     * 单个添加成员
     *
     * @param modelid
     * @param dim
     * @param member
     * @param parentid
     */
    public static void createMember(long modelid, String dim, Map<String, String> member, long parentid, DimMemTypeEnum type) {
        // The model number doubles as the OLAP cube name when batchCreateDimensionMembers is
        // called at the end.
        String cube = QueryDimensionServiceHelper.getModelNumber(modelid);
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dim);
        QFilter dimFilterID = QFilter.of("model=? and number=?", modelid, dim);
        DynamicObject dimesion = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{dimFilterID});
        String membertable;
        // Derives the plain member table from the tree entity name. An intercompany tree maps to
        // bcm_intercompanymember. Any other name loses its last four characters, so for example
        // bcm_userdefinedmembertree becomes bcm_userdefinedmember.
        if (entity.contains("icmembertree")) {
            membertable = "bcm_intercompanymember";
        } else {
            membertable = entity.substring(0, entity.length() - 4);
        }
        // The parent is loaded in full so that its level and longnumber can be copied. If it was a
        // leaf it is flagged non-leaf here and saved together with the new rows.
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentid, entity);
        if (parent.getBoolean("isleaf")) {
            parent.set("isleaf", 0);
        }
        // The new siblings are numbered after the parent's current maximum dseq. With a maximum of
        // 5 and three entries they receive 6, 7 and 8, in the map's iteration order.
        int seq = QueryDimensionServiceHelper.getMaxDSeq(parentid, entity);
        // Two arrays are filled in step: one with the plain member rows and one with their tree
        // nodes. Each tree node points back to its row through the member field.
        DynamicObject[] nones = new DynamicObject[member.size()];
        DynamicObject[] noneTrees = new DynamicObject[member.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : member.entrySet()) {
            // 创建一个维度成员
            String number = entry.getKey();
            String name = entry.getValue();
            // 持久化维度成员
            DynamicObject none = BusinessDataServiceHelper.newDynamicObject(membertable);
            DimensionServiceHelper.initDimensionDyObjectWithOrg(none);

            none.set("number", number);
            none.set("name", name);
            none.set("model", modelid);
            none.set("dimension", Long.valueOf(dimesion.getLong("id")));
            nones[i] = none;

            // 持久化成员树
            DynamicObject noneTree = BusinessDataServiceHelper.newDynamicObject(entity);
            DimensionServiceHelper.initDimensionDyObject(noneTree);

            noneTree.set("model", modelid);
            noneTree.set("dimension", dimesion.getLong("id"));

            // The parent level is read as an Integer and the child level is written as a string. A
            // parent at level 2 gives "3".
            noneTree.set("level", String.valueOf(((Integer) parent.get("level")).intValue() + 1));
            noneTree.set("member", none);
            noneTree.set("parent", parentid);
            //默认属性：存储类型，数据类型，聚合类型，是否末级
            String storagetype = StorageTypeEnum.STORAGE.getOIndex();
            noneTree.set("storagetype", storagetype);
            noneTree.set("datatype", "0");
            noneTree.set("aggoprt", "1");
            noneTree.set("isleaf", true);

            // The long number chains the parent's long number and the new number with "!". Parent
            // "P1" and number "A01" give "P1!A01".
            noneTree.set("longnumber", parent.get("longnumber") + "!" + number);
            noneTree.set("number", number);
            noneTree.set("name", name);
            noneTree.set("issysmember", Integer.valueOf(type.getIndex()));

            noneTree.set("dseq", ++seq);
            noneTrees[i] = noneTree;

            i++;
        }
        //按数据库保存&添加维度成员OLAP
        try (TXHandle th = TX.requiresNew()) {
            try {
                BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(membertable).getDynamicObjectType(), nones);
                BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType(), noneTrees);
                BusinessDataWriter.save(parent.getDynamicObjectType(), new DynamicObject[]{parent});
                // Each OLAP tuple is the member number, its aggregation operator and the parent
                // number, which is looked up from the tree's parent reference.
                List<Tuple<String, Integer, String>> list = new ArrayList<>(noneTrees.length);
                for (DynamicObject treeMember : noneTrees) {
                    list.add(Tuple.create(treeMember.getString("number"), treeMember.getInt("aggoprt"), DimensionServiceHelper.getMemberNumber(entity, treeMember.get("parent"))));
                }
                OlapServiceHelper.batchCreateDimensionMembers(cube, dim, list);
            } catch (Exception e) {
                // Any failure, including one from OLAP, rolls back the saved rows. It is rethrown
                // as a KDBizException that carries only the original message.
                th.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Loads full entity tree nodes of one model and consolidation scheme, leaving out temp-saved
     * ones. When modifyTime is given, only nodes modified at or after that time, or whose number
     * is in numbers, are returned. An empty or null numbers set leaves only the time condition.
     * The field list also pulls the business-change and name-change sub-entries.
     */
    public static DynamicObject[] getOrgInfoByScheme(String cube, String scheme, Date modifyTime, Set<String> numbers) {
        QFilter filter = new QFilter("model.number", "=", cube);
        filter.and(new QFilter("cslscheme.number", "=", scheme));
        filter.and(new QFilter("status", "!=", OrgStoreStatusEnum.TEMPSAVE.getValue()));
        if (modifyTime != null) {
            QFilter mFilter = new QFilter("modifytime", ">=", modifyTime);
            if (CollectionUtils.isNotEmpty(numbers)) {
                mFilter.or(new QFilter("number", "in", numbers));
            }
            filter.and(mFilter);
        }
        String fields = "id,number,name,simplename,longnumber,shownumber,orgcode,parent.id," +
                "parent.number,parent.name,creator.id,createtime,modifier.id,modifytime," +
                "enable,status,masterid," +
                "storagetype,aggoprt,isindependentorg,ctrlorg,currency.number,currency.name,isinnerorg,entitypart,isclearorg,isleaf,description," +
                // 成员变更记录
                "bizchangerds,bizchangerds.changetype,bizchangerds.bizeffdate,bizchangerds.bizexpdate,bizchangerds.bizmodifier,bizchangerds.bizmodifier.id,bizchangerds.bizmodifytime," +
                "namechangerds,namechangerds.namerds,namechangerds.simplenamerds,namechangerds.nameeffdate,namechangerds.nameexpdate,namechangerds.namemodifier,namechangerds.namemodifier.id,namechangerds.namemodifytime";
        return BusinessDataServiceHelper.load("bcm_entitymembertree", fields, new QFilter[]{filter});
    }

    /**
     * The result is cached in ThreadCache for the current thread under a key built from cube and
     * scene. Later calls with the same pair skip the query.
     */
    public static Multimap<String, DynamicObject> getAllMergeStructInfo(String cube, String scene) {
        return ThreadCache.get("getAllMergeStructInfo_" + cube + scene, () -> {
            QFBuilder qfBuilder = new QFBuilder("model.number", "=", cube);
            qfBuilder.add("scenario.number", "=", scene);
            DynamicObjectCollection docs = QueryServiceHelper.query("bcm_mergestructinfo",
                    "orgnumber,orgpnumber,ismerge,"
                            + "year.number" + "," + "period.number" + "," + "scenario.number" + ","
                            + "modifytime",
                    qfBuilder.toArray());
            Multimap<String, DynamicObject> multimap = HashMultimap.create();
            for (DynamicObject obj : docs) {
                // Rows are grouped by "parentNumber|orgNumber", for example "P01|E01". One key can
                // hold several rows, such as the same pair in different years or periods.
                multimap.put(obj.getString("orgpnumber") + "|" + obj.getString("orgnumber"), obj);
            }
            return multimap;
        });
    }

    /**
     * Convenience overload that creates stored members without custom properties.
     */
    public static void batchCreateMembers(String entityName, long modelId, long dimId, Map<String, String> members, long parentId,
                                          DimMemTypeEnum type, DefinedImpSourceEnum source, DimMemberOperateTypeEnum operateType) {
        batchCreateMembers(entityName, modelId, dimId, members, null, parentId,
                StorageTypeEnum.STORAGE, type, source, operateType);
    }

    public static void batchCreateMembers(String entityName, long modelId, long dimId, Map<String, String> members,
                                          Map<String, Map<String, String>> properties, long parentId,
                                          StorageTypeEnum storageTypeEnum, DimMemTypeEnum type, DefinedImpSourceEnum source, DimMemberOperateTypeEnum operateType) {
        // Null or empty input is a no-op.
        if (members == null || members.isEmpty()) {
            return;
        }
        // Only the intercompany and user-defined trees are handled. Any other entity name returns
        // silently without an error.
        boolean isSupportModel = "bcm_icmembertree".equals(entityName)
                || "bcm_userdefinedmembertree".equals(entityName);
        if (!isSupportModel) {
            return;
        }
        // A missing parent id also returns silently.
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, entityName);
        if (parent == null) {
            return;
        }
        // In the intercompany tree, new members may only be placed directly under ICOEntity.
        if ("bcm_icmembertree".equals(entityName) && !"ICOEntity".equals(parent.getString("number")))
            throw new KDBizException(ResManager.loadKDString("只能在外部往来组织下添加成员。",
                    "MemberServiceHelper_2", "fi-bcm-business"));
        // A leaf parent that already holds cube data cannot receive children, so both the leaf
        // flag and the OLAP data check must pass.
        if (parent.getBoolean("isleaf") && OlapServiceHelper.hasOlapData(
                MemberReader.findModelNumberById(modelId), parent.getString("number"), MemberReader.getDimensionNumById(dimId))) {
            throw new KDBizException(ResManager.loadKDString("明细节点“%s”已存在数据，不允许新增下级。",
                    "MemberServiceHelper_13",
                    "fi-bcm-business", parent.getString("number")));
        }
        //判断编码是否相同 ，如果共享成员，则只校验当前节点下是否重复
        if (storageTypeEnum != StorageTypeEnum.SHARE) {
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(new QFilter("dimension", "=", dimId));
            filter.and(new QFilter("number", "in", members.keySet()));
            List<String> existsNumber = QueryServiceHelper.query(entityName, "number", filter.toArray()).stream()
                    .map(m -> m.getString("number")).collect(Collectors.toList());
            if (!existsNumber.isEmpty()) {
                String errorMsg = String.format(ResManager.loadKDString("编码“%s”已存在已存在。", "MemberServiceHelper_1", "fi-bcm-business"),
                        String.join(",", existsNumber));
                logger.error(errorMsg);
                throw new KDBizException(errorMsg);
            }
        }
        //判断编码相同
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", dimId));
        filter.and(new QFilter("number", "in", members.keySet()));
        filter.and(new QFilter("parent", "=", parentId));
        List<String> existsNumber = QueryServiceHelper.query(entityName, "number", filter.toArray()).stream()
                .map(m -> m.getString("number")).collect(Collectors.toList());
        if (!existsNumber.isEmpty()) {
            String errorMsg = String.format(ResManager.loadKDString("编码“%s”已存在已存在。", "MemberServiceHelper_1", "fi-bcm-business"),
                    String.join(",", existsNumber));
            logger.error(errorMsg);
            throw new KDBizException(errorMsg);
        }

        //创建成员节点
        List<DynamicObject> parents = new ArrayList<>(1);
        if (parent.getBoolean("isleaf")) {
            parent.set("isleaf", 0);
            parents.add(parent);
        }
        // The counter is an AtomicInteger because the lambda below needs a mutable value that is
        // effectively final. It starts at the parent's current maximum dseq.
        AtomicInteger seq = new AtomicInteger(getMaxSeqByParent(entityName, modelId, parentId));
        List<DynamicObject> memberTrees = new ArrayList<>(members.size());
        List<Tuple<String, Integer, String>> memberList = new ArrayList<>(memberTrees.size());
        // Copying the numbers into a TreeSet assigns dseq in sorted order, whatever the map's
        // order. With keys B and A and a maximum of 3, A receives 4 and B receives 5.
        TreeSet<String> numbers = new TreeSet<>();
        numbers.addAll(members.keySet());
        numbers.forEach(number -> {
            DynamicObject memberTree = initCommonDyObject(entityName, modelId, dimId, number, members.get(number), parent, seq.incrementAndGet());
            memberTree.set("storagetype", storageTypeEnum.getOIndex());
            // A null type falls back to UNSYSMEM, while source is dereferenced directly and must
            // not be null.
            memberTree.set("issysmember", type == null ? DimMemTypeEnum.UNSYSMEM.getIndex() : type.getIndex());
            memberTree.set("source", source.getIndex());
            if ("bcm_userdefinedmembertree".equals(entityName)) {
                memberTree.set("datatype", DataTypeEnum.DEFAULT.index);
            }
            // properties maps a member number to pairs of field name and property-value number.
            // Each value is turned into an id by getPropertyId, and a value that cannot be
            // resolved is stored as 0.
            if (properties != null && properties.containsKey(number)) {
                properties.get(number).forEach((fieldName, value) -> {
                    memberTree.set(fieldName, getPropertyId(modelId, dimId, fieldName, value));
                });
            }
            memberTrees.add(memberTree);
            // Every new member is sent to OLAP with the ADD aggregation sign under the parent's
            // number.
            memberList.add(Tuple.create(number, AggOprtEnum.ADD.getIntSign(), parent.getString("number")));
        });
        // TX.required joins an enclosing transaction when there is one, as in
        // batchCreateMembersForApi. The steps run in this order: save the nodes, save the parent,
        // write the log, create the OLAP members. A failure anywhere marks the whole transaction
        // for rollback.
        try (TXHandle th = TX.required()) {
            try {
                SaveServiceHelper.save(memberTrees.toArray(new DynamicObject[0]));
                if (!parents.isEmpty()) {
                    SaveServiceHelper.save(parents.toArray(new DynamicObject[0]));
                }
                modifyLog(modelId, dimId, members, operateType);
                OlapServiceHelper.batchCreateDimensionMembers(MemberReader.findModelNumberById(modelId),
                        MemberReader.getDimensionNumById(dimId), memberList);
            } catch (Exception e) {
                th.markRollback();
                logger.error(ThrowableHelper.toString(e));
                throw new KDBizException(e.getMessage());
            }
        }
    }

    public static long getPropertyId(long modelId, long dimension, String fieldName, String number) {
        // Results are cached per thread under model_dimension_field_number, so repeated lookups in
        // one batch scan the cached node set only once.
        return ThreadCache.get(modelId + "_" + dimension + "_" + fieldName + "_" + number, () -> {
            if (StringUtils.isNotEmpty(number)) {
                // Scans the cached property-value nodes of the model for one in the same dimension
                // whose property field name and number both match. The first match wins, and 0 is
                // returned when there is no match or the number is empty.
                Optional<IDNumberTreeNode> nodeByNumber = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", modelId)
                        .values().stream()
                        .filter(f -> f.getDimId() == dimension
                                && fieldName.equals(f.getProperty("property" + "." + "propertyn")) && f.getNumber().equals(number))
                        .findFirst();
                if (nodeByNumber.isPresent()) {
                    return nodeByNumber.get().getId();
                }
            }
            return 0L;
        });
    }

    /**
     * Builds an unsaved tree node with stored type, ADD aggregation and the leaf flag set. Level,
     * long number and parent id are derived from parent, so parent must carry id, level and
     * longnumber. Callers override fields as needed and save the node themselves.
     */
    public static DynamicObject initCommonDyObject(String entityName, long modelId, long dimId, String number, String name, DynamicObject parent, int seq) {
        DynamicObject memberTree = BusinessDataServiceHelper.newDynamicObject(entityName);
        DimensionServiceHelper.initDimensionDyObject(memberTree);
        memberTree.set("model", modelId);
        memberTree.set("dimension", dimId);
        memberTree.set("number", number);
        memberTree.set("name", name);
        memberTree.set("storagetype", StorageTypeEnum.STORAGE.getOIndex());
        memberTree.set("aggoprt", AggOprtEnum.ADD.sign);
        memberTree.set("isleaf", true);
        memberTree.set("longnumber", parent.get("longnumber") + "!" + number);
        memberTree.set("level", parent.getInt("level") + 1);
        memberTree.set("parent", parent.getLong("id"));
        memberTree.set("dseq", seq);
        return memberTree;
    }


    /**
     * Reads only the top row ordered by dseq descending. A parent with no children returns 0, so
     * its first child gets dseq 1.
     */
    public static int getMaxSeqByParent(String entityName, long modelId, long parentId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("parent", "=", parentId));
        DynamicObjectCollection docs = QueryServiceHelper.query(entityName, "dseq", new QFilter[]{filter}, "dseq desc", 1);
        return docs.size() == 0 ? 0 : docs.get(0).getInt("dseq");
    }

    /**
     * A null operateType is logged as BATCH_CREATE. One log row per map entry is written with no
     * prior name, and all rows are inserted in a single batch call.
     */
    public static void modifyLog(long modelId, long dimension, Map<String, String> members, DimMemberOperateTypeEnum operateType) {
        if (operateType == null) {
            operateType = DimMemberOperateTypeEnum.BATCH_CREATE;
        }
        List<DynamicObject> logs = new ArrayList<>(members.size());
        for (Map.Entry<String, String> entry : members.entrySet()) {
            String number = entry.getKey();
            String name = entry.getValue();
            DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(modelId, dimension,
                    null, number, name, operateType.getValue(), operateType.getName(),
                    null, name, RequestContext.get().getCurrUserId(),
                    1, RequestContext.get().getLoginIP());
            logs.add(modifyLog);
        }
        SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs);
    }

    //同步名称等变更记录到该组织的所有共享节点
    public static void syncChangeRecord(long modelId, DynamicObject entity) {
        // The source id is the entity's copyfrom id when the entity is itself a share copy,
        // otherwise its own id. Every node in the model copied from that source is then updated.
        QFilter filter = new QFilter("model", "=", modelId);
        long copyfrom = entity.getLong("copyfrom" + "." + "id");
        filter.and(new QFilter("copyfrom", "=", copyfrom == 0L ? entity.getLong("id") : copyfrom));
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_entitymembertree", "id", filter.toArray());
        List<DynamicObject> nodes = new ArrayList<>(docs.size());
        DynamicObjectCollection bizChangeRds = entity.getDynamicObjectCollection("bizchangerds");
        DynamicObjectCollection nameChangeRds = entity.getDynamicObjectCollection("namechangerds");
        for (DynamicObject doc : docs) {
            // Each share node is reloaded in full so that its entry collections can be replaced
            // and saved.
            DynamicObject node = BusinessDataServiceHelper.loadSingle(doc.getLong("id"), "bcm_entitymembertree");
            node.set("name", entity.getString("name"));
            node.set("simplename", entity.getString("simplename"));
            node.set("modifier", RequestContext.get().getCurrUserId());
            node.set("modifytime", TimeServiceHelper.now());

            DynamicObjectCollection nameRecords = new DynamicObjectCollection();
            // Name records are deep-cloned for each node, so no node shares record objects with
            // the entity or with another node.
            nameChangeRds.forEach(s -> nameRecords.add((DynamicObject) OrmUtils.clone(s, true, true)));
            node.set("namechangerds", nameRecords);
            // Business change records are copied only to share nodes whose parent has the same
            // number as the entity's parent. Share nodes under other parents keep their own
            // history.
            if (node.getString("parent.number").equals(entity.getString("parent.number"))) {
                DynamicObjectCollection bizRecords = new DynamicObjectCollection();
                bizChangeRds.forEach(s -> bizRecords.add((DynamicObject) OrmUtils.clone(s, true, true)));
                node.set("bizchangerds", bizRecords);
            }
            nodes.add(node);
        }
        if (!nodes.isEmpty()) {
            SaveServiceHelper.save(nodes.toArray(new DynamicObject[0]));
        }
    }


    //------------------------------API-----------------------------------
    public static void batchCreateEntity(String modelNum, List<CreateEntityDTO> orgs) {
        // Creates organizations in the Entity dimension. Each one becomes a new stored node, or a
        // share copy when a non-share node with that number already exists in the model. Cube
        // members are pushed after all database writes.
        logger.startWatch();
        if (CollectionUtils.isEmpty(orgs)) {
            return;
        }
        long modelId = MemberReader.findModelIdByNum(modelNum);
        long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
        // members collects (number, aggregation, parent number) tuples for the Entity cube.
        // pMembers collects "parent_number" strings, and icMembers collects the intercompany
        // members actually created.
        List<Tuple<String, Integer, String>> members = new ArrayList<>(orgs.size());
        List<String> pMembers = new ArrayList<>(orgs.size());
        List<Tuple<String, Integer, String>> icMembers = new ArrayList<>(orgs.size());

        List<DynamicObject> parents = new ArrayList<>(16);
        long userId = RequestContext.get().getCurrUserId();

        // All custom property numbers of the batch are resolved in one query before the loop. An
        // unknown number is rejected later, per organization, only on the stored path.
        Set<String> propertyNumbers = new HashSet<>(16);
        Set<String> changeTypes = InvestServiceHelper.getInvChangetypeModel(modelId).values().stream()
                .map(m -> m.number()).collect(Collectors.toSet());
        orgs.forEach(o -> propertyNumbers.addAll(o.getPropertyNumbers()));
        Map<String, Pair<Long, String>> properties = getPropertyByNumbers(modelId, dimId, propertyNumbers);

        // One transaction covers the whole batch, so a failure on any organization also undoes the
        // organizations already saved.
        try (TXHandle tx = TX.required()) {
            try {
                orgs.forEach(org -> {
                    QFilter filter = new QFilter("model", "=", modelId);
                    filter.and("dimension", "=", MemberReader.getDimensionIdByNum(modelId, "Entity"));
                    filter.and(new QFilter("number", "=", org.getSchemeNum()));
                    DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", filter.toArray());
                    if (scheme == null) {
                        throw new KDBizException(ResManager.loadKDString("视图编码不存在。", "MemberServiceHelper_6", "fi-bcm-business"));
                    }
                    long schemeId = scheme.getLong("id");

                    String number = org.getNumber();
                    String name = org.getName();
                    String checkMsg = DimensionUtils.checkNumber(number);
                    if (checkMsg != null) {
                        throw new KDBizException(checkMsg);
                    }

                    // The parent must be a non-share member of the requested scheme. A parent that
                    // exists only as a share node is reported as missing.
                    DynamicObject parent = getSourceMember(modelId, schemeId, org.getParentNum(), "bcm_entitymembertree");
                    if (parent == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("当前视图下不存在非共享类型的上级组织[%s]。", "MemberServiceHelper_4", "fi-bcm-business"),
                                org.getParentNum()));
                    }
                    // The parent is flagged non-leaf in memory, and the update is deferred until
                    // after the loop.
                    if (parent.getBoolean("isleaf")) {
                        parent.set("isleaf", "0");
                        parents.add(parent);
                    }
                    long pid = parent.getLong("id");
                    //验证业务变更类型
                    if (!changeTypes.contains(org.getChangeType())) {
                        throw new KDBizException(String.format("not fount OrgBizChangeTypeEnum value: %s", org.getChangeType()));
                    }
                    // 验证组织的存储类型
                    DynamicObject entity = getSourceMember(modelId, 0L, number, "bcm_entitymembertree");
                    StorageTypeEnum storageType = entity == null ? StorageTypeEnum.STORAGE : StorageTypeEnum.SHARE;
                    if (storageType == StorageTypeEnum.SHARE && memberExist(modelId, pid, number, "bcm_entitymembertree")) {
                        throw new KDBizException(String.format(ResManager.loadKDString("组织[%s]已存在。", "MemberServiceHelper_5", "fi-bcm-business"),
                                number));
                    }

                    // Computed from the database, so it reflects earlier organizations of the same
                    // batch that have already been saved under this parent.
                    int seq = getMaxSeqByParent("bcm_entitymembertree", modelId, pid) + 1;
                    Date now = TimeServiceHelper.now();
                    // The effective date is cut to the day and must pass the model's date check
                    // before anything is built.
                    Date effectDate = DateTimeUtils.truncateDate(org.getEffectDate());
                    String message = EntityVersioningUtil.checkModelDate(modelId, effectDate);
                    if (StringUtils.isNotEmpty(message)) {
                        throw new KDBizException(message);
                    }
                    int aggOprt = AggOprtEnum.getAggOprtEnumBySign(org.getAggoprt()).getIntSign();
                    if (storageType == StorageTypeEnum.SHARE) {
                        // The modifier and creator are set on the loaded source node before
                        // cloning so that the clone carries the current user. The source node
                        // itself is not saved here.
                        DynamicObject modifierDy = BusinessDataServiceHelper.newDynamicObject("bos_user");
                        modifierDy.set("id", userId);
                        entity.set("modifier", modifierDy);
                        entity.set("creator", modifierDy);
                        // The clone copies every attribute of the source, including its name
                        // records. Parent, copyfrom, scheme, storage type, sequence, level, long
                        // number and timestamps are then reset for the new position.
                        DynamicObject shareTree = (DynamicObject) OrmUtils.clone(entity, entity.getDataEntityType(), true, true);
                        shareTree.set("parent", parent);
                        DynamicObject copyFrom = new DynamicObject(shareTree.getDynamicObjectType());
                        copyFrom.set("id", entity.getLong("id"));
                        shareTree.set("copyfrom", copyFrom);
                        shareTree.set("cslscheme", parent.getLong("cslscheme" + "." + "id"));
                        shareTree.set("storagetype", StorageTypeEnum.SHARE.getOIndex());
                        shareTree.set("issysmember", DimMemTypeEnum.INTERFACE.getIndex());
                        shareTree.set("dseq", seq);
                        shareTree.set("level", parent.getInt("level") + 1);
                        shareTree.set("longnumber", parent.get("longnumber") + "!" + number);
                        shareTree.set("modifytime", now);
                        shareTree.set("createtime", now);
                        shareTree.set("aggoprt", aggOprt);
                        // 变更信息
                        DynamicObjectCollection bizRecords = shareTree.getDynamicObjectCollection("bizchangerds");
                        DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
                        bizRecord.set("changetype", org.getChangeType());
                        bizRecord.set("bizeffdate", effectDate);
                        bizRecord.set("bizmodifier", userId);
                        bizRecord.set("bizmodifytime", now);
                        bizRecord.set("seq", 1);
                        // The cloned business history is replaced by a single record for the
                        // requested change type, starting at seq 1.
                        bizRecords.clear();
                        bizRecords.add(bizRecord);
                        createEntityPart(shareTree);
                        SaveServiceHelper.save(new DynamicObject[]{shareTree});
                    } else {
                        // The currency must match an enabled base currency with status C. It is
                        // checked only for stored organizations.
                        DynamicObject currency = getBDCurrency(org.getCurrency());
                        if (currency == null) {
                            throw new KDBizException(String.format(ResManager.loadKDString("币种[%s]不存在。", "MemberServiceHelper_7", "fi-bcm-business"),
                                    org.getCurrency()));
                        }
                        DynamicObject memberTree = initCommonDyObject("bcm_entitymembertree", modelId, dimId, number, name, parent, seq);
                        memberTree.set("storagetype", storageType.getOIndex());
                        memberTree.set("aggoprt", aggOprt);
                        // An organization cannot be both inner and outer, and an independent legal
                        // entity cannot name a control organization.
                        if (org.isInnerOrg() && org.isOuterOrg()) {
                            throw new KDBizException(ResManager.loadKDString("不能同时为内外部往来组织。", "MemberServiceHelper_8", "fi-bcm-business"));
                        }
                        if (org.isIndependentOrg() && StringUtils.isNotEmpty(org.getCtrlOrg())) {
                            throw new KDBizException(ResManager.loadKDString("独立法人不允许设置控股组织。", "MemberServiceHelper_9", "fi-bcm-business"));
                        }
                        org.getPropertyNumbers().forEach(o -> {
                            if (!properties.containsKey(o)) {
                                throw new KDBizException(String.format(ResManager.loadKDString("自定义属性编码“%s”不存在。", "MemberServiceHelper_12", "fi-bcm-business"), o));
                            }
                            // Each property pair stores the property-value id in the field named
                            // by the pair's second element.
                            memberTree.set(properties.get(o).p2, properties.get(o).p1);
                        });
                        memberTree.set("simplename", org.getSimpleName());
                        memberTree.set("cslscheme", scheme.getLong("id"));
                        memberTree.set("shownumber", number);
                        memberTree.set("issysmember", DimMemTypeEnum.INTERFACE.getIndex());
                        memberTree.set("isclearorg", org.isClearOrg());
                        memberTree.set("isinnerorg", org.isInnerOrg());
                        memberTree.set("isouterorg", org.isOuterOrg());
                        memberTree.set("isindependentorg", org.isIndependentOrg());
                        memberTree.set("description", org.getDescription());
                        memberTree.set("currency", currency.getLong("id"));
                        // The currency is set before createChangeRecord because that method copies
                        // it into the first currency change record. createEntityPart must run
                        // before the save because it links the part id onto the node.
                        createChangeRecord(memberTree, org.getChangeType(), effectDate);
                        createEntityPart(memberTree);
                        SaveServiceHelper.save(new DynamicObject[]{memberTree});

                        if (org.isOuterOrg() || org.isInnerOrg()) {
                            // Inner organizations go under ICEntity and outer ones under
                            // ICOEntity. A null result means nothing was created, for example
                            // because the number already exists, and then no intercompany cube
                            // member is queued.
                            DynamicObject ic = createICMember(modelId, number, name, org.isInnerOrg());
                            if (ic != null) {
                                icMembers.add(new Tuple<>(number, AggOprtEnum.ADD.getIntSign(), org.isInnerOrg() ? "ICEntity" : "ICOEntity"));
                            }
                        }
                        // Runs for every stored organization. It returns quietly when the
                        // MyCompany member already exists, and otherwise pushes the member to the
                        // MyCompany cube at once.
                        createMyCompanyMember(modelId, number, name, org.getSimpleName(), aggOprt);
                    }
                    // Both stored and share organizations are queued for the Entity cube under the
                    // requested parent number. pMembers takes the form "P01_E01" for parent P01
                    // and organization E01.
                    members.add(new Tuple<>(number, aggOprt, org.getParentNum()));
                    pMembers.add(org.getParentNum() + "_" + number);
                    modifyLog(modelId, dimId, number, null, name, DimMemberOperateTypeEnum.BATCH_CREATE);
                });

                // The control organization is linked in a second pass after every organization of
                // the batch is saved, so a control organization created in the same batch can be
                // found.
                List<DynamicObject> toUpdate = new ArrayList<>(16);
                orgs.forEach(org -> {
                    if (StringUtils.isNotEmpty(org.getCtrlOrg())) {
                        DynamicObject ctrlOrg = getSourceMember(modelId, 0L, org.getCtrlOrg(), "bcm_entitymembertree");
                        if (ctrlOrg == null) {
                            throw new KDBizException(ResManager.loadKDString("控股组织不存在。", "MemberServiceHelper_10", "fi-bcm-business"));
                        }
                        // The organization's own non-share node is reloaded, and its ctrlorg is
                        // set to the control organization's id.
                        DynamicObject entity = getSourceMember(modelId, 0L, org.getNumber(), "bcm_entitymembertree");
                        entity.set("ctrlorg", ctrlOrg.getLong("id"));
                        toUpdate.add(entity);
                    }
                });
                if (!toUpdate.isEmpty()) {
                    SaveServiceHelper.update(toUpdate.toArray(new DynamicObject[0]));
                }
                // The deferred parent leaf-flag updates are written only after all children exist.
                if (!parents.isEmpty()) {
                    SaveServiceHelper.update(parents.toArray(new DynamicObject[0]));
                }
                // The cube calls run inside the try block, so a cube failure still rolls back the
                // database writes.
                if (!members.isEmpty()) {
                    OlapServiceHelper.batchCreateDimensionMembers(modelNum, DimTypesEnum.ENTITY.getNumber(), members);
                }
                if (!pMembers.isEmpty()) {
                    pMembers.forEach(p -> OlapServiceHelper.createMember(modelNum, DimTypesEnum.ENTITY.getNumber(), p));
                }
                if (!icMembers.isEmpty()) {
                    OlapServiceHelper.batchCreateDimensionMembers(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), icMembers);
                }
                // The share-node structure resync is handed to handleAsync after the cube updates,
                // and this method does not wait for it.
                BatchProcessHelper.handleAsync(() -> ShareNodeStructSyncHelper.resyncShareNodeStructure("bcm_entitymembertree", modelId, dimId));
            } catch (Exception e) {
                tx.markRollback();
                logger.error("batch create entity fail: " + ThrowableHelper.toString(e));
                throw new KDBizException(e.getMessage());
            }
        }
    }


    /**
     * Creates accounts in the Account dimension. Each one becomes a stored node, or a share copy
     * when a non-share node with that number already exists, and all cube members are pushed in
     * one call at the end.
     */
    public static void batchCreateAccount(String modelNum, List<CreateAccountDTO> accounts) {
        logger.startWatch();
        if (CollectionUtils.isEmpty(accounts)) {
            return;
        }
        long modelId = MemberReader.findModelIdByNum(modelNum);
        long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ACCOUNT.getNumber());

        // 判断是否开启视图
        boolean isOpenDimView = DimensionUtils.isOpenDimView(dimId);
        Map<String, Long> schemeMap = new HashMap<>();
        // 开启了视图
        if (isOpenDimView) {
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and("dimension", "=", dimId);
            schemeMap = QueryServiceHelper.query("bcm_cslscheme", "id" + "," + "number", filter.toArray()).stream()
                    .collect(Collectors.toMap(k -> k.getString("number"), v -> v.getLong("id"), (v1, v2) -> v1));
        }

        List<Tuple<String, Integer, String>> olapMembers = new ArrayList<>(accounts.size());
        List<DynamicObject> parentsToUpdate = new ArrayList<>(16);
        long userId = RequestContext.get().getCurrUserId();
        // One user reference object is reused as creator and modifier on every node created in
        // this batch.
        DynamicObject modifierDy = BusinessDataServiceHelper.newDynamicObject("bos_user");
        modifierDy.set("id", userId);
        Date now = TimeServiceHelper.now();
        try (TXHandle tx = TX.required()) {
            try {
                Map<String, Long> finalSchemeMap = schemeMap;
                accounts.forEach(account -> {
                    long schemeId = 0L;
                    DynamicObject schemeDy = null;
                    // 如果开启了视图
                    if (isOpenDimView) {
                        if (!finalSchemeMap.containsKey(account.getSchemeNum())) {
                            throw new KDBizException(
                                    ResManager.loadKDString("视图编码不存在。", "MemberServiceHelper_6", "fi-bcm-business"));
                        }
                        schemeId = finalSchemeMap.get(account.getSchemeNum());
                        schemeDy = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
                        schemeDy.set("id", schemeId);
                    }
                    String number = account.getNumber();
                    String name = account.getName();
                    String checkMsg = DimensionUtils.checkNumber(number);
                    if (checkMsg != null) {
                        throw new KDBizException(checkMsg);
                    }

                    DynamicObject parent = getSourceMember(modelId, schemeId, account.getParentNum(), "bcm_accountmembertree");
                    if (parent == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("父节点[%s]不存在。", "MemberServiceHelper_26", "fi-bcm-business"),
                                account.getParentNum()));
                    }
                    // A leaf parent that already has cube data cannot receive child accounts.
                    if (parent.getBoolean("isleaf") && OlapServiceHelper.hasOlapData(
                            modelNum, account.getParentNum(), DimTypesEnum.ACCOUNT.getNumber())) {
                        throw new KDBizException(String.format(ResManager.loadKDString("父节点[%s]已存在数据，不允许新增下级科目。", "MemberServiceHelper_27", "fi-bcm-business"),
                                account.getParentNum()));
                    }
                    if (parent.getBoolean("isleaf")) {
                        parent.set("isleaf", false);
                        parentsToUpdate.add(parent);
                    }
                    long parentId = parent.getLong("id");

                    // 验证科目的存储类型
                    DynamicObject sourceAccount = getSourceMember(modelId, 0L, number, "bcm_accountmembertree");
                    StorageTypeEnum storageType = sourceAccount == null ? StorageTypeEnum.STORAGE : StorageTypeEnum.SHARE;
                    if (storageType == StorageTypeEnum.SHARE && memberExist(modelId, parentId, number, "bcm_accountmembertree")) {
                        throw new KDBizException(String.format(ResManager.loadKDString("科目[%s]已存在。", "MemberServiceHelper_28", "fi-bcm-business"), number));
                    }

                    int seq = getMaxSeqByParent("bcm_accountmembertree", modelId, parentId) + 1;
                    // The request's aggregation sign is converted to its integer form. An empty
                    // sign defaults to ADD.
                    int aggOprtInt = StringUtils.isNotEmpty(account.getAggoprt()) ? AggOprtEnum.getAggOprtEnumBySign(account.getAggoprt()).getIntSign() : AggOprtEnum.ADD.getIntSign();
                    if (storageType == StorageTypeEnum.STORAGE) {
                        DynamicObject memberTree = initCommonDyObject("bcm_accountmembertree", modelId, dimId, number, name, parent, seq);
                        memberTree.set("cslscheme", schemeDy);
                        memberTree.set("modifier", modifierDy);
                        memberTree.set("creator", modifierDy);
                        memberTree.set("modifytime", now);
                        memberTree.set("createtime", now);

                        memberTree.set("simplename", account.getSimpleName());
                        memberTree.set("issysmember", DimMemTypeEnum.INTERFACE.getIndex());
                        memberTree.set("aggoprt", aggOprtInt);
                        // An empty request value falls back to "1" for account use, data type and
                        // merge participation alike.
                        memberTree.set("accountuse", StringUtils.isNotEmpty(account.getAccountuse()) ? account.getAccountuse() : "1");
                        memberTree.set("datatype", StringUtils.isNotEmpty(account.getDatatype()) ? account.getDatatype() : "1");
                        memberTree.set("isparticipmerge", StringUtils.isNotEmpty(account.getIsparticipmerge()) ? account.getIsparticipmerge() : "1");

                        //默认为否
                        memberTree.set("isrelateorg", "0");
                        //默认为否
                        memberTree.set("isyearendcarried", "0");
                        memberTree.set("drcrdirect", account.getDrcrdirect());
                        String accounttype = account.getAccounttype();
                        memberTree.set("accounttype", accounttype);
                        //按科目类型设置折算方式：1、2、3 为 exchange=1，7、10 为 exchange=2，其余为 0
                        memberTree.set("exchange", "0");
                        // For example, account type "7" sets exchange to "2", while "5" keeps "0".
                        if ("1".equals(accounttype) || "2".equals(accounttype) || "3".equals(accounttype)) {
                            memberTree.set("exchange", "1");
                        } else if ("10".equals(accounttype) || "7".equals(accounttype)) {
                            memberTree.set("exchange", "2");
                        }
                        if (StringUtils.isNotEmpty(account.getDescription())) {
                            memberTree.set("description", account.getDescription());
                        }
                        // Property entries map a field name to a property-value number and are
                        // resolved through getPropertyId. A value that cannot be resolved is
                        // stored as 0.
                        if (account.getProperties() != null) {
                            account.getProperties().forEach((fieldName, value) -> {
                                memberTree.set(fieldName, getPropertyId(modelId, dimId, fieldName, value));
                            });
                        }
                        SaveServiceHelper.save(new DynamicObject[]{memberTree});
                    } else {
                        // The share copy clones the source account with its attributes, including
                        // its aggregation operator. aggOprtInt is used only in the cube tuple
                        // added below.
                        DynamicObject shareTree = (DynamicObject) OrmUtils.clone(sourceAccount, sourceAccount.getDataEntityType(), true, true);
                        shareTree.set("parent", parent);

                        DynamicObject copyFrom = new DynamicObject(shareTree.getDynamicObjectType());
                        shareTree.set("cslscheme", schemeDy);
                        copyFrom.set("id", sourceAccount.getLong("id"));
                        shareTree.set("copyfrom", copyFrom);
                        shareTree.set("storagetype", StorageTypeEnum.SHARE.getOIndex());
                        shareTree.set("longnumber", parent.get("longnumber") + "!" + number);
                        shareTree.set("level", parent.getInt("level") + 1);
                        shareTree.set("dseq", seq);
                        shareTree.set("modifier", modifierDy);
                        shareTree.set("creator", modifierDy);
                        shareTree.set("modifytime", now);
                        shareTree.set("createtime", now);
                        SaveServiceHelper.save(new DynamicObject[]{shareTree});
                    }
                    // One log row is written per account, inside the transaction.
                    modifyLog(modelId, dimId, Collections.singletonMap(number, name), DimMemberOperateTypeEnum.BATCH_CREATE);
                    olapMembers.add(new Tuple<>(number, aggOprtInt, account.getParentNum()));
                });
                // Parent leaf flags are updated after every child is saved.
                if (!parentsToUpdate.isEmpty()) {
                    SaveServiceHelper.update(parentsToUpdate.toArray(new DynamicObject[0]));
                }
                if (!olapMembers.isEmpty()) {
                    OlapServiceHelper.batchCreateDimensionMembers(modelNum, DimTypesEnum.ACCOUNT.getNumber(), olapMembers);
                }
                BatchProcessHelper.handleAsync(() -> ShareNodeStructSyncHelper.resyncShareNodeStructure("bcm_accountmembertree", modelId, dimId));
            } catch (Exception e) {
                tx.markRollback();
                logger.error("batch create account fail: " + ThrowableHelper.toString(e));
                throw new KDBizException(e.getMessage());
            }
        }
        // Reached only on success, because failures leave the method through the rethrow.
        logger.infoEnd("batch create account end.");
    }

    /**
     * Updates existing organizations located by number, parent number and scheme. It can add a
     * business change record, add or amend a name record, copy the new name to the intercompany
     * and MyCompany members, and copy the change records to share nodes. The Entity member cache
     * is cleared afterwards.
     */
    public static void batchUpdateEntity(String modelNum, List<UpdateEntityDTO> orgs) {
        logger.startWatch();
        if (CollectionUtils.isEmpty(orgs)) {
            return;
        }
        long modelId = MemberReader.findModelIdByNum(modelNum);
        long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
        Date now = TimeServiceHelper.now();
        long userId = RequestContext.get().getCurrUserId();
        Set<String> propertyNumbers = new HashSet<>(16);
        Set<String> changeTypes = InvestServiceHelper.getInvChangetypeModel(modelId).values().stream()
                .map(m -> m.number()).collect(Collectors.toSet());
        orgs.forEach(o -> propertyNumbers.addAll(o.getPropertyNumbers()));
        Map<String, Pair<Long, String>> properties = getPropertyByNumbers(modelId, dimId, propertyNumbers);
        try (TXHandle tx = TX.required()) {
            try {
                orgs.forEach(org -> {
                    String number = org.getNumber();
                    String name = org.getName();
                    QFilter filter = new QFilter("model", "=", modelId);
                    filter.and("dimension", "=", MemberReader.getDimensionIdByNum(modelId, "Entity"));
                    filter.and(new QFilter("number", "=", org.getSchemeNum()));
                    DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", filter.toArray());
                    if (scheme == null) {
                        throw new KDBizException(ResManager.loadKDString("视图编码不存在。", "MemberServiceHelper_6", "fi-bcm-business"));
                    }
                    //验证业务变更类型
                    if (!changeTypes.contains(org.getChangeType())) {
                        throw new KDBizException(
                                String.format("not fount OrgBizChangeTypeEnum value: %s", org.getChangeType()));
                    }
                    long schemeId = scheme.getLong("id");
                    // The node must sit in the scheme under a non-share parent with the given
                    // number. A miss reports the organization number with the missing-parent
                    // message.
                    DynamicObject entity = getEntityByParent(modelId, schemeId, number, org.getParentNum());
                    if (entity == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("当前视图下不存在非共享类型的上级组织[%s]。", "MemberServiceHelper_4", "fi-bcm-business"),
                                number));
                    }
                    entity.set("modifier", userId);
                    entity.set("modifytime", now);
                    // Property numbers come from the batch-wide lookup, and an unknown number
                    // aborts the whole batch.
                    org.getPropertyNumbers().forEach(o -> {
                        if (!properties.containsKey(o)) {
                            throw new KDBizException(String.format(ResManager.loadKDString("自定义属性编码“%s”不存在。", "MemberServiceHelper_12", "fi-bcm-business"), o));
                        }
                        entity.set(properties.get(o).p2, properties.get(o).p1);
                    });
                    //验证日期
                    Date effectDate = DateTimeUtils.truncateDate(org.getEffectDate());
                    // The collection must hold at least one record, because the last one is read
                    // by index. A new record is added only when the change type differs from the
                    // last record's type.
                    DynamicObjectCollection bizRecords = entity.getDynamicObjectCollection("bizchangerds");
                    DynamicObject lastBiz = bizRecords.get(bizRecords.size() - 1);
                    if (!org.getChangeType().equals(lastBiz.getString("changetype"))) {
                        Date lastEffDate = lastBiz.getDate("bizeffdate");
                        // The new date must fall after the last record's effective date. The last
                        // record then expires on the day before the new date. With the last record
                        // effective on day D and the new one on day D+10, the last record expires
                        // on D+9, and the new record's seq is the last seq plus 1.
                        if (!DateTimeUtils.dayAfter(effectDate, lastEffDate)) {
                            throw new KDBizException(ResManager.loadKDString("生效日期不能早于上一条记录的生效日期。",
                                    "MemberServiceHelper_3",
                                    "fi-bcm-business"));
                        }
                        lastBiz.set("bizexpdate", DateTimeUtils.getDayAround(effectDate, -1));
                        // 记录
                        DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
                        bizRecord.set("changetype", org.getChangeType());
                        bizRecord.set("bizeffdate", effectDate);
                        bizRecord.set("bizmodifier", userId);
                        bizRecord.set("bizmodifytime", now);
                        bizRecord.set("seq", lastBiz.getInt("seq") + 1);
                        bizRecords.add(bizRecord);
                    }
                    //修改名字
                    String beforeName = entity.getString("name");
                    // An empty simple name in the request keeps the stored simple name.
                    String simpleName = org.getSimpleName();
                    if (StringUtils.isEmpty(org.getSimpleName())) {
                        simpleName = entity.getString("simplename");
                    }
                    // Name records change only when the name really differs. An earlier date is
                    // rejected, the same day overwrites the last record, and a later day closes
                    // the last record and appends a new one.
                    if (!beforeName.equals(name)) {
                        entity.set("name", name);
                        entity.set("simplename", simpleName);
                        DynamicObjectCollection record = entity.getDynamicObjectCollection("namechangerds");
                        DynamicObject lastName = record.get(record.size() - 1);
                        Date lastEffDate = lastName.getDate("nameeffdate");
                        if (DateTimeUtils.dayBefore(effectDate, lastEffDate)) {
                            throw new KDBizException(ResManager.loadKDString("生效日期不能早于上一条记录的生效日期。",
                                    "MemberServiceHelper_3",
                                    "fi-bcm-business"));
                        } else if (DateTimeUtils.dayEquals(effectDate, lastEffDate) || beforeName.equals(name)) {
                            lastName.set("namerds", name);
                            lastName.set("simplenamerds", simpleName);
                            lastName.set("namemodifier", userId);
                            lastName.set("namemodifytime", now);
                        } else {
                            // The expiry is the day before the new effective date, clamped so that
                            // it is never earlier than the last record's effective date.
                            Date expDate = DateTimeUtils.getDayBefore(effectDate);
                            if (expDate.before(lastEffDate)) {
                                expDate = lastEffDate;
                            }
                            lastName.set("nameexpdate", expDate);
                            DynamicObject newRecord = new DynamicObject(lastName.getDynamicObjectType());
                            newRecord.set("namerds", name);
                            newRecord.set("simplenamerds", simpleName);
                            newRecord.set("nameeffdate", effectDate);
                            newRecord.set("namemodifier", userId);
                            newRecord.set("namemodifytime", now);
                            newRecord.set("seq", lastName.getInt("seq") + 1);
                            record.add(newRecord);
                        }
                        //同步改往来组织名称
                        boolean isInnerOrg = entity.getBoolean("isinnerorg");
                        boolean isOuterOrg = entity.getBoolean("isouterorg");
                        if (isInnerOrg || isOuterOrg) {
                            DynamicObject icObj = BusinessDataServiceHelper.loadSingle("bcm_icmembertree",
                                    "id,name,modifier,modifytime", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
                            if (Objects.nonNull(icObj)) {
                                icObj.set("name", name);
                                icObj.set("modifier", userId);
                                icObj.set("modifytime", TimeServiceHelper.now());
                                SaveServiceHelper.update(icObj);
                            }
                        }
                        //同步我的公司
                        DynamicObject myCompanyObj = BusinessDataServiceHelper.loadSingle("bcm_mycompanymembertree",
                                "id,name,modifier,modifytime", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
                        if (Objects.nonNull(myCompanyObj)) {
                            myCompanyObj.set("name", name);
                            myCompanyObj.set("modifier", userId);
                            myCompanyObj.set("modifytime", TimeServiceHelper.now());
                            SaveServiceHelper.update(myCompanyObj);
                        }
                    }
                    // Saving before syncChangeRecord means share nodes receive the records as they
                    // were just saved. The log is written even when only the business record
                    // changed.
                    SaveServiceHelper.save(new DynamicObject[]{entity});
                    syncChangeRecord(modelId, entity);
                    modifyLog(modelId, entity.getLong("dimension.id"), number, beforeName, name, DimMemberOperateTypeEnum.EDIT_NAME);
                });
            } catch (Exception e) {
                tx.markRollback();
                logger.error("batchUpdateEntity fail: " + ThrowableHelper.toString(e));
                throw new KDBizException(e.getMessage());
            }
        }
        // 刷新查询缓存
        OlapServiceHelper.clearDimMemberCache(modelNum, DimTypesEnum.ENTITY.getNumber());
    }

    /**
     * 为新成员初始化名称、业务、币种变更记录
     */
    public static DynamicObject createChangeRecord(DynamicObject memberTree, String changeType, Date effectDate) {
        // All three first records share one timestamp, one user, the given effective date and seq
        // 1. They are appended to the existing collections rather than replacing them. The
        // currency field must already be set on the node.
        Date nowTime = TimeServiceHelper.now();
        long userId = RequestContext.get().getCurrUserId();
        // 名称变更记录
        DynamicObjectCollection nameRecords = memberTree.getDynamicObjectCollection("namechangerds");
        DynamicObject nameRecord = new DynamicObject(nameRecords.getDynamicObjectType());
        nameRecord.set("namerds", memberTree.get("name"));
        nameRecord.set("simplenamerds", memberTree.get("simplename"));
        nameRecord.set("nameeffdate", effectDate);
        nameRecord.set("namemodifier", userId);
        nameRecord.set("namemodifytime", nowTime);
        nameRecord.set("seq", 1);
        nameRecords.add(nameRecord);
        // 变更记录
        DynamicObjectCollection bizRecords = memberTree.getDynamicObjectCollection("bizchangerds");
        DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
        bizRecord.set("changetype", changeType);
        bizRecord.set("bizeffdate", effectDate);
        bizRecord.set("bizmodifier", userId);
        bizRecord.set("bizmodifytime", nowTime);
        bizRecord.set("seq", 1);
        bizRecords.add(bizRecord);
        // 币种变更记录
        DynamicObjectCollection currencyRecords = memberTree.getDynamicObjectCollection("currencychangerds");
        DynamicObject currencyRecord = new DynamicObject(currencyRecords.getDynamicObjectType());
        currencyRecord.set("currencyrds", memberTree.getLong("currency"));
        currencyRecord.set("currencyeffdate", effectDate);
        currencyRecord.set("currencymodifier", userId);
        currencyRecord.set("currencymodifytime", nowTime);
        currencyRecord.set("seq", 1);
        currencyRecords.add(currencyRecord);
        return memberTree;
    }


    /**
     * 创建往来组织成员
     */
    public static DynamicObject createICMember(long modelId, String number, String name, boolean isInner) {
        // Failure is reported by returning null, with a log entry, rather than by throwing. This
        // covers an existing number or a missing ICEntity/ICOEntity parent, so the caller decides
        // whether to queue a cube member.
        QFilter mFilter = new QFilter("model", "=", modelId);
        QFilter nFilter = new QFilter("number", "=", number);

        logger.info(String.format("begin create ic, number:%s, isInner:%s", number, isInner));

        // 成员存在判断
        if (QueryServiceHelper.exists("bcm_icmembertree", new QFilter[]{mFilter, nFilter})) {
            logger.error("create ic fail, number is already exists.");
            return null;
        }
        // 父成员判断
        QFilter filter = new QFilter("number", "=", isInner ? "ICEntity" : "ICOEntity");
        // The parent is read through the cache with just the fields initCommonDyObject needs, plus
        // the dimension id.
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache("bcm_icmembertree",
                "id,number,name,longnumber,dimension.id,level,isleaf",
                new QFilter[]{mFilter, filter});
        if (Objects.isNull(parent)) {
            logger.error("create ic fail, parent number is not exists.");
            return null;
        }
        // 当前成员序号
        int seq = getMaxSeqByParent("bcm_icmembertree", modelId, parent.getLong("id")) + 1;
        // 维度id
        long dimId = parent.getLong("dimension" + "." + "id");
        DynamicObject memberTree = initCommonDyObject("bcm_icmembertree", modelId, dimId, number, name, parent, seq);
        // The intercompany member is saved here, but the cube member is left to the caller.
        memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);

        memberTree.set("dimension", dimId);
        SaveServiceHelper.save(new DynamicObject[]{memberTree});

        return memberTree;
    }

    /**
     * 创建我的公司成员
     */
    public static void createMyCompanyMember(long modelId, String number, String name, String simpleName, int agg) {
        // Returns silently when the member already exists or the MyCompany root is missing. Unlike
        // createICMember, it creates the cube member itself in the MyCompany dimension under
        // MyCompany.
        QFilter mFilter = new QFilter("model", "=", modelId);
        QFilter nFilter = new QFilter("number", "=", number);

        if (QueryServiceHelper.exists("bcm_mycompanymembertree", new QFilter[]{mFilter, nFilter})) {
            return;
        }

        QFilter filter = new QFilter("number", "=", "MyCompany");
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache("bcm_mycompanymembertree", "id,number,name,longnumber,dimension.id,level,isleaf",
                new QFilter[]{mFilter, filter});
        if (Objects.isNull(parent)) {
            return;
        }

        int seq = getMaxSeqByParent("bcm_mycompanymembertree", modelId, parent.getLong("id")) + 1;
        long dimId = parent.getLong("dimension" + "." + "id");
        DynamicObject memberTree = initCommonDyObject("bcm_mycompanymembertree", modelId, dimId, number, name, parent, seq);
        memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
        memberTree.set("dimension", dimId);
        memberTree.set("simplename", simpleName);
        memberTree.set("aggoprt", agg);
        SaveServiceHelper.save(new DynamicObject[]{memberTree});

        String modelNum = MemberReader.findModelNumberById(modelId);
        OlapServiceHelper.createMember(modelNum, "MyCompany", number, agg, "MyCompany");
    }


    /**
     * 获取原始非共享成员数据
     */
    public static DynamicObject getSourceMember(long modelId, long scheme, String number, String entityName) {
        // A scheme of 0 matches any scheme. Share nodes are excluded, and the first matching id is
        // reloaded as a full object so that callers can modify and save it.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", number));
        if (scheme != 0L) {
            filter.and(new QFilter("cslscheme", "=", scheme));
        }
        filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        DynamicObject entity = QueryServiceHelper.queryOne(entityName, "id", filter.toArray());
        if (entity != null) {
            return BusinessDataServiceHelper.loadSingle(entity.getLong("id"), entityName);
        }
        return null;
    }

    /**
     * 获取币种BD
     */
    public static DynamicObject getBDCurrency(String number) {
        // Only a currency with status C and enable 1 matches. It is read through the cache and
        // returns null when none is found.
        QFilter filter = new QFilter("number", "=", number);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        return BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,number,name", filter.toArray());
    }

    /**
     * 按上级编码获取非共享上级下的组织成员
     */
    public static DynamicObject getEntityByParent(long modelId, long scheme, String number, String parentNum) {
        // Unlike getSourceMember, the scheme is always compared, even when it is 0. Only the
        // parent's storage type is filtered, so the node itself may be a share node.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", number));
        filter.and(new QFilter("parent" + "." + "number", "=", parentNum));
        filter.and(new QFilter("cslscheme", "=", scheme));
        filter.and(new QFilter("parent.storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        DynamicObject entity = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", filter.toArray());
        if (entity != null) {
            return BusinessDataServiceHelper.loadSingle(entity.getLong("id"), "bcm_entitymembertree");
        }
        return null;
    }

    /**
     * 成员是否存在
     */
    public static boolean memberExist(long modelId, long parentId, String number, String entityName) {
        // Checks only direct children of the given parent, across all storage types.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("parent", "=", parentId));
        filter.and(new QFilter("number", "=", number));
        return QueryServiceHelper.exists(entityName, filter.toArray());
    }

    /**
     * api创建组织交易部分
     *
     * @param dyTree
     */
    public static void createEntityPart(DynamicObject dyTree) {
        // A node without a part receives a new part with a generated id. A node that already
        // references one, such as a clone of an existing organization, reloads and reuses that
        // same part record. The part's outer-org flag and account type are copied from the node.
        DynamicObject part = dyTree.getDynamicObject("entitypart");
        if (part == null) {
            part = BusinessDataServiceHelper.newDynamicObject("bcm_entitymemberpart");
            part.set("id", DBServiceHelper.genGlobalLongId());
        } else {
            part = BusinessDataServiceHelper.loadSingle(part.getLong("id"), "bcm_entitymemberpart");
        }
        part.set("isouterorg", dyTree.getBoolean("isouterorg"));
        part.set("accounttype", dyTree.get("accounttype"));
        // The part is saved here, but the node only gets the link in memory, so the caller must
        // save the node afterwards.
        dyTree.set("entitypart", part.getLong("id"));
        BusinessDataWriter.save(part.getDataEntityType(), new DynamicObject[]{part});
    }

    /**
     * single member modify log
     */
    public static void modifyLog(long modelId, long dimension, String number, String beforeName, String name, DimMemberOperateTypeEnum operateType) {
        // Records one member change with its previous and new name, in a single batch insert.
        DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(modelId, dimension, null, number, name, operateType.getValue(), operateType.getName(),
                beforeName, name, RequestContext.get().getCurrUserId(), 1, RequestContext.get().getLoginIP());
        SaveDimMemberHelper.batchInsertDimMemberModifyLog(Collections.singletonList(modifyLog));
    }


    /**
     * get  property defined
     */
    public static Map<String, Pair<Long, String>> getPropertyByNumbers(long modelId, long dimension, Set<String> numbers) {
        // Maps each property-value number to its id and the property field name it belongs to.
        // Numbers not found are absent from the map.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", dimension));
        filter.and(new QFilter("number", "in", numbers));
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,propertyid.propertyn", filter.toArray());
        Map<String, Pair<Long, String>> properties = new HashMap<>(16);
        docs.forEach(d -> {
            properties.put(d.getString("number"), Pair.onePair(d.getLong("id"), d.getString("propertyid" + "." + "propertyn")));
        });
        return properties;
    }


    /**
     * The only column names accepted for custom properties in the API methods, dpropertyid1 to
     * dpropertyid10.
     */
    public static List<String> propertyFields = Arrays.asList("dpropertyid1", "dpropertyid2", "dpropertyid3", "dpropertyid4", "dpropertyid5",
                                                              "dpropertyid6", "dpropertyid7", "dpropertyid8", "dpropertyid9", "dpropertyid10");

    public static ApiResultDTO batchCreateMembersForApi(ApiMemberDTO memberDTO) {
        // Any exception, including validation failures, is turned into a failed result with its
        // message. A null DTO counts as success.
        ApiResultDTO result = ApiResultDTO.success("");
        if (memberDTO == null) {
            return result;
        }
        try {
            // Validation and all creations run in one transaction, so a failure under any share
            // parent also undoes the base members.
            PlatUtil.executeWithTX(tx -> {
                String modelNum = MemberReader.findModelNumberByShowNum(memberDTO.getModelShowNumber());
                Long modelId = MemberReader.findModelIdByNum(modelNum);
                // 模型编码
                if (StringUtils.isEmpty(modelNum)) {
                    throw new KDBizException(ResManager.loadKDString("填写的体系编码shownumber: %s 不存在。", "MemberServiceHelper_18", "fi-bcm-business", memberDTO.getModelShowNumber()));
                }
                // 验证维度
                Map<String, DynamicObject> dimMap = MemberReader.getDimDyoByModelId(modelId);
                if (!dimMap.containsKey(memberDTO.getDimNumber())) {
                    throw new KDBizException(ResManager.loadKDString("填写的维度编码dimNumber： %s 不存在。", "MemberServiceHelper_20",
                            "fi-bcm-business", memberDTO.getDimNumber()));
                }
                // The dimension's membermodel field names the tree entity that batchCreateMembers
                // writes to, and only the intercompany and user-defined trees are accepted.
                DynamicObject DimDyn = dimMap.get(memberDTO.getDimNumber());
                //只支持外部往来维度和自定义维度
                if (!Objects.equals("bcm_icmembertree", DimDyn.getString("membermodel"))
                        && !Objects.equals("bcm_userdefinedmembertree", DimDyn.getString("membermodel"))) {
                    throw new KDBizException(ResManager.loadKDString("填写的维度编码dimNumber： %s 不正确，当前接口只能新增自定义维度成员和外部往来组织维度成员。", "MemberServiceHelper_19",
                            "fi-bcm-business", memberDTO.getDimNumber()));
                }
                if (memberDTO.getMembers() == null || memberDTO.getMembers().isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("成员信息members不能为空。", "MemberServiceHelper_14", "fi-bcm-business"));
                }
                // 验证属性字段是否存在
                if (memberDTO.getProperties() != null) {
                    // Every member listed with properties must have at least one entry. Every
                    // entry must name an allowed column and carry a non-empty value.
                    memberDTO.getProperties().forEach((num, pMap) -> {
                        // 属性参数错误
                        if (pMap == null || pMap.isEmpty()) {
                            throw new KDBizException(ResManager.loadKDString("填写的成员%s的自定义属性不能为空。", "MemberServiceHelper_21",
                                    "fi-bcm-business", num));
                        }
                        pMap.forEach((pNum, pValue) -> {
                            if (!propertyFields.contains(pNum)) {
                                throw new KDBizException(ResManager.loadKDString("自定义属性列名%s不存在。", "MemberServiceHelper_16",
                                        "fi-bcm-business", pNum));
                            }
                            if (StringUtils.isEmpty(pValue)) {
                                throw new KDBizException(ResManager.loadKDString("自定义属性列名%s的值不能为空。", "MemberServiceHelper_17",
                                        "fi-bcm-business", pNum));
                            }
                        });
                    });
                }
                // 校验父成员是否存在
                DefinedImpSourceEnum sourceEnum = DefinedImpSourceEnum.getEnumByEntityNum(memberDTO.getSourceEntityNum());
                // An unrecognised source entity number is recorded as extend.
                if (sourceEnum == null) {
                    sourceEnum = DefinedImpSourceEnum.extend;
                }
                IDNumberTreeNode pNode = MemberReader.findMemberByNumber(modelNum, memberDTO.getDimNumber(), memberDTO.getParentMemberNumber());
                if (pNode == IDNumberTreeNode.NotFoundTreeNode) {
                    throw new KDBizException(ResManager.loadKDString("填写的父成员编码parentMemberNumber： %s 不存在。", "MemberServiceHelper_15",
                            "fi-bcm-business", memberDTO.getParentMemberNumber()));
                }
                // Members are always created under the parent's base node, even when the given
                // number resolves to a share node.
                IDNumberTreeNode pBaseNode = pNode.getBaseTreeNode();
                // 创建当前的非共享成员
                batchCreateMembers(DimDyn.getString("membermodel"), modelId, pBaseNode.getDimId(),
                        memberDTO.getMembers(), memberDTO.getProperties(), pBaseNode.getId(), StorageTypeEnum.STORAGE,
                        DimMemTypeEnum.INTERFACE, sourceEnum, DimMemberOperateTypeEnum.NEW);
                // 在父成员的各共享节点下创建共享成员
                for (IDNumberTreeNode pShareNode : pBaseNode.getShareNodes()) {
                    batchCreateMembers(DimDyn.getString("membermodel"), modelId, pShareNode.getDimId(),
                            memberDTO.getMembers(), memberDTO.getProperties(), pShareNode.getId(), StorageTypeEnum.SHARE,
                            DimMemTypeEnum.INTERFACE, sourceEnum, DimMemberOperateTypeEnum.NEW);
                }
            });
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    // 供接口批量更新成员名称和自定义属性
    public static ApiResultDTO batchUpdateMembersForApi(ApiMemberUpdateDTO memberDTO) {
        // Validation runs outside any transaction. Only the save and the log writes are grouped in
        // one.
        ApiResultDTO result = ApiResultDTO.success("");
        try {
            if (memberDTO == null) {
                return result;
            }
            String modelNum = MemberReader.findModelNumberByShowNum(memberDTO.getModelShowNumber());
            // 模型编码
            if (StringUtils.isEmpty(modelNum)) {
                throw new KDBizException(ResManager.loadKDString("填写的体系编码shownumber: %s 不存在。", "MemberServiceHelper_18", "fi-bcm-business", memberDTO.getModelShowNumber()));
            }
            Long modelId = MemberReader.findModelIdByNum(modelNum);
            // 验证维度
            Map<String, DynamicObject> dimMap = MemberReader.getDimDyoByModelId(modelId);
            if (!dimMap.containsKey(memberDTO.getDimNumber())) {
                throw new KDBizException(ResManager.loadKDString("填写的维度编码dimNumber： %s 不存在。", "MemberServiceHelper_20",
                        "fi-bcm-business", memberDTO.getDimNumber()));
            }
            DynamicObject DimDyn = dimMap.get(memberDTO.getDimNumber());
            Long dimId = DimDyn.getLong("id");
            // 只支持外部往来维度和自定义维度
            if (!Objects.equals("bcm_icmembertree", DimDyn.getString("membermodel"))
                    && !Objects.equals("bcm_userdefinedmembertree", DimDyn.getString("membermodel"))) {
                throw new KDBizException(ResManager.loadKDString("填写的维度编码dimNumber： %s 不正确，当前接口只能更新自定义维度成员和外部往来组织维度成员。", "MemberServiceHelper_22",
                        "fi-bcm-business", memberDTO.getDimNumber()));
            }
            // 验证属性字段是否存在
            if (memberDTO.getProperties() != null) {
                memberDTO.getProperties().forEach((num, pMap) -> {
                    // 属性参数错误
                    if (pMap == null || pMap.isEmpty()) {
                        throw new KDBizException(ResManager.loadKDString("填写的成员%s的自定义属性不能为空。", "MemberServiceHelper_21",
                                "fi-bcm-business", num));
                    }
                    pMap.forEach((pNum, pValue) -> {
                        if (!propertyFields.contains(pNum)) {
                            throw new KDBizException(ResManager.loadKDString("自定义属性列名%s不存在。", "MemberServiceHelper_16",
                                    "fi-bcm-business", pNum));
                        }
                        if (StringUtils.isEmpty(pValue)) {
                            throw new KDBizException(ResManager.loadKDString("自定义属性列名%s的值不能为空。", "MemberServiceHelper_17",
                                    "fi-bcm-business", pNum));
                        }
                    });
                });
            }
            if (memberDTO.getMemberNames() != null) {
                // Each member in the names map needs at least one entry, no blank key, and no
                // value longer than 200 characters.
                memberDTO.getMemberNames().forEach((num, pMap) -> {
                    // 名称参数错误
                    if (pMap == null || pMap.isEmpty()) {
                        throw new KDBizException(ResManager.loadKDString("填写的成员%s的成员名称不能为空。", "MemberServiceHelper_23",
                                "fi-bcm-business", num));
                    }
                    pMap.forEach((pNum, pValue) -> {
                        if (StringUtils.isBlank(pNum)) {
                            throw new KDBizException(ResManager.loadKDString("填写的成员%s的成员多语言名称不能为空。", "MemberServiceHelper_24",
                                    "fi-bcm-business", num));
                        }
                        if (pValue != null && pValue.length() > 200) {
                            throw new KDBizException(ResManager.loadKDString("填写的成员%s名称不能超过200个字符。", "MemberServiceHelper_25",
                                    "fi-bcm-business", num));
                        }
                    });
                });
            }

            //批量更新操作
            Set<String> memberNumbers = new HashSet<>();
            if (memberDTO.getProperties() != null) {
                memberNumbers.addAll(memberDTO.getProperties().keySet());
            }
            if (memberDTO.getMemberNames() != null) {
                memberNumbers.addAll(memberDTO.getMemberNames().keySet());
            }
            if (!memberNumbers.isEmpty()) {
                QFilter qFilter = new QFilter("model", "=", modelId);
                qFilter.and("dimension", "=", dimId);
                qFilter.and("number", "in", memberNumbers);
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DimDyn.getString("membermodel"),
                        "id,name,number,modifier,modifytime,dpropertyid1,dpropertyid2,dpropertyid3,dpropertyid4,dpropertyid5,dpropertyid6,dpropertyid7,dpropertyid8,dpropertyid9,dpropertyid10",
                        qFilter.toArray());
                if (dynamicObjects != null && dynamicObjects.length > 0) {
                    long userId = RequestContext.get().getCurrUserId();
                    Date now = TimeServiceHelper.now();
                    //日志
                    Map<String, String> memberLogs = new HashMap<>(10);
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        String number = dynamicObject.getString("number");
                        dynamicObject.set("modifier", userId);
                        dynamicObject.set("modifytime", now);
                        if (memberDTO.getMemberNames() != null && memberDTO.getMemberNames().containsKey(number)) {
                            // The member's whole inner names map is assigned to the name field.
                            dynamicObject.set("name", memberDTO.getMemberNames().get(number));
                        }
                        // 自定义属性更新
                        if (memberDTO.getProperties() != null && memberDTO.getProperties().containsKey(number)) {
                            memberDTO.getProperties().get(number).forEach((fieldName, value) -> {
                                dynamicObject.set(fieldName, getPropertyId(modelId, dimId, fieldName, value));
                            });
                        }
                        // The log keeps the name as read back after the update, one entry per
                        // member number.
                        memberLogs.put(number, dynamicObject.getString("name"));
                    }
                    // The save and the logs commit together, and a failure here is also reported
                    // through the result.
                    PlatUtil.executeWithTX(txHandle -> {
                        SaveServiceHelper.save(dynamicObjects);
                        modifyLog(modelId, dimId, memberLogs, DimMemberOperateTypeEnum.BATCH_UPDATE);
                    });
                }
            }
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

}
