/*
 * Answers organization-tree questions for the check, working from long numbers and from the cached
 * entity members of the context's model. It gives the first two levels and the ancestors of a long
 * number, the parent_company numbers for each position a company holds, and the nearest common
 * ancestor of each company pair. The tree methods look up the model number first and treat null or
 * NotFoundTreeNode as a missing member.
 */
package kd.fi.bcm.business.check.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 对账用的组织树查询：长编码层级、公司对的共同上级、“上级_组织”成员。
 */
public class EntityServiceHelper {

    private static final String SEPARATOR = "!";

    private EntityServiceHelper() {
    }

    /**
     * 长编码的前两级，如 "Entity!G1!C1" 得 "Entity!G1"；不足两级时原样返回。
     */
    public static String getSecondLongNumber(String longNumber) {
        if (longNumber == null) {
            return null;
        }
        // split takes a regular expression, but "!" has no special meaning in one; a one-level
        // "Entity" comes back unchanged.
        String[] parts = longNumber.split(SEPARATOR);
        return parts.length < 2 ? longNumber : parts[0] + SEPARATOR + parts[1];
    }

    /**
     * 全部上级的长编码，如 "A!B!C" 得 [A, A!B]
     */
    public static List<String> getParentLongNumber(String longNumber) {
        List<String> parents = new ArrayList<>(4);
        if (longNumber == null) {
            return parents;
        }
        String[] parts = longNumber.split(SEPARATOR);
        StringBuilder sb = new StringBuilder();
        // Stopping one short of the length leaves out the number itself, so a one-level number
        // gives an empty list.
        for (int i = 0; i < parts.length - 1; i++) {
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(parts[i]);
            parents.add(sb.toString());
        }
        return parents;
    }

    /**
     * 组织在树中每个位置（含共享）对应的“上级_组织”成员编码
     */
    public static Set<String> trans2WithParentEntity(ICheckContext ctx, Set<String> entityNumbers) {
        String modelNum = MemberReader.findModelNumberById(ctx.getModel().p1);
        Set<String> result = new LinkedHashSet<>(entityNumbers.size() * 2);
        for (String number : entityNumbers) {
            // Numbers not found in the model are skipped without error, so the result can be
            // smaller than the input.
            IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNum, number);
            if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            List<IDNumberTreeNode> nodes = new ArrayList<>(4);
            nodes.add(node);
            // A shared member sits under several parents, so each of its positions adds its own
            // parent_number entry; the LinkedHashSet drops duplicates and keeps first-seen order.
            if (node.getShareNodes() != null) {
                nodes.addAll(node.getShareNodes());
            }
            for (IDNumberTreeNode n : nodes) {
                IDNumberTreeNode parent = n.getParent();
                if (parent != null && parent != IDNumberTreeNode.NotFoundTreeNode) {
                    result.add(parent.getNumber() + "_" + number);
                }
            }
        }
        return result;
    }

    /**
     * 每个公司对（我方、往来公司）在组织树上的最近共同上级；找不到某一方时取树根。
     */
    public static Map<EntityKey, Pair<Long, String>> batchQueryCommonParent(ICheckContext ctx, Collection<EntityKey> keys) {
        String modelNum = MemberReader.findModelNumberById(ctx.getModel().p1);
        Map<String, List<IDNumberTreeNode>> ancestors = new HashMap<>(16);
        Map<EntityKey, Pair<Long, String>> result = new HashMap<>(keys.size());
        for (EntityKey key : keys) {
            // Chains are cached by company number within the call, so a company that appears in
            // many pairs is looked up once.
            List<IDNumberTreeNode> a = ancestors.computeIfAbsent(key.getMycompany(), n -> chain(modelNum, n));
            List<IDNumberTreeNode> b = ancestors.computeIfAbsent(key.getCompany(), n -> chain(modelNum, n));
            IDNumberTreeNode common = null;
            // Walking our company's chain nearest-first makes the first id also found in the other
            // chain the nearest common ancestor. With Entity!G1!C1 and Entity!G1!C2 both chains
            // are [G1, Entity], so G1 is chosen. Since a chain leaves out the company itself, when
            // one company is the other's ancestor its own parent is picked.
            for (IDNumberTreeNode x : a) {
                if (b.stream().anyMatch(y -> y.getId().equals(x.getId()))) {
                    common = x;
                    break;
                }
            }
            // Without a shared id, the last node of our chain (the root) is used, or the other
            // side's root when ours is empty; when both chains are empty the pair maps to id 0 and
            // number "Entity".
            if (common == null) {
                List<IDNumberTreeNode> any = a.isEmpty() ? b : a;
                common = any.isEmpty() ? null : any.get(any.size() - 1);
            }
            result.put(key, common == null ? Pair.onePair(0L, "Entity") : Pair.onePair(common.getId(), common.getNumber()));
        }
        return result;
    }

    /** 组织的上级链，由近及远（不含自身），末项为树根 */
    private static List<IDNumberTreeNode> chain(String modelNum, String number) {
        List<IDNumberTreeNode> list = new ArrayList<>(8);
        IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNum, number);
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return list;
        }
        IDNumberTreeNode p = node.getParent();
        // Climbs until getParent gives null or NotFoundTreeNode, so the last element is the
        // topmost node reached.
        while (p != null && p != IDNumberTreeNode.NotFoundTreeNode) {
            list.add(p);
            p = p.getParent();
        }
        return list;
    }
}
