/*
 * Plain mutable row holder filled through setters; DimMappingTypeStrategy.generateVO returns
 * collections of it or a subtype, and each field stays zero or null until set.
 */
package kd.fi.bcm.business.integration.mapping;

/**
 * One row of a dimension mapping's default-value view: the source and target dimension names and
 * their default members.
 */
public class DefaultMappingVO {

    /**
     * Id of the dimension mapping the row belongs to; zero until set.
     */
    private long mappingid;
    private String sourceName;
    private String targetName;
    /**
     * Source side's default member as text; null when the caller sets none.
     */
    private String sourceDef;
    /**
     * Target side's default member as text; null until set.
     */
    private String targetDef;

    public long getMappingid() {
        return mappingid;
    }

    public void setMappingid(long mappingid) {
        this.mappingid = mappingid;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getSourceDef() {
        return sourceDef;
    }

    public void setSourceDef(String sourceDef) {
        this.sourceDef = sourceDef;
    }

    public String getTargetDef() {
        return targetDef;
    }

    public void setTargetDef(String targetDef) {
        this.targetDef = targetDef;
    }
}
