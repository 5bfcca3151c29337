/*
 * Dimension member tree node that keeps the member's number, storage type and dseq order number
 * from its constructor, plus a small map of extra properties set one key at a time. Parent,
 * children and leaf status come from the base node.
 */
package kd.fi.bcm.business.tree.dimension;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.tree.AbstractTreeNode;

/**
 * 维度成员树节点（编码、存储类型、排序号；是否叶子由下级节点决定）
 */
public class DimensionTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final String storagetype;
    private final int dseq;
    /**
     * Written only through setProperty; setting a key again replaces its value.
     */
    private final Map<String, Object> properties = new HashMap<>(4);

    public DimensionTreeNode(String id, String name, String number, String storagetype, String copyfrom, String memberId,
                             int share, int level, int dseq, boolean isleaf, boolean isChecked, boolean isDisabled, String longnumber) {
        super(id, name);
        this.number = number;
        this.storagetype = storagetype;
        this.dseq = dseq;
    }

    public String getNumber() {
        return number;
    }

    public String getStoragetype() {
        return storagetype;
    }

    public int getDseq() {
        return dseq;
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }
}
