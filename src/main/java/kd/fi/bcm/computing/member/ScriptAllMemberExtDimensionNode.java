/*
 * Carries the id and number of an extend model, which stands for all of its fields in a script.
 * Both are fixed when the node is built, and either may be null.
 */
package kd.fi.bcm.computing.member;

/**
 * All fields of an extend model (data model) as a rule script sees them.
 */
public class ScriptAllMemberExtDimensionNode {

    private final Long datamodelId;
    private final String datamodelNum;

    public ScriptAllMemberExtDimensionNode(Long datamodelId, String datamodelNum) {
        this.datamodelId = datamodelId;
        this.datamodelNum = datamodelNum;
    }

    public Long getDatamodelId() {
        return datamodelId;
    }

    public String getDatamodelNum() {
        return datamodelNum;
    }
}
