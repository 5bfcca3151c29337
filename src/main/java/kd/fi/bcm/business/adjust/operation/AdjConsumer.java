/*
 * A callback that takes one adjustment head with its entry rows, for code that handles adjustments
 * one at a time.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Takes one adjustment with its entries. */
@FunctionalInterface
public interface AdjConsumer {

    void accept(DynamicObject adjust, List<DynamicObject> adjustDatas);
}
