/*
 * Holds the input for a recalculation request: model, scenario, year, period and entity numbers,
 * two Integer options and two Boolean flags. Each sits behind a plain getter and setter with no
 * validation.
 */
package kd.fi.bcm.business.invest.api.dto;

/**
 *
 * @Description 重算持股系数-入参
 */
public class InvRecalculateRatioRelaNumDTO {
    private String  modelNum;
    private String  scenarioNum;
    private String  yearNum;
    private String  periodNum;
    private String  entityNum;
    /**
     * calcType and calcRange are Integer objects that stay null until set; unboxing them to int
     * before a null check throws NullPointerException.
     */
    private Integer calcType;
    /**
     * The flags are Boolean objects, so a null flag must be handled before it is used as a
     * condition.
     */
    private Boolean staticStock;
    private Boolean dynamicStock;
    private Integer calcRange;

    public String getModelNum() {
        return modelNum;
    }

    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getScenarioNum() {
        return scenarioNum;
    }

    public void setScenarioNum(String scenarioNum) {
        this.scenarioNum = scenarioNum;
    }

    public String getYearNum() {
        return yearNum;
    }

    public void setYearNum(String yearNum) {
        this.yearNum = yearNum;
    }

    public String getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(String periodNum) {
        this.periodNum = periodNum;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public Integer getCalcType() {
        return calcType;
    }

    public void setCalcType(Integer calcType) {
        this.calcType = calcType;
    }

    public Boolean getStaticStock() {
        return staticStock;
    }

    public void setStaticStock(Boolean staticStock) {
        this.staticStock = staticStock;
    }

    public Boolean getDynamicStock() {
        return dynamicStock;
    }

    public void setDynamicStock(Boolean dynamicStock) {
        this.dynamicStock = dynamicStock;
    }

    public Integer getCalcRange() {
        return calcRange;
    }

    public void setCalcRange(Integer calcRange) {
        this.calcRange = calcRange;
    }
}
