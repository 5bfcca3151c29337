/*
 * Expands a member of a dimension member tree into the set of members that a range code selects,
 * returning ids or numbers. Every expansion first loads the member itself, then runs one query
 * filtered by model and by parent, id or long-number prefix, depending on the range. The public
 * overloads only choose between ids and numbers, and the extended-structure variant works out
 * leaves itself. Shared organisations can also be mapped to the organisations they copy from.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 按范围（RangeEnum：本身、直接下级、所有下级、同级、所有明细…）展开维度成员树中的成员
 */
public class QueryMemberDetailsHelper {

    /**
     * FIELDS includes isleaf for the leaf range, and EXT_FIELDS omits it for tables that lack that
     * column.
     */
    private static final String FIELDS = "id,number,longnumber,parent,isleaf";
    private static final String EXT_FIELDS = "id,number,longnumber,parent";
    /**
     * A descendant's long number starts with its ancestor's long number followed by this
     * separator.
     */
    private static final String SEP = "!";

    private QueryMemberDetailsHelper() {
    }

    public static Set<Long> queryMemberIdsByRange(String entityName, long memberId, int range, String modelId, DetailTypeEnum detailType) {
        Set<Long> ids = new HashSet<>(16);
        // An unknown member gives an empty set.
        for (DynamicObject dyn : queryByRange(entityName, memberId, range, modelId)) {
            ids.add(dyn.getLong("id"));
        }
        return ids;
    }

    public static Set<String> queryMemberNumbersByRange(String entityName, long memberId, String number, int range, String modelId, DetailTypeEnum detailType) {
        Set<String> numbers = new HashSet<>(16);
        for (DynamicObject dyn : queryByRange(entityName, memberId, range, modelId)) {
            numbers.add(dyn.getString("number"));
        }
        return numbers;
    }

    public static Set<String> getMemberIdsByRange4Number(String entityName, long memberId, String number, int range, String modelId) {
        return queryMemberNumbersByRange(entityName, memberId, number, range, modelId, null);
    }

    public static Set<String> getMemberIdsByRange4Number(String entityName, long memberId, String number, int range, String modelId, DetailTypeEnum detailType) {
        return queryMemberNumbersByRange(entityName, memberId, number, range, modelId, detailType);
    }

    /**
     * 自定义节点成员按范围展开
     */
    public static Set<Long> getMemberIdsByDefinedRange(String entityName, long memberId, String number, int range, String modelId, DetailTypeEnum detailType) {
        return queryMemberIdsByRange(entityName, memberId, range, modelId, detailType);
    }

    public static Set<Long> getMemberIdsByDefinedRange(String entityName, long memberId, int range, String modelId, DetailTypeEnum detailType) {
        return queryMemberIdsByRange(entityName, memberId, range, modelId, detailType);
    }

    public static Set<String> getMemberIdsByDefinedRange4Number(String entityName, long memberId, String number, int range, String modelId, DetailTypeEnum detailType) {
        return queryMemberNumbersByRange(entityName, memberId, number, range, modelId, detailType);
    }

