/*
 * Builds a form tree from a flat list: setEntryNode sets the root's id, and addChildren then scans
 * the whole list for rows whose parent id equals the current node's id, attaches them and descends
 * into each one. spreadAllNode later walks the finished tree and marks every node open. Rows whose
 * parent is never reached from the root are left out.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * Trees of the forms built from flat lists of nodes (maps of id, number, name and parentid).
 */
public class BCMTreeUtils {

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String PARENTID = "parentid";

    private BCMTreeUtils() {
    }

    /**
     * Gives the root the id and hangs the listed nodes under it by their parent ids, each named
     * by its name, in list order.
     */
    public static void setEntryNode(TreeNode root, List<Map<String, String>> nodes, String rootId) {
        root.setId(rootId);
        addChildren(root, nodes);
    }

    private static void addChildren(TreeNode parent, List<Map<String, String>> nodes) {
        List<TreeNode> children = new ArrayList<>();
        for (Map<String, String> node : nodes) {
            // A row whose id equals its own parent id is skipped, so it cannot recurse into
            // itself; the list must hold no longer cycles, such as A under B and B under A, or the
            // recursion never ends.
            if (parent.getId() != null && parent.getId().equals(node.get(PARENTID)) && !parent.getId().equals(node.get(ID))) {
                // The node is labeled with the row's name; the row's number is not read.
                children.add(new TreeNode(parent.getId(), node.get(ID), node.get(NAME), false));
            }
        }
        // Children are collected before any recursion, so each level keeps list order; every node
        // scans the whole list again, so the work grows with the square of the number of rows.
        for (TreeNode child : children) {
            parent.addChild(child);
            addChildren(child, nodes);
        }
    }

    /** Opens every node of the tree. */
    public static void spreadAllNode(TreeNode root) {
        root.setIsOpened(true);
        // The null check covers nodes whose list of children was never created.
        if (root.getChildren() != null) {
            root.getChildren().forEach(BCMTreeUtils::spreadAllNode);
        }
    }
}
