/*
 * Stand-in for the platform SDK's dimension member node model: a member's id, name and number
 * with its leaf flag, storage type, display flags and extra properties.
 */
package kd.sdk.epm.cm.adjust.model.node;

import java.util.HashMap;
import java.util.Map;

public class SimpleDimMemberNode {

    private Long memId;
    private String name;
    private String number;
    private boolean leaf;
    private String storageTypeIndex;
    protected boolean isShowName = true;
    protected boolean isShowNumber = true;
    private final Map<String, Object> properties = new HashMap<>(8);

    public SimpleDimMemberNode() {
    }

    public SimpleDimMemberNode(Long memId, String name, String number) {
        this.memId = memId;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return memId;
    }

    public Long getMemId() {
        return memId;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public void setStorageTypeIndex(String storageTypeIndex) {
        this.storageTypeIndex = storageTypeIndex;
    }

    public void setShowStyleType(boolean isShowName, boolean isShowNumber) {
        this.isShowName = isShowName;
        this.isShowNumber = isShowNumber;
    }

    public void addProperty(String key, Object value) {
        properties.put(key, value);
    }
}
