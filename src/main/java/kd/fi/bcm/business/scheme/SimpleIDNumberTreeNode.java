/*
 * Holds an immutable copy of a member: its id, number, dimension number, name, model id, parent
 * node and leaf flag, all fixed by the constructor and read through getters. Serializing a node
 * also serializes its parent node, and through that node's own parent field the whole chain above
 * it.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;

/**
 * 成员树节点的简单副本：只带 id、编码、维度、名称、体系、上级（一层）与是否明细，可序列化保存
 */
public class SimpleIDNumberTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String dimNum;
    private final String name;
    private final Long modelId;
    private final SimpleIDNumberTreeNode parent;
    private final boolean leaf;

    public SimpleIDNumberTreeNode(Long id, String number, String dimNum, String name, Long modelId,
            SimpleIDNumberTreeNode parent, boolean leaf) {
        this.id = id;
        this.number = number;
        this.dimNum = dimNum;
        this.name = name;
        this.modelId = modelId;
        this.parent = parent;
        this.leaf = leaf;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getDimNum() {
        return dimNum;
    }

    public String getName() {
        return name;
    }

    public Long getModelId() {
        return modelId;
    }

    public SimpleIDNumberTreeNode getParent() {
        return parent;
    }

    public boolean isLeaf() {
        return leaf;
    }
}
