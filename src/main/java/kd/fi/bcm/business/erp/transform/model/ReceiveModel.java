/*
 * Serializable bean for one entry of the receive mapping. The no-argument constructor lets a
 * deserializer build an empty instance and fill it through the setters. The three-argument
 * constructor sets id, number and name and leaves every other field null.
 */
package kd.fi.bcm.business.erp.transform.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 下发接收映射的一项：来源对象（id、编码、名称、实体编码）、操作类型、状态与修改信息。
 * 以 JSON 缓存并还原，属性都带 getter/setter。
 */
public class ReceiveModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All fields are boxed types or objects, so every unset field, including id and modifyUser,
     * reads null rather than 0.
     */
    private Long id;
    private String number;
    private String name;
    private String entityNum;
    private String opType;
    private String status;
    private Long modifyUser;
    private Date modifyTime;
    private Date sourceModifyTime;
    private String tip;

    public ReceiveModel() {
    }

    public ReceiveModel(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getModifyUser() {
        return modifyUser;
    }

    public void setModifyUser(Long modifyUser) {
        this.modifyUser = modifyUser;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Date getSourceModifyTime() {
        return sourceModifyTime;
    }

    public void setSourceModifyTime(Date sourceModifyTime) {
        this.sourceModifyTime = sourceModifyTime;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
