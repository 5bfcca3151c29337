/*
 * Adds the owning property's id to the common summary. As a boxed Long, it may be null.
 */
package kd.fi.bcm.business.erp.transform.dto;

/**
 * 下发快照摘要：自定义属性值（带所属属性 id）
 */
public class PropertyRemarkSnapshot extends RemarkSnapshot {

    private static final long serialVersionUID = 1L;

    private Long parentId;

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }
}
