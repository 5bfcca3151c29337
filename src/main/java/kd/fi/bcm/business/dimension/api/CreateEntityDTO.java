/*
 * Carries the fields of one org creation call through plain getters and setters; nothing is
 * checked or derived in this class.
 */
package kd.fi.bcm.business.dimension.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 新增组织（API）传输对象：视图、编码、名称、上级、业务变更类型及生效日期、币种、组织属性与自定义属性值编码
 */
public class CreateEntityDTO implements Serializable {

    /**
     * Fixed at 1, so serialized instances stay readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String schemeNum;
    private String number;
    private String name;
    private String simpleName;
    /**
     * The parent is referenced by number, not by id.
     */
    private String parentNum;
    /**
     * Kept as a plain string rather than an enum, so no value is rejected here.
     */
    private String changeType;
    /**
     * The setter keeps the given Date object, not a copy, so later changes to that object show
     * here.
     */
    private Date effectDate;
    /**
     * Starts as an empty list, so callers can add numbers without a null check. setPropertyNumbers
     * replaces the list and can leave it null.
     */
    private List<String> propertyNumbers = new ArrayList<>(4);
    private String currency;
    private String aggoprt;
    private String ctrlOrg;
    private String description;
    /**
     * The four flags default to false when never set, so an unset flag reads the same as an
     * explicit false.
     */
    private boolean innerOrg;
    private boolean outerOrg;
    private boolean independentOrg;
    private boolean clearOrg;

    public String getSchemeNum() {
        return schemeNum;
    }

    public void setSchemeNum(String schemeNum) {
        this.schemeNum = schemeNum;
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

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getParentNum() {
        return parentNum;
    }

    public void setParentNum(String parentNum) {
        this.parentNum = parentNum;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public List<String> getPropertyNumbers() {
        return propertyNumbers;
    }

    public void setPropertyNumbers(List<String> propertyNumbers) {
        this.propertyNumbers = propertyNumbers;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getAggoprt() {
        return aggoprt;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    public String getCtrlOrg() {
        return ctrlOrg;
    }

    public void setCtrlOrg(String ctrlOrg) {
        this.ctrlOrg = ctrlOrg;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isInnerOrg() {
        return innerOrg;
    }

    public void setInnerOrg(boolean innerOrg) {
        this.innerOrg = innerOrg;
    }

    public boolean isOuterOrg() {
        return outerOrg;
    }

    public void setOuterOrg(boolean outerOrg) {
        this.outerOrg = outerOrg;
    }

    public boolean isIndependentOrg() {
        return independentOrg;
    }

    public void setIndependentOrg(boolean independentOrg) {
        this.independentOrg = independentOrg;
    }

    public boolean isClearOrg() {
        return clearOrg;
    }

    public void setClearOrg(boolean clearOrg) {
        this.clearOrg = clearOrg;
    }
}
