/*
 * Serializable bean for one snapshot: identity fields plus two strings, data and remark. The bean
 * does not check the format of either string.
 */
package kd.fi.bcm.business.erp.transform.model;

import java.io.Serializable;

/**
 * 下发快照：业务对象id、编码、实体编码、序列化数据与摘要（remark）
 */
public class BcmSnapshotData implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String entityNumber;
    /**
     * Stored as text. Any parsing is left to callers.
     */
    private String data;
    private String remark;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
