/*
 * Stand-in for the platform's tree control: keeps the root nodes added to it and its state.
 * Nothing is drawn.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {

    private final List<TreeNode> roots = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void deleteAllNodes() {
        roots.clear();
        treeState.checkedNodeIds.clear();
        treeState.expandedNodeIds.clear();
        treeState.focusNodeId = null;
    }

    public void addNode(TreeNode node) {
        roots.add(node);
    }

    /** Puts the node in place of the node with the same id. */
    public void updateNode(TreeNode node) {
        for (int i = 0; i < roots.size(); i++) {
            TreeNode root = roots.get(i);
            if (node.getId() != null && node.getId().equals(root.getId())) {
                roots.set(i, node);
                return;
            }
            TreeNode old = root.getTreeNode(node.getId());
            if (old != null) {
                TreeNode parent = root.getTreeNode(old.getParentid());
                if (parent != null && parent.getChildren() != null) {
                    List<TreeNode> siblings = parent.getChildren();
                    siblings.set(siblings.indexOf(old), node);
                }
                return;
            }
        }
    }

    public void expand(String nodeId) {
        treeState.expandedNodeIds.add(nodeId);
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
    }

    public void checkNode(TreeNode node) {
        if (!treeState.checkedNodeIds.contains(node.getId())) {
            treeState.checkedNodeIds.add(node.getId());
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }
}
