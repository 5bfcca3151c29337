/*
 * Carries a member's number, id and dimension. The member reaches its cube through the dimension,
 * and its text is the member address the rule functions read.
 */
package kd.fi.bcm.computing;

import kd.fi.bcm.computing.datasource.IOutline;

/**
 * A member of a cube dimension as a rule script sees it.
 */
public class ScriptMember {

    private final String number;
    private final ScriptDimension dimension;
    private final Long id;

    private ScriptMember(String number, ScriptDimension dimension, Long id) {
        this.number = number;
        this.dimension = dimension;
        this.id = id;
    }

    public static ScriptMember create(String number, ScriptDimension dimension, Long id) {
        return new ScriptMember(number, dimension, id);
    }

    public String getNumber() {
        return number;
    }

    public ScriptDimension getDimension() {
        return dimension;
    }

    public Long getId() {
        return id;
    }

    /** The cube of the member's dimension. */
    public IOutline getOutline() {
        return dimension.getOutline();
    }

    @Override
    public String toString() {
        // Example: member A01 of dimension Account gives "Account@A01", the form agg takes.
        return dimension.getNumber() + "@" + number;
    }
}