    /**
     * 拓展维结构（bcm_structofextend）按范围展开
     */
    public static Set<Long> queryMemberIdsByRangeOfExt(String entityName, long memberId, int range, String modelId, DetailTypeEnum detailType) {
        // 拓展维结构没有 isleaf：所有明细取本身及所有下级中不是其他成员上级的成员
        boolean base = range == RangeEnum.VALUE_90.getValue();
        // The leaf range is swapped for the member-plus-descendants range, because leaves are
        // derived below instead of read from isleaf.
        DynamicObjectCollection rows = queryByRange(entityName, memberId, base ? RangeEnum.VALUE_50.getValue() : range, modelId, EXT_FIELDS);
        Set<Long> parents = new HashSet<>(16);
        // Collects every parent id found in the result; a row is a leaf when its own id is not
        // among them.
        rows.forEach(dyn -> parents.add(dyn.getLong("parent")));
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject dyn : rows) {
            // For example, M has children C1 and C2, and C1 has child G. The parents are M, C1 and
            // M's parent, so C2 and G are kept. Ranges other than the leaf range keep every row.
            if (!base || !parents.contains(dyn.getLong("id"))) {
                ids.add(dyn.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 多个范围（id、scope）展开后的成员id
     */
    public static Set<Long> queryMemberIdsByListData(long modelId, String entityName, List<Map<String, String>> listData) {
        Set<Long> ids = new HashSet<>(16);
        for (Map<String, String> item : listData) {
            // Each item's id and scope are parsed as numbers, so a missing or non-numeric value
            // throws NumberFormatException. The results of all items are merged without
            // duplicates.
            ids.addAll(queryMemberIdsByRange(entityName, Long.parseLong(item.get("id")), Integer.parseInt(item.get("scope")),
                    String.valueOf(modelId), DetailTypeEnum.MEMBERPERM));
        }
        return ids;
    }

    /**
     * 共享组织换成其基础组织（copyfrom）
     */
    public static Set<Long> change2BaseMember(Collection<Long> orgIds) {
        // Ids with no tree row map to themselves, and a copyfrom of 0 also means the org is its
        // own base. Because the result is a set, 5 (copyfrom 0) and 7 (copyfrom 5) together give
        // {5}.
        Set<Long> result = new HashSet<>(orgIds.size());
        if (orgIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,copyfrom",
                new QFilter[]{new QFilter("id", "in", orgIds)});
        Map<Long, Long> base = new HashMap<>(orgs.size());
        for (DynamicObject org : orgs) {
            long copyFrom = org.getLong("copyfrom");
            base.put(org.getLong("id"), copyFrom == 0L ? org.getLong("id") : copyFrom);
        }
        for (Long orgId : orgIds) {
            result.add(base.getOrDefault(orgId, orgId));
        }
        return result;
    }

    public static Long getBaseMemberId(Long memberId, String entityName) {
        // A missing member, or one without copyfrom, returns the given id.
        DynamicObject member = QueryServiceHelper.queryOne(entityName, "id,copyfrom", new QFilter[]{new QFilter("id", "=", memberId)});
        if (member == null || member.getLong("copyfrom") == 0L) {
            return memberId;
        }
        return member.getLong("copyfrom");
    }

    private static DynamicObjectCollection queryByRange(String entityName, long memberId, int range, String modelId) {
        return queryByRange(entityName, memberId, range, modelId, FIELDS);
    }

    private static DynamicObjectCollection queryByRange(String entityName, long memberId, int range, String modelId, String fields) {
        // The member is looked up by id alone. The model filter applies only to the expanded
        // query, and the model id must parse as a long.
        DynamicObject member = QueryServiceHelper.queryOne(entityName, fields, new QFilter[]{new QFilter("id", "=", memberId)});
        if (member == null) {
            return new DynamicObjectCollection();
        }
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(range);
        // A range code with no enum value is treated as VALUE_10, which reaches the default branch
        // and returns only the member itself.
        if (rangeEnum == null) {
            rangeEnum = RangeEnum.VALUE_10;
        }
        String longNumber = member.getString("longnumber");
        long parentId = member.getLong("parent");
        QFBuilder qf = new QFBuilder("model", "=", Long.parseLong(modelId));
        switch (rangeEnum) {
            case VALUE_20:
                // Direct children only: rows whose parent is the member.
                qf.add("parent", "=", memberId);
                break;
            case VALUE_30:
                // The member together with its direct children.
                qf.add(new QFilter("parent", "=", memberId).or("id", "=", memberId));
                break;
            case VALUE_40:
                // Prefix match with the separator: for long number A!B, the numbers A!B!C and
                // A!B!C!D match but A!BC does not. The member itself is excluded here.
                qf.add("longnumber", "like", longNumber + SEP + "%");
                break;
            case VALUE_50:
            case ALL:
                // The member plus all its descendants; ALL behaves the same.
                qf.add(new QFilter("longnumber", "like", longNumber + SEP + "%").or("id", "=", memberId));
                break;
            case VALUE_60:
                // Siblings under the same parent, without the member; VALUE_70 below keeps the
                // member.
                qf.add("parent", "=", parentId).add("id", "!=", memberId);
                break;
            case VALUE_70:
                qf.add("parent", "=", parentId);
                break;
            case VALUE_90:
                // Leaves among the member and its descendants, read from the isleaf column.
                qf.add(new QFilter("longnumber", "like", longNumber + SEP + "%").or("id", "=", memberId)).add("isleaf", "=", Boolean.TRUE);
                break;
            default:
                qf.add("id", "=", memberId);
                break;
        }
        return QueryServiceHelper.query(entityName, fields, qf.toArray());
    }
}
