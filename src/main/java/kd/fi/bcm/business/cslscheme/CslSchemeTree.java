/*
 * Builds a tree of view categories and views in memory with addChild, then converts it to platform
 * TreeNode objects by depth-first recursion.
 */
package kd.fi.bcm.business.cslscheme;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * 组织视图树：视图分类与组织视图的节点（id、名称）及其下级
 */
public class CslSchemeTree {

    private final String id;
    private final String name;
    /**
     * This live list is what getChildren returns, so changes made through it show up in later
     * conversions.
     */
    private final List<CslSchemeTree> children = new ArrayList<>(8);

    public CslSchemeTree(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<CslSchemeTree> getChildren() {
        return children;
    }

    public void addChild(CslSchemeTree child) {
        children.add(child);
    }

    /**
     * The tree as page tree nodes, children in the order they were added.
     */
    public TreeNode trans2TreeNode() {
        return toTreeNode(null);
    }

    private TreeNode toTreeNode(String parentId) {
        // The root gets a null parent id and each child receives its parent's id. The fourth
        // argument is whether the children list is non-empty.
        TreeNode node = new TreeNode(parentId, id, name, !children.isEmpty());
        if (!children.isEmpty()) {
            List<TreeNode> childNodes = new ArrayList<>(children.size());
            children.forEach(c -> childNodes.add(c.toTreeNode(id)));
            node.setChildren(childNodes);
        }
        return node;
    }
}
