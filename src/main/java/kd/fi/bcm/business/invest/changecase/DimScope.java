/*
 * Holds one scope member id and its scope number; the class has setters only and no getters.
 */
package kd.fi.bcm.business.invest.changecase;

/**
 * A member of a change case's dimension scope, with its range.
 */
public class DimScope {

    private long memId;
    private int scope;

    public void setMemId(long memId) {
        this.memId = memId;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
