/*
 * Base tree node holding id, name, parent, an ordered child list, an opened flag, typed data,
 * untyped detail data and a root id. addChild is the way to link nodes: it appends the child and,
 * when the child is also an AbstractTreeNode, points its parent back here. Adding to the list from
 * getChildren directly skips that back link. Leaf status comes only from the current child list.
 */
package kd.fi.bcm.business.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 树节点的通用实现：加入下级时把自己设为其上级
 *
 * @param <T> 节点数据类型
 */
public abstract class AbstractTreeNode<T> implements ITreeNode<T>, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private ITreeNode<T> parent;
    /**
     * Final and handed out live by getChildren, so callers edit this very list.
     */
    private final List<ITreeNode<T>> children = new ArrayList<>(10);
    private boolean isOpened;
    private T data;
    private Object detailData;
    private String rootid;

    protected AbstractTreeNode(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public ITreeNode<T> getParent() {
        return parent;
    }

    public void setParent(ITreeNode<T> parent) {
        this.parent = parent;
    }

    @Override
    public List<ITreeNode<T>> getChildren() {
        return children;
    }

    @Override
    public void addChild(ITreeNode<T> child) {
        // A child of any other ITreeNode implementation is only appended; the interface has no
        // parent setter to call.
        if (child instanceof AbstractTreeNode) {
            ((AbstractTreeNode<T>) child).setParent(this);
        }
        children.add(child);
    }

    public int getChildSize() {
        return children.size();
    }

    @Override
    public boolean isLeaf() {
        // A node whose children have not been added yet also counts as a leaf.
        return children.isEmpty();
    }

    @Override
    public boolean isOpened() {
        return isOpened;
    }

    @Override
    public void SetIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    @Override
    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Object getDetailData() {
        return detailData;
    }

    public void setDetailData(Object detailData) {
        this.detailData = detailData;
    }

    public String getRootid() {
        return rootid;
    }

    public void setRootid(String rootid) {
        this.rootid = rootid;
    }
}
