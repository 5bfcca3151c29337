/*
 * Holds one tab, ENTITY, whose key "entity" is returned by getKey.
 */
package kd.fi.bcm.common.enums.report;

/**
 * The tabs the left tree of the report list can open on, by the key the list page reads.
 */
public enum ReportLeftTreeTabEnum {

    ENTITY("entity");

    private final String key;

    ReportLeftTreeTabEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
