/*
 * Holds a received tree node. Besides the base id, number and name, it records the source parent
 * id, the target parent number and id, a sequence, the receive-side id, number and name, and a
 * consolidation scheme id. Everything is set through setters after one of the two constructors,
 * and toString prints all of these fields on one line.
 */
package kd.fi.bcm.business.erp.transform.model;

public class TreeReceiveModel extends ReceiveModel {

    private static final long serialVersionUID = 7958832613424043711L;

    private Long parentId;
    private String tarParent;
    private Long tarParentId;
    /**
     * Boxed Integer, unlike the int dseq in DimReceiveModel, so an unset sequence reads null.
     */
    private Integer dseq;

    private Long receiveId;
    private String receiveNumber;
    private String receiveName;
    /**
     * Primitive long, so it defaults to 0 and toString shows 0 when unset, while the boxed fields
     * show null.
     */
    private long cslSchemeId;

    public TreeReceiveModel() {
    }

    public TreeReceiveModel(Long id, String number, String name) {
        super(id, number, name);
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getTarParent() {
        return tarParent;
    }

    public void setTarParent(String tarParent) {
        this.tarParent = tarParent;
    }

    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }

    public Long getReceiveId() {
        return receiveId;
    }

    public void setReceiveId(Long receiveId) {
        this.receiveId = receiveId;
    }

    public String getReceiveNumber() {
        return receiveNumber;
    }

    public void setReceiveNumber(String receiveNumber) {
        this.receiveNumber = receiveNumber;
    }

    public String getReceiveName() {
        return receiveName;
    }

    public void setReceiveName(String receiveName) {
        this.receiveName = receiveName;
    }

    public long getCslSchemeId() {
        return cslSchemeId;
    }

    public void setCslSchemeId(long cslSchemeId) {
        this.cslSchemeId = cslSchemeId;
    }

    public Long getTarParentId() {
        return tarParentId;
    }

    public void setTarParentId(Long tarParentId) {
        this.tarParentId = tarParentId;
    }

    @Override
    public String toString() {
        // String fields are quoted except the base number and name, which are read through the
        // getters.
        return "TreeReceiveModel{" +
                "parentId=" + parentId +
                ", tarParent='" + tarParent + '\'' +
                ", tarParentId=" + tarParentId +
                ", dseq=" + dseq +
                ", receiveId=" + receiveId +
                ", receiveNumber='" + receiveNumber + '\'' +
                ", receiveName='" + receiveName + '\'' +
                ", cslSchemeId=" + cslSchemeId +
                ", id=" + getId() +
                ", number=" + getNumber() +
                ", name=" + getName() +
                '}';
    }
}
