/*
 * Member-tree lookups for organisations and other dimensions. It finds the base organisations of
 * shared organisations through copyfrom, and the parent of an organisation's base node in the
 * cached tree. It also reads long numbers by id or by model and number, and collects the chain of
 * parents up to a merge organisation.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 成员树结构辅助：基础组织（共享组织的来源）、上级组织、长编码
 */
public class TreeStructureServiceHelper {

    /**
     * Entity holding organisation members and their copyfrom links.
     */
    private static final String ENTITY_TREE = "bcm_entitymembertree";

    private TreeStructureServiceHelper() {
    }

    /**
     * 组织的基础组织id（共享组织取 copyfrom）
     */
    public static Long getEntityBaseMemberId(Long orgId) {
        // Delegates to the per-id lookup on the organisation tree, so a missing org returns its
        // own id.
        return QueryMemberDetailsHelper.getBaseMemberId(orgId, ENTITY_TREE);
    }

    /**
     * 组织id -> 基础组织id
     */
    public static Map<Long, Long> getEntityBaseMemberIds(Collection<Long> orgIds) {
        Map<Long, Long> result = new HashMap<>(orgIds.size());
        if (orgIds.isEmpty()) {
            return result;
        }
        // Unlike change2BaseMember, ids with no tree row are left out of the map instead of mapped
        // to themselves; a copyfrom of 0 maps an org to itself.
        for (DynamicObject org : QueryServiceHelper.query(ENTITY_TREE, "id,copyfrom", new QFilter[]{new QFilter("id", "in", orgIds)})) {
            long copyFrom = org.getLong("copyfrom");
            result.put(org.getLong("id"), copyFrom == 0L ? org.getLong("id") : copyFrom);
        }
        return result;
    }

    /**
     * 组织（按其基础组织）的上级组织编码
     */
    public static String getParentOrgBaseNumber(String modelNum, String orgNumber) {
        IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNum, orgNumber);
        // The parent is taken from the base node, so a shared organisation reports its source's
        // parent; the result is null when the base node has no parent.
        IDNumberTreeNode parent = node.getBaseTreeNode().getParent();
        return parent == null ? null : parent.getNumber();
    }

    public static String getLongNumber(String entityName, Long id) {
        DynamicObject dyn = QueryServiceHelper.queryOne(entityName, "longnumber", new QFilter[]{new QFilter("id", "=", id)});
        // Returns null when no row has the id.
        return dyn == null ? null : dyn.getString("longnumber");
    }

    public static String getLongNumber(String entityName, String number, Object modelId) {
        // modelId may be any value whose text is a long, such as a Long or a numeric String; the
        // first matching row is used.
        DynamicObject dyn = QueryServiceHelper.queryOne(entityName, "longnumber",
                new QFBuilder("model", "=", Long.valueOf(String.valueOf(modelId))).and("number", "=", number).toArray());
        return dyn == null ? null : dyn.getString("longnumber");
    }

    /**
     * Duplicate numbers among the nodes collapse into one entry.
     */
    public static Set<String> getNumbers(Collection<IDNumberTreeNode> nodes) {
        Set<String> numbers = new HashSet<>(nodes.size());
        for (IDNumberTreeNode node : nodes) {
            numbers.add(node.getNumber());
        }
        return numbers;
    }

    /**
     * 从组织向上直到合并组织（含）或维度根 Entity，记录各上级：编码 -> 节点
     */
    public static Map<String, IDNumberTreeNode> initParentOrgs(IDNumberTreeNode node, String mergeNum, Map<String, IDNumberTreeNode> parents) {
        IDNumberTreeNode parent = node.getParent();
        // The walk stops at the top, at the not-found placeholder node, or at the dimension root
        // Entity. Neither the root nor the starting node is ever recorded.
        while (parent != null && parent != IDNumberTreeNode.NotFoundTreeNode && !"Entity".equals(parent.getNumber())) {
            parents.put(parent.getNumber(), parent);
            // The merge org is recorded before stopping. From D on the chain D, C, B, Entity,
            // mergeNum B gives {C, B} and mergeNum C gives {C}; the caller's map is filled in
            // place and returned.
            if (parent.getNumber().equals(mergeNum)) {
                break;
            }
            parent = parent.getParent();
        }
        return parents;
    }
}
