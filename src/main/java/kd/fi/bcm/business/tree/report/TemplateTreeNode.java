/*
 * A report template management tree node that is either a template or a grouping node, and carries
 * a number, usage, display name and validity flag. Three recursive helpers walk the subtree.
 * getAllChilds gathers template ids, and dealAllChilds flags templates whose id is absent from a
 * given set. removeIf prunes matching children and any group left as a leaf. Each child is cast to
 * TemplateTreeNode, so every node in the tree must be of this type.
 */
package kd.fi.bcm.business.tree.report;

import java.util.Set;
import java.util.function.Predicate;

import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;

/**
 * 报表-模板管理树节点
 *
 */
public class TemplateTreeNode extends AbstractTreeNode<Object> {


    private static final long serialVersionUID = -8457519203715858566L;

    private boolean istemplate = false;

    private boolean isvalid = true;

    private String number;

    private String finalname;

    private String usage;

    public TemplateTreeNode(String id, String name){
        super(id,name);
    }

    public TemplateTreeNode(String id, String name, String number, boolean istemplate){
        super(id, name);
        this.number = number;
        this.istemplate = istemplate;
        // Only this constructor sets finalname; the two-argument one leaves it null.
        this.finalname=name;
    }

    public boolean isIstemplate() {
        return istemplate;
    }

    public void setIstemplate(boolean istemplate) {
        this.istemplate = istemplate;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public boolean isIsvalid() {
        return isvalid;
    }

    public void setIsvalid(boolean isvalid) {
        this.isvalid = isvalid;
    }

    public String getFinalname() {
        return finalname;
    }

    public void setFinalname(String finalname) {
        this.finalname = finalname;
    }



    /**
     * A template node adds its own id and does not descend further. A grouping node descends only
     * when it has children and is still valid, so templates under an invalidated group are
     * skipped. Ids must parse as long, or Long.valueOf throws.
     */
    public void getAllChilds(Set<Long> tempIds) {
        if (istemplate) {
            tempIds.add(Long.valueOf(this.getId()));
        } else {
            if(!this.isLeaf() && this.isIsvalid()) {
                for (ITreeNode<Object> childNode : this.getChildren()) {
                    ((TemplateTreeNode)childNode).getAllChilds(tempIds);
                }
            }
        }
    }

    /**
     * Run this before getAllChilds to exclude templates. Example: with validTemps {5}, template
     * nodes 5 and 7 under a valid group leave 5 valid and mark 7 invalid. Only template nodes are
     * ever flagged.
     */
    public void dealAllChilds(Set<Long> validTemps) {
        if (istemplate) {
            if (!validTemps.contains(Long.valueOf(this.getId()))) {
                this.setIsvalid(false);
            }
        } else {
            if(!this.isLeaf() && this.isIsvalid()) {
                for (ITreeNode<Object> childNode : this.getChildren()) {
                    ((TemplateTreeNode)childNode).dealAllChilds(validTemps);
                }
            }
        }
    }

    /**
     * A null filter leaves the tree unchanged.
     */
    public void removeIf(Predicate<TemplateTreeNode> filter){
        if (filter == null) {
            return;
        }
        this.getChildren().removeIf(child -> {
            if (filter.test((TemplateTreeNode)child)) {
                return true;
            } else {
                if (!child.isLeaf()) {
                    ((TemplateTreeNode)child).removeIf(filter);
                    // A non-matching child that has children is pruned first and then dropped if
                    // it is now a leaf, so groups emptied by the filter disappear too.
                    return child.isLeaf();
                }
                // A child that was already a leaf and does not match is kept.
                return false;
            }
        });
    }
}
