/*
 * Stand-in for the platform's tree node: a node of a tree control, keeping its children.
 */
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private boolean expend;
    private List<TreeNode> children;

    public TreeNode() {
    }

    /** A node under parentId; one that has children gets an empty child list to fill. */
    public TreeNode(String parentid, String id, String text, boolean hasChildren) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        if (hasChildren) {
            this.children = new ArrayList<>();
        }
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isExpend() {
        return expend;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** This node or the descendant with the id, found depth first; null when there is none. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Hands this node and its descendants down to maxLevel levels (this node is level 1) to the action. */
    public void iterate(int maxLevel, Consumer<TreeNode> action) {
        iterate(1, maxLevel, action);
    }

    private void iterate(int level, int maxLevel, Consumer<TreeNode> action) {
        if (level > maxLevel) {
            return;
        }
        action.accept(this);
        if (children != null) {
            for (TreeNode child : children) {
                child.iterate(level + 1, maxLevel, action);
            }
        }
    }
}
