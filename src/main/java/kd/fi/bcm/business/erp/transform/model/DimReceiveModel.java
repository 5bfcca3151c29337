/*
 * Carries a received dimension member: the id, number and name from ReceiveModel, plus a sequence
 * value, a short number and the matching target id and number. These are plain mutable fields, set
 * through the five-argument constructor or the setters.
 */
package kd.fi.bcm.business.erp.transform.model;

public class DimReceiveModel extends ReceiveModel {
    private int dseq;
    private String shortNumber;
    /**
     * Primitive long, so it reads 0 rather than null until setTarId is called.
     */
    private long tarId;
    private String tarNumber;

    public DimReceiveModel() {
    }

    public DimReceiveModel(Long id, String number, String name) {
        super(id, number, name);
    }

    public DimReceiveModel(Long id, String number, String name, int dseq, String shortNumber) {
        super(id, number, name);
        this.dseq = dseq;
        this.shortNumber = shortNumber;
    }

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

    public long getTarId() {
        return tarId;
    }

    public void setTarId(long tarId) {
        this.tarId = tarId;
    }

    public String getTarNumber() {
        return tarNumber;
    }

    public void setTarNumber(String tarNumber) {
        this.tarNumber = tarNumber;
    }
}
