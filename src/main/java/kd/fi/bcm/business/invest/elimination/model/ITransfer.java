/*
 * Models fill themselves from a record; both hooks default to no-ops.
 */
package kd.fi.bcm.business.invest.elimination.model;

import kd.bos.dataentity.entity.DynamicObject;

public interface ITransfer {
	default void trans2Model(DynamicObject dyna) {}
	default void trans2Model(long modelId,DynamicObject dyna) {}
}
