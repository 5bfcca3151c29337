/*
 * Carries the same data as a member item; only its type marks it as a dimension's default member.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

/**
 * A default member of a mapped dimension, used where a row leaves the dimension empty.
 */
public class MappedDefaultVal extends MappedMembItem {

    public MappedDefaultVal(long id, String number, MappedDimItem mappedDim) {
        super(id, number, mappedDim);
    }
}
