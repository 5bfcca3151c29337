/*
 * Holds one bundle of lookup criteria in which organisations, accounts and cash-flow items are
 * sets of numbers, while book type, year, period and assist number are single strings, alongside
 * comFy, comPeriod, an adjust-period flag and a list of scope periods. Callers fill it through the
 * setters, or grow the organisation and cash-flow sets one number at a time with the two add
 * methods. No field is checked or defaulted beyond what Java gives, so object fields stay null
 * until set.
 */
package kd.fi.bcm.spread.datacollect.model;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AssistValueExistParam {
    /**
     * Stays null until setOrgNumbers or addOrg supplies it; addOrg fills it as a HashSet, so
     * adding the same number twice keeps one entry.
     */
    private Set<String> orgNumbers;
    private String bookTypeNumber;
    private String yearNumber;
    private String periodNumber;
    /**
     * Unlike the org and cash-flow sets, this one has no add helper and must be set whole; it is
     * null until then.
     */
    private Set<String> accountNumbers;
    private Set<String> cfitemNumbers;
    private String assistNumber;
    /**
     * Primitive int, so it reads 0 when never set, while the String fields read null.
     */
    private int comFy;
    private String comPeriod;
    private boolean isAdjustPeriod;
    private List<String> scopePeriods;

    @Override
    public String toString() {
        // Prints every field for logging; null sets and lists appear as "null", and comPeriod is
        // printed without the quotes used for the other strings.
        return "AssistValueExistParam{" +
                "orgNumbers=" + orgNumbers +
                ", bookTypeNumber='" + bookTypeNumber + '\'' +
                ", yearNumber='" + yearNumber + '\'' +
                ", periodNumber='" + periodNumber + '\'' +
                ", accountNumbers=" + accountNumbers +
                ", cfitemNumbers=" + cfitemNumbers +
                ", assistNumber='" + assistNumber + '\'' +
                ", comFy=" + comFy +
                ", comPeriod=" + comPeriod +
                ", isAdjustPeriod=" + isAdjustPeriod +
                ", scopePeriods=" + scopePeriods +
                '}';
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

    public String getAssistNumber() {
        return assistNumber;
    }

    public void setAssistNumber(String assistNumber) {
        this.assistNumber = assistNumber;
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
     * Returns the primitive field boxed as a Boolean, so the result is never null and is false
     * until setAdjustPeriod is called.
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

    public Set<String> getOrgNumbers() {
        return orgNumbers;
    }

    /**
     * Keeps the caller's set itself rather than a copy, so later addOrg calls add into that same
     * set; if it is unmodifiable, addOrg throws UnsupportedOperationException.
     */
    public void setOrgNumbers(Set<String> orgNumbers) {
        this.orgNumbers = orgNumbers;
    }

    public Set<String> getAccountNumbers() {
        return accountNumbers;
    }

    public void setAccountNumbers(Set<String> accountNumbers) {
        this.accountNumbers = accountNumbers;
    }

    public Set<String> getCfitemNumbers() {
        return cfitemNumbers;
    }

    public void setCfitemNumbers(Set<String> cfitemNumbers) {
        this.cfitemNumbers = cfitemNumbers;
    }

    /**
     * Creates the set on first use, so the first call works even when orgNumbers was never set; a
     * null org is accepted because HashSet allows one null element.
     */
    public void addOrg(String org) {
        if (orgNumbers == null) {
            orgNumbers = new HashSet<>(16);
        }
        orgNumbers.add(org);
    }

    /**
     * Same lazy creation as addOrg, applied to cfitemNumbers.
     */
    public void addCfNum(String cfNum) {
        if (cfitemNumbers == null) {
            cfitemNumbers = new HashSet<>(16);
        }
        cfitemNumbers.add(cfNum);
    }
}
