/*
 * Plain request holder: a model number, target scenario, year and period numbers, a source
 * scenario number, year and period offsets, an entity with a scope value, and four on/off options.
 * It has no logic, and each field is read and written only through its getter and setter.
 */
package kd.fi.bcm.business.invest.api.dto;

/**
 *
 * @Description 复制持股比例关系-入参
 */
public class InvCopyRatioRelaNumDTO {
    /**
     * Every field is a wrapper type left null until set, so null is the only way to tell an
     * omitted value from a supplied one.
     */
    private String  modelNum;
    private String  tarScenarioNum;
    private String  tarYearNum;
    private String  tarPeriodNum;
    private String  srcScenarioNum;
    /**
     * Unboxing either offset to int while it is still null throws NullPointerException, so read it
     * after a null check.
     */
    private Integer yearOffset;
    private Integer periodOffset;
    private String  entity;
    private Integer entityScope;
    /**
     * The four flags are Boolean objects; using one directly as an if condition while it is null
     * also throws NullPointerException.
     */
    private Boolean mergeNodeInfo;
    private Boolean mergeStruct ;
    private Boolean dynamicStock;
    private Boolean staticStock;

    public String getModelNum() {
        return modelNum;
    }

    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getTarScenarioNum() {
        return tarScenarioNum;
    }

    public void setTarScenarioNum(String tarScenarioNum) {
        this.tarScenarioNum = tarScenarioNum;
    }

    public String getTarYearNum() {
        return tarYearNum;
    }

    public void setTarYearNum(String tarYearNum) {
        this.tarYearNum = tarYearNum;
    }

    public String getTarPeriodNum() {
        return tarPeriodNum;
    }

    public void setTarPeriodNum(String tarPeriodNum) {
        this.tarPeriodNum = tarPeriodNum;
    }

    public String getSrcScenarioNum() {
        return srcScenarioNum;
    }

    public void setSrcScenarioNum(String srcScenarioNum) {
        this.srcScenarioNum = srcScenarioNum;
    }

    public Integer getYearOffset() {
        return yearOffset;
    }

    public void setYearOffset(Integer yearOffset) {
        this.yearOffset = yearOffset;
    }

    public Integer getPeriodOffset() {
        return periodOffset;
    }

    public void setPeriodOffset(Integer periodOffset) {
        this.periodOffset = periodOffset;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public Integer getEntityScope() {
        return entityScope;
    }

    public void setEntityScope(Integer entityScope) {
        this.entityScope = entityScope;
    }

    public Boolean getMergeNodeInfo() {
        return mergeNodeInfo;
    }

    public void setMergeNodeInfo(Boolean mergeNodeInfo) {
        this.mergeNodeInfo = mergeNodeInfo;
    }

    public Boolean getMergeStruct() {
        return mergeStruct;
    }

    public void setMergeStruct(Boolean mergeStruct) {
        this.mergeStruct = mergeStruct;
    }

    public Boolean getDynamicStock() {
        return dynamicStock;
    }

    public void setDynamicStock(Boolean dynamicStock) {
        this.dynamicStock = dynamicStock;
    }

    public Boolean getStaticStock() {
        return staticStock;
    }

    public void setStaticStock(Boolean staticStock) {
        this.staticStock = staticStock;
    }
}
