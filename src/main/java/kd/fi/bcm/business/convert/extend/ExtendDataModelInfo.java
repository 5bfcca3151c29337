/*
 * Mutable serializable bean, filled through setters and read during extension conversion. Every
 * field is null until its setter runs. The getters hand out the stored sets and maps themselves,
 * so changes made through them reach this object. Serialization succeeds only if the collections
 * set here are themselves serializable.
 */
package kd.fi.bcm.business.convert.extend;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * What the conversion of an extension model needs to know: its group, the entity its data is
 * stored in, its extension fields and dimensions with their stored columns, and the rate type of
 * each amount field.
 */
public class ExtendDataModelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String groupType;
    private String groupNumber;
    private String dataTableEntity;
    private Set<String> extendField;
    private Set<String> olapDimField;
    private Map<String, String> fieldMap;
    private Map<String, String> fieldDimMap;
    private Map<String, String> cvtFieldToRateTypeMap;

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getDataTableEntity() {
        return dataTableEntity;
    }

    public void setDataTableEntity(String dataTableEntity) {
        this.dataTableEntity = dataTableEntity;
    }

    public Set<String> getExtendField() {
        return extendField;
    }

    public void setExtendField(Set<String> extendField) {
        this.extendField = extendField;
    }

    public Set<String> getOlapDimField() {
        return olapDimField;
    }

    public void setOlapDimField(Set<String> olapDimField) {
        this.olapDimField = olapDimField;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<String, String> fieldMap) {
        this.fieldMap = fieldMap;
    }

    public Map<String, String> getFieldDimMap() {
        return fieldDimMap;
    }

    public void setFieldDimMap(Map<String, String> fieldDimMap) {
        this.fieldDimMap = fieldDimMap;
    }

    public Map<String, String> getCvtFieldToRateTypeMap() {
        return cvtFieldToRateTypeMap;
    }

    public void setCvtFieldToRateTypeMap(Map<String, String> cvtFieldToRateTypeMap) {
        this.cvtFieldToRateTypeMap = cvtFieldToRateTypeMap;
    }
}
