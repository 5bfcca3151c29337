/*
 * Tree node contract: identity, name, parent and child links, open state and carried data.
 * SetIsOpened keeps its capitalised name, which implementations have to match.
 */
package kd.fi.bcm.business.tree;

import java.util.List;

/**
 * 树节点：id、名称、上下级、是否展开，以及节点携带的数据
 *
 * @param <T> 节点数据类型
 */
public interface ITreeNode<T> {

    String getId();

    String getName();

    ITreeNode<T> getParent();

    List<ITreeNode<T>> getChildren();

    void addChild(ITreeNode<T> child);

    /**
     * 没有下级节点
     */
    boolean isLeaf();

    boolean isOpened();

    void SetIsOpened(boolean isOpened);

    T getData();
}
