/*
 * Holds a member's id, number and dimension; the fields are protected so that subclasses such as
 * MappedDefaultVal can reach them.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

/**
 * A member of a mapped dimension, as written in a mapping row.
 */
public class MappedMembItem {

    protected long id;
    protected String number;
    protected MappedDimItem mappedDim;

    public MappedMembItem(long id, String number, MappedDimItem mappedDim) {
        this.id = id;
        this.number = number;
        this.mappedDim = mappedDim;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Number is the only field with a setter, so a member's number can be rewritten after the
     * member is placed in a row.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    public MappedDimItem getMappedDim() {
        return mappedDim;
    }

    @Override
    public String toString() {
        // Gives "dimension:number", as in "Entity:E01", or the bare number when there is no
        // dimension.
        return (mappedDim == null ? "" : mappedDim.getNumber() + ":") + number;
    }
}
