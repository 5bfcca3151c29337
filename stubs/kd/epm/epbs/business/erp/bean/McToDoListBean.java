/*
 * Stand-in for a to-do row of a received batch of the platform's EPM base module (kd.epm.epbs):
 * one snapshot of a business object, with its remark (JSON summary) and data.
 */
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

public class McToDoListBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long bizId;
    private String entityNumber;
    private String remark;
    private String data;

    public Long getBizId() {
        return bizId;
    }

    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
