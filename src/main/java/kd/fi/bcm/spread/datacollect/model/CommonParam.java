/*
 * Holds the inputs for a single formula evaluation: the formula object and its number, a cube, and
 * single org, book type, year, period, account and cash-flow item numbers, plus comFy, comPeriod,
 * an adjust-period flag, scope periods and assist numbers. clone gives a shallow copy, so a caller
 * can start from one filled object and change single fields to make variants. getGroupKey builds a
 * string from formula number, book type, year and period, so objects that differ only in org,
 * account, cash-flow item or assist numbers produce the same key.
 */
package kd.fi.bcm.spread.datacollect.model;

import java.util.List;

import kd.fi.bcm.business.model.AbstractFormula;

public class CommonParam implements Cloneable {

    private AbstractFormula formula;
    private String cube;
    private String formualNumber;
    private String orgNumber;
    private String bookTypeNumber;
    private String yearNumber;
    private String periodNumber;
    private String accountNumber;
    private String cfitemNumber;
    /**
     * Primitive int, so it reads 0 when never set.
     */
    private int comFy;
    private String comPeriod;
    private boolean isAdjustPeriod;
    private List<String> scopePeriods;
    private List<String> assistNums;

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public int getComFy() {
        return comFy;
    }

    public void setComFy(int comFy) {
        this.comFy = comFy;
    }

    public String getComPeriod() {
        return comPeriod;
    }

    public void setComPeriod(String comPeriod) {
        this.comPeriod = comPeriod;
    }

    /**
     * Boxes the primitive field, so the result is never null and is false by default.
     */
    public Boolean isAdjustPeriod() {
        return isAdjustPeriod;
    }

    public void setAdjustPeriod(boolean adjustPeriod) {
        isAdjustPeriod = adjustPeriod;
    }

    public List<String> getScopePeriods() {
        return scopePeriods;
    }

    public void setScopePeriods(List<String> scopePeriods) {
        this.scopePeriods = scopePeriods;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getCfitemNumber() {
        return cfitemNumber;
    }

    public void setCfitemNumber(String cfitemNumber) {
        this.cfitemNumber = cfitemNumber;
    }

    public String getCube() {
        return cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }

    public String getFormualNumber() {
        return formualNumber;
    }

    public void setFormualNumber(String formualNumber) {
        this.formualNumber = formualNumber;
    }

    public List<String> getAssistNums() {
        return assistNums;
    }

    public void setAssistNums(List<String> assistNums) {
        this.assistNums = assistNums;
    }

    public AbstractFormula getFormula() {
        return formula;
    }

    public void setFormula(AbstractFormula formula) {
        this.formula = formula;
    }

    @Override
    public CommonParam clone() {
        try {
            return (CommonParam) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch should not be reached; the checked
            // exception is wrapped only because clone must not declare it here.
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins formualNumber, "_#-", bookTypeNumber, "_#-", then yearNumber and periodNumber with no
     * separator between them; null fields appear as "null". Example: formula "F1", book type "01",
     * year "FY1", period "M_M03" gives "F1_#-01_#-FY1M_M03".
     */
    public String getGroupKey() {
        StringBuilder sb = new StringBuilder();
        return sb.append(formualNumber)
                .append("_#-")
                .append(bookTypeNumber)
                .append("_#-")
                .append(yearNumber)
                .append(periodNumber)
                .toString();
    }

}
