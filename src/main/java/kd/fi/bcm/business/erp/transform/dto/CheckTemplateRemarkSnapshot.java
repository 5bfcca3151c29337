/*
 * Extends the common snapshot summary with an int sequence, which reads 0 when it was never set.
 */
package kd.fi.bcm.business.erp.transform.dto;

/**
 * 下发快照摘要：校验模板（带排序号）
 */
public class CheckTemplateRemarkSnapshot extends RemarkSnapshot {

    private static final long serialVersionUID = 1L;

    private int sequence;

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
