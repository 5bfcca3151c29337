/*
 * Received list item: the base id, number and name, plus a target number and a receive id, both
 * left null until their setters run.
 */
package kd.fi.bcm.business.erp.transform.model;

public class ListReceiveModel extends ReceiveModel {
    private String tarNumber;
    private Long receiveId;

    public ListReceiveModel() {
    }

    public ListReceiveModel(Long id, String number, String name) {
        super(id, number, name);
    }

    public String getTarNumber() {
        return tarNumber;
    }

    public void setTarNumber(String tarNumber) {
        this.tarNumber = tarNumber;
    }

    public Long getReceiveId() {
        return receiveId;
    }

    public void setReceiveId(Long receiveId) {
        this.receiveId = receiveId;
    }
}
