/*
 * Immutable holder for one schema property, filled entirely by its constructor. The child list is
 * stored as given, so a leaf property may carry null or an empty list.
 */
package kd.fi.bcm.business.integration.model;

import java.util.List;

/**
 * A property of an integration metadata schema: number, label, data type and schema, and, for a
 * reference property, its child properties named "parent.child".
 */
public class IntegrateProperty {

    private final String propNumber;
    private final String propLabel;
    private final String dataType;
    private final String dataSchema;
    private final List<IntegrateProperty> childPropertyList;

    public IntegrateProperty(String propNumber, String propLabel, String dataType, String dataSchema,
            List<IntegrateProperty> childPropertyList) {
        this.propNumber = propNumber;
        this.propLabel = propLabel;
        this.dataType = dataType;
        this.dataSchema = dataSchema;
        // getChildPropertyList returns this same list object, so changes made through it are seen
        // by every holder of this property.
        this.childPropertyList = childPropertyList;
    }

    public String getPropNumber() {
        return propNumber;
    }

    public String getPropLabel() {
        return propLabel;
    }

    public String getDataType() {
        return dataType;
    }

    public List<IntegrateProperty> getChildPropertyList() {
        return childPropertyList;
    }
}
