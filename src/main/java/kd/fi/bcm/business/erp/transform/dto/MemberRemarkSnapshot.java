/*
 * Adds parent, order and consolidation scheme to the common summary. parentId and dseq are boxed
 * and may be null, while cslSchemeId is primitive and reads 0 when unset.
 */
package kd.fi.bcm.business.erp.transform.dto;

/**
 * 下发快照摘要：维度成员（上级 id、排序号、合并方案 id）
 */
public class MemberRemarkSnapshot extends RemarkSnapshot {

    private static final long serialVersionUID = 1L;

    private Long parentId;
    private Integer dseq;
    private long cslSchemeId;

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }

    public long getCslSchemeId() {
        return cslSchemeId;
    }

    public void setCslSchemeId(long cslSchemeId) {
        this.cslSchemeId = cslSchemeId;
    }
}
