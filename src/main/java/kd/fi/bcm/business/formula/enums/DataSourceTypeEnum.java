/*
 * Maps the editor's source choice code to its data source and to the name of the field holding the
 * chosen model. getByType scans the values linearly with an exact, case-sensitive match.
 */
package kd.fi.bcm.business.formula.enums;

/**
 * The data sources offered in the V_DATA formula editor: the type is the value of its "source"
 * choice, the mark the field that holds the chosen model.
 */
public enum DataSourceTypeEnum {
    MERGE_MODEL("1", "bcmmodel"),
    RPT_MODEL("2", "rptmodel"),
    EB_MODEL("3", "ebmodel"),
    ISC_METADATA("4", "iscmetadata"),
    EPM_DATAMANAGE("5", "epmdatamanage");

    private final String type;

    private final String mark;

    DataSourceTypeEnum(String type, String mark) {
        this.type = type;
        this.mark = mark;
    }

    public String getType() {
        return type;
    }

    public String getMark() {
        return mark;
    }

    /**
     * Null for an unknown type.
     */
    public static DataSourceTypeEnum getByType(String type) {
        for (DataSourceTypeEnum e : values()) {
            // A null type matches nothing, since equals is called on the constant's code.
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
