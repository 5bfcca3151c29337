/*
 * Stand-in for the OLAP server's member storage kinds (kd.bos.olap): how a member keeps its value.
 */
package kd.bos.olap.metadata;

public enum MemberStorageTypes {
    Stored("Stored"),
    DynamicCalc("DynamicCalc");

    private final String code;

    MemberStorageTypes(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
