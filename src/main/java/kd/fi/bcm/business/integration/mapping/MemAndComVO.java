/*
 * Holds one mapping's id and member-name columns with a type that starts as S1; the
 * DimMappingTypeStrategy default builds one from a mapping object, and callers can switch the type
 * to C1 with setType.
 */
package kd.fi.bcm.business.integration.mapping;

/**
 * The member-mapping view of a dimension mapping: its id, the member name columns of its source
 * and target, and the member mapping type (single S1 or combined C1).
 */
public class MemAndComVO {

    public enum VOEnum {
        S1,
        C1
    }

    private long mappingId;
    private String srcMemName;
    private String tagMemName;
    /**
     * Starts as S1 until setType changes it.
     */
    private VOEnum type = VOEnum.S1;

    /**
     * Id and names are fixed after construction; only the type has a setter.
     */
    public MemAndComVO(long mappingId, String srcMemName, String tagMemName) {
        this.mappingId = mappingId;
        this.srcMemName = srcMemName;
        this.tagMemName = tagMemName;
    }

    public long getMappingId() {
        return mappingId;
    }

    public String getSrcMemName() {
        return srcMemName;
    }

    public String getTagMemName() {
        return tagMemName;
    }

    public VOEnum getType() {
        return type;
    }

    public void setType(VOEnum type) {
        this.type = type;
    }
}
