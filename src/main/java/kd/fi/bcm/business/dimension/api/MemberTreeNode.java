/*
 * Immutable member node for API results, except for the data map, which can be attached later.
 */
package kd.fi.bcm.business.dimension.api;

import java.io.Serializable;
import java.util.Map;

/**
 * 成员树节点（API）：成员 id、编码、名称、上级 id 及附加数据
 */
public class MemberTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String name;
    /**
     * The parent is given by id, so a tree is rebuilt by matching each parentId to a node's id.
     */
    private final long parentId;
    /**
     * Null until setData is called. Because the class is Serializable, the map and its values must
     * be serializable for a node to be serialized.
     */
    private Map<String, Object> data;

    public MemberTreeNode(long id, String number, String name, long parentId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.parentId = parentId;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public long getParentId() {
        return parentId;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
