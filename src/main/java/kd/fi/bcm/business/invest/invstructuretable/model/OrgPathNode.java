/*
 * Holds the upward paths of one organisation: one path per node, covering its main node and its
 * share nodes, each listed from the node up to the root. InvStructureContext fills it through
 * mergeAllOrgNode. allIdPath then gives every node above the organisation, and getCommonPathNode
 * finds where two organisations meet.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * 组织的上级路径集合：一个组织（含共享节点）的每个节点各有一条自身到根的路径
 */
public class OrgPathNode {

    /** 每条路径自下而上：节点本身、父级……根 */
    private final List<List<IDNumberTreeNode>> paths = new ArrayList<>();

    /**
     * 把节点及其所有上级加入集合并返回该集合
     */
    public static Set<IDNumberTreeNode> initParentOrgsStatic(IDNumberTreeNode node, Set<IDNumberTreeNode> parents) {
        IDNumberTreeNode cur = node;
        // Stops after the root, whose getParent is null, or at the not-found sentinel; the set
        // drops nodes already added by an earlier call.
        while (cur != null && cur != IDNumberTreeNode.NotFoundTreeNode) {
            parents.add(cur);
            cur = cur.getParent();
        }
        return parents;
    }

    /**
     * 合并各节点的路径
     */
    public OrgPathNode mergeAllOrgNode(Collection<IDNumberTreeNode> nodes) {
        for (IDNumberTreeNode node : nodes) {
            List<IDNumberTreeNode> path = new ArrayList<>();
            IDNumberTreeNode cur = node;
            while (cur != null && cur != IDNumberTreeNode.NotFoundTreeNode) {
                path.add(cur);
                cur = cur.getParent();
            }
            // A null or sentinel start node gives an empty path, which is not kept.
            if (!path.isEmpty()) {
                paths.add(path);
            }
        }
        return this;
    }

    /**
     * 全部路径上的节点id
     */
    public Set<Long> allIdPath() {
        Set<Long> ids = new HashSet<>();
        paths.forEach(path -> path.forEach(n -> ids.add(n.getId())));
        return ids;
    }

    /**
     * 与另一组织的最小共同父级编码：两两路径各取最近的共同上级
     */
    public Set<String> getCommonPathNode(OrgPathNode other) {
        Set<String> result = new LinkedHashSet<>();
        for (List<IDNumberTreeNode> mine : paths) {
            for (List<IDNumberTreeNode> theirs : other.paths) {
                Set<Long> theirIds = new HashSet<>();
                theirs.forEach(n -> theirIds.add(n.getId()));
                // Paths run bottom-up, so the first shared node is the nearest common parent: for
                // paths A-B-R and C-B-R it is B, and R is not added for that pair.
                for (IDNumberTreeNode n : mine) {
                    if (theirIds.contains(n.getId())) {
                        result.add(n.getNumber());
                        break;
                    }
                }
            }
        }
        return result;
    }
}
