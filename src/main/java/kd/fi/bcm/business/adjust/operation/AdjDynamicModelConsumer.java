/*
 * A single-method callback, usable as a lambda, that is handed an adjustment model and its entry
 * models in one call.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.List;

import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;

/** Takes one adjustment with its entries, as data models. */
@FunctionalInterface
public interface AdjDynamicModelConsumer {

    void accept(IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDatas);
}
