/*
 * Tree node whose payload is one member row. The second constructor also links the node into an
 * existing tree.
 */
package kd.fi.bcm.business.dimension.struct;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;

/**
 * 成员结构树节点，数据为成员行
 */
public class BareTreeNode extends AbstractTreeNode<DynamicObject> {

    private static final long serialVersionUID = 1L;

    public BareTreeNode(String id, String name, DynamicObject data) {
        super(id, name);
        setData(data);
    }

    /**
     * 新建节点并挂到上级下
     */
    public BareTreeNode(String id, String name, DynamicObject data, ITreeNode<DynamicObject> parent) {
        this(id, name, data);
        // parent must not be null. The child is added to the parent before its back link is set.
        parent.addChild(this);
        setParent(parent);
    }
}
