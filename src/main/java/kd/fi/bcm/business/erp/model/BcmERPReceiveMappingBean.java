/*
 * Mutable record of one received ERP mapping. Within a model, strategy and entity it links a
 * source id and number to a target id and number, and it also holds the target's parent id, an
 * operation type and the last modifier and modification time. Every field is a boxed type or
 * object reference, so any value left unset reads as null, and the setters store whatever they are
 * given without checks.
 */
package kd.fi.bcm.business.erp.model;

import java.util.Date;

public class BcmERPReceiveMappingBean {

    private Long id;
    private Long modelId;
    private String strategyNumber;
    private String entityNumber;
    private Long srcId;
    private String srcNumber;
    private Long tarId;
    private String tarNumber;
    private Long tarParentId;
    /**
     * The operation type is a free string, and nothing here restricts its values.
     */
    private String opType;
    private Long modifyUser;
    /**
     * Date is mutable and the setter and getter share the same instance, so a change made through
     * either reference shows in the bean.
     */
    private Date modifyTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getStrategyNumber() {
        return strategyNumber;
    }

    public void setStrategyNumber(String strategyNumber) {
        this.strategyNumber = strategyNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getSrcId() {
        return srcId;
    }

    public void setSrcId(Long srcId) {
        this.srcId = srcId;
    }

    public String getSrcNumber() {
        return srcNumber;
    }

    public void setSrcNumber(String srcNumber) {
        this.srcNumber = srcNumber;
    }

    public Long getTarId() {
        return tarId;
    }

    public void setTarId(Long tarId) {
        this.tarId = tarId;
    }

    public String getTarNumber() {
        return tarNumber;
    }

    public void setTarNumber(String tarNumber) {
        this.tarNumber = tarNumber;
    }

    public Long getTarParentId() {
        return tarParentId;
    }

    public void setTarParentId(Long tarParentId) {
        this.tarParentId = tarParentId;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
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

}
