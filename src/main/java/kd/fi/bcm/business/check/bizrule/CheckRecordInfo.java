/*
 * Serializable summary of one check difference record. It holds the id and number; the template,
 * merge entity, own company, opposite company and currency as numbers; the two converted amounts
 * and their difference; and the entries as a list of maps. It is a plain holder: diffMoney is
 * stored as given and is never computed here from myCvtMoney and opCvtMoney.
 */
package kd.fi.bcm.business.check.bizrule;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 差异记录信息bean
 */
public class CheckRecordInfo implements Serializable {

    private static final long serialVersionUID = 4909870353643285601L;
    private Long id;
    private String number;
    private String checkTmplNum;
    private String mergeEntityNum;
    private String myCompanyNum;
    private String opCompanyNum;
    private String currencyNum;
    private BigDecimal myCvtMoney;
    private BigDecimal opCvtMoney;
    private BigDecimal diffMoney;
    /**
     * Each entry is an untyped map from field name to value, not a CheckRecordEntryField. The
     * setter keeps the caller's list reference, so later changes to that list show through
     * getEntryList. To serialize, the list and every value in its maps must be serializable.
     */
    private List<Map<String, Object>> entryList;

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

    public String getCheckTmplNum() {
        return checkTmplNum;
    }

    public void setCheckTmplNum(String checkTmplNum) {
        this.checkTmplNum = checkTmplNum;
    }

    public String getMergeEntityNum() {
        return mergeEntityNum;
    }

    public void setMergeEntityNum(String mergeEntityNum) {
        this.mergeEntityNum = mergeEntityNum;
    }

    public String getMyCompanyNum() {
        return myCompanyNum;
    }

    public void setMyCompanyNum(String myCompanyNum) {
        this.myCompanyNum = myCompanyNum;
    }

    public String getOpCompanyNum() {
        return opCompanyNum;
    }

    public void setOpCompanyNum(String opCompanyNum) {
        this.opCompanyNum = opCompanyNum;
    }

    public String getCurrencyNum() {
        return currencyNum;
    }

    public void setCurrencyNum(String currencyNum) {
        this.currencyNum = currencyNum;
    }

    public BigDecimal getMyCvtMoney() {
        return myCvtMoney;
    }

    public void setMyCvtMoney(BigDecimal myCvtMoney) {
        this.myCvtMoney = myCvtMoney;
    }

    public BigDecimal getOpCvtMoney() {
        return opCvtMoney;
    }

    public void setOpCvtMoney(BigDecimal opCvtMoney) {
        this.opCvtMoney = opCvtMoney;
    }

    public BigDecimal getDiffMoney() {
        return diffMoney;
    }

    public void setDiffMoney(BigDecimal diffMoney) {
        this.diffMoney = diffMoney;
    }

    public List<Map<String, Object>> getEntryList() {
        return entryList;
    }

    public void setEntryList(List<Map<String, Object>> entryList) {
        this.entryList = entryList;
    }
}
