/*
 * Carries the id, number and dimension of one target member, adding no state of its own to
 * MappedMembItem.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

/**
 * The target member a mapping row writes for one target dimension.
 */
public class MappedTargetItem extends MappedMembItem {

    public MappedTargetItem(long id, String number, MappedDimItem mappedDim) {
        super(id, number, mappedDim);
    }
}
