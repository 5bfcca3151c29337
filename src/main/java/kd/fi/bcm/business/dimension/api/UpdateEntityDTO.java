/*
 * Holds the input of one organisation update call as serializable bean state. schemeNum, number
 * and parentNum locate the organisation, and the other fields carry what to change. Nothing is
 * validated here, and every field except the property list starts as null.
 */
package kd.fi.bcm.business.dimension.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 修改组织（API）传输对象：按视图、编码与上级找到组织，更新名称、简称、业务变更类型及自定义属性值编码
 */
public class UpdateEntityDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String schemeNum;
    private String number;
    private String name;
    private String simpleName;
    private String parentNum;
    private String changeType;
    private Date effectDate;
    /**
     * Starts as an empty list with capacity 4, so callers can add to getPropertyNumbers() without
     * a null check. setPropertyNumbers replaces the list by reference and may set it to null.
     */
    private List<String> propertyNumbers = new ArrayList<>(4);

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
}
