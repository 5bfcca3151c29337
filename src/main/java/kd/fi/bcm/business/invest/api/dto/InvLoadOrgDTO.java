/*
 * Holds input fields naming a model, scenario, year, period, cslscheme number, entity and a list
 * of case numbers, each behind a plain getter and setter with no checks.
 */
package kd.fi.bcm.business.invest.api.dto;

import java.util.List;

/**
 *
 * @Description 生效范围入参
 */
public class InvLoadOrgDTO {
    private String modelNum;
    private String scenarioNum;
    private String yearNum;
    private String periodNum;
    private String cslschemeNum;
    private String entityNum;
    /**
     * The setter stores the caller's list reference and the getter returns that same list, so
     * later changes by either side are shared; it stays null until set.
     */
    private List<String> invCaseNums;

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

    public String getCslschemeNum() {
        return cslschemeNum;
    }

    public void setCslschemeNum(String cslschemeNum) {
        this.cslschemeNum = cslschemeNum;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public List<String> getInvCaseNums() {
        return invCaseNums;
    }

    public void setInvCaseNums(List<String> invCaseNums) {
        this.invCaseNums = invCaseNums;
    }
}
