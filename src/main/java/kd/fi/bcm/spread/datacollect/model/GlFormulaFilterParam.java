/*
 * Plain holder of five filter values (formula number, org number, item number, a single combined
 * year-period string and a list of assist numbers) that are set and read through accessors, with
 * no logic or checks; every field is null until set.
 */
package kd.fi.bcm.spread.datacollect.model;

import java.util.List;

public class GlFormulaFilterParam {
    private String formulaNum;
    private String orgNumber;
    private String itemNum;
    private String yearPeriod;
    private List<String> assistNumber;

    public String getFormulaNum() {
        return formulaNum;
    }

    public void setFormulaNum(String formulaNum) {
        this.formulaNum = formulaNum;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getItemNum() {
        return itemNum;
    }

    public void setItemNum(String itemNum) {
        this.itemNum = itemNum;
    }

    public String getYearPeriod() {
        return yearPeriod;
    }

    public void setYearPeriod(String yearPeriod) {
        this.yearPeriod = yearPeriod;
    }

    public List<String> getAssistNumber() {
        return assistNumber;
    }

    public void setAssistNumber(List<String> assistNumber) {
        this.assistNumber = assistNumber;
    }

}
