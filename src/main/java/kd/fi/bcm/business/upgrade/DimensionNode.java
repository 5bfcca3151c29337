/*
 * Holds one dimension member's id, number, parent id, base member id and dseq.
 * createDimTreeWithShareRef turns query rows into a DimensionTree keyed by member number: it
 * builds one tree node per row, links each to its parent by id, picks a root, hangs unplaced nodes
 * under it and sorts the result.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维度成员树的节点数据（成员 id、编码、上级、共享来源、顺序）
 */
public class DimensionNode {

    private final long id;
    private final String number;
    private final long parentId;
    private final long copyfromId;
    private final Integer dseq;

    public DimensionNode(long id, String number, long parentId, long copyfromId, Integer dseq) {
        this.id = id;
        this.number = number;
        this.parentId = parentId;
        this.copyfromId = copyfromId;
        this.dseq = dseq;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public long getParentId() {
        return parentId;
    }

    /** The base member of a shared member, 0 for a base member. */
    public long getCopyfromId() {
        return copyfromId;
    }

    public Integer getDseq() {
        return dseq;
    }

    /**
     * Builds the member tree of the rows (fields id, number, parent, copyfrom, dseq), shared members
     * included where their parent puts them. The member without a parent is the root; a member
     * whose parent is not among the rows hangs under the root. Children are ordered by dseq.
     * Returns null for no rows.
     */
    public static DimensionTree<String, DimensionNode> createDimTreeWithShareRef(DynamicObject[] members) {
        if (members == null || members.length == 0) {
            return null;
        }
        // Keyed by member id in row order; a later row with the same id replaces the earlier node.
        Map<Long, DimensionTree<String, DimensionNode>> trees = new LinkedHashMap<>(members.length);
        for (DynamicObject member : members) {
            Object dseq = member.get("dseq");
            DimensionNode node = new DimensionNode(member.getLong("id"), member.getString("number"),
                    refId(member.get("parent")), refId(member.get("copyfrom")),
                    dseq == null ? null : ((Number) dseq).intValue());
            trees.put(node.getId(), new DimensionTree<>(node.getNumber(), node));
        }
        DimensionTree<String, DimensionNode> root = null;
        List<DimensionTree<String, DimensionNode>> orphans = new ArrayList<>(4);
        for (DimensionTree<String, DimensionNode> tree : trees.values()) {
            long parentId = tree.getData().getParentId();
            // Parent id 0 means the member has no parent.
            DimensionTree<String, DimensionNode> parent = parentId == 0L ? null : trees.get(parentId);
            if (parent != null) {
                tree.setParent(parent);
                parent.getChildren().add(tree);
            } else if (parentId == 0L && root == null) {
                root = tree;
            } else {
                orphans.add(tree);
            }
        }
        if (root == null) {
            // With no parentless row, the first orphan becomes the root; if every row's parent is
            // among the rows there are no orphans and remove(0) throws IndexOutOfBoundsException.
            root = orphans.remove(0);
        }
        for (DimensionTree<String, DimensionNode> orphan : orphans) {
            orphan.setParent(root);
            root.getChildren().add(orphan);
        }
        // Sorting runs after all links are made, so the orphans hung under the root are ordered
        // with the rest.
        DimensionTree.sort(root);
        return root;
    }

    private static long refId(Object ref) {
        // A reference arrives either as a loaded object carrying an id or as a raw number;
        // anything else, null included, gives 0, meaning no parent or no base member.
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).getLong("id");
        }
        return ref instanceof Number ? ((Number) ref).longValue() : 0L;
    }

    @Override
    public String toString() {
        return number;
    }
}
