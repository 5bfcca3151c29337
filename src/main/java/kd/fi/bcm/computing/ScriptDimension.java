/*
 * Pairs a dimension number with its cube, so a script can pass the dimension on.
 */
package kd.fi.bcm.computing;

import kd.fi.bcm.computing.datasource.IOutline;

/**
 * A dimension of the cube as a rule script sees it.
 */
public class ScriptDimension {

    private final String number;
    private final IOutline outline;

    public ScriptDimension(String number, IOutline outline) {
        this.number = number;
        this.outline = outline;
    }

    public String getNumber() {
        return number;
    }

    public IOutline getOutline() {
        return outline;
    }

    @Override
    public String toString() {
        // The bare number is what a script gets when it joins the dimension into a string.
        return number;
    }
}
