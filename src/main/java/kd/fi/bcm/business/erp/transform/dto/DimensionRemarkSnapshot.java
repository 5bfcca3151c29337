/*
 * Adds the dimension's order, short number and system flag to the common summary. The primitive
 * fields read 0 and false when unset.
 */
package kd.fi.bcm.business.erp.transform.dto;

/**
 * 下发快照摘要：维度（排序号、简码、是否系统维度）
 */
public class DimensionRemarkSnapshot extends RemarkSnapshot {

    private static final long serialVersionUID = 1L;

    private int dseq;
    private String shortNumber;
    private boolean isSysDimension;

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    /**
     * Named getIsSysDimension to match setIsSysDimension, so both accessors share the name
     * IsSysDimension.
     */
    public boolean getIsSysDimension() {
        return isSysDimension;
    }

    public void setIsSysDimension(boolean isSysDimension) {
        this.isSysDimension = isSysDimension;
    }
}
