/*
 * Serializable bean for one dimension member and its place in the tree: long number, sequence,
 * level, leaf and share flags, plus links to neighbouring nodes. The parent and children links are
 * set independently, so nothing keeps a parent's children and a child's parent in step.
 */
package kd.fi.bcm.business.disclosure.model;

import java.io.Serializable;
import java.util.List;

/**
 * 披露用的维度成员：成员本身，及一层上级与一层下级
 */
public class BCMMemberTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String longNumber;
    private int dSeq;
    private int level;
    private boolean leaf;
    private boolean share;
    private BCMMemberTreeNode parent;
    /**
     * Null until setChildren is called, so callers must check before iterating. A leaf may have
     * null here rather than an empty list.
     */
    private List<BCMMemberTreeNode> children;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getdSeq() {
        return dSeq;
    }

    public void setdSeq(int dSeq) {
        this.dSeq = dSeq;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public BCMMemberTreeNode getParent() {
        return parent;
    }

    public void setParent(BCMMemberTreeNode parent) {
        this.parent = parent;
    }

    public List<BCMMemberTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<BCMMemberTreeNode> children) {
        this.children = children;
    }
}
