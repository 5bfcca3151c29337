/*
 * Wraps a key so that nodes compare and hash by key alone, letting a set or map of nodes notice a
 * key met twice, as when looking for a cycle. A null key equals only another null key.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Objects;

/**
 * 成环判断用的树节点键：键相同的节点视为同一节点
 */
public class DimensionCircleNode {

    private final Object key;

    public DimensionCircleNode(Object key) {
        this.key = key;
    }

    public Object getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DimensionCircleNode && Objects.equals(key, ((DimensionCircleNode) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return String.valueOf(key);
    }
}
