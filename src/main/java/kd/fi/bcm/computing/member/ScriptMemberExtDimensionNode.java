/*
 * Holds an extend-model field's id and number, both fixed when the node is built.
 */
package kd.fi.bcm.computing.member;

/**
 * A field of an extend model as a rule script sees it, by the id of the field.
 */
public class ScriptMemberExtDimensionNode {

    private final long id;
    private final String number;

    public ScriptMemberExtDimensionNode(long id, String number) {
        this.id = id;
        this.number = number;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns the number, so a script that uses the node as text gets the field number rather than
     * the id.
     */
    @Override
    public String toString() {
        return number;
    }
}
