/*
 * Common contract for the scope filters; T is the type of the value tested, String for every
 * filter that FilterFactory builds.
 */
package kd.fi.bcm.business.integrationnew.filter;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;

/**
 * Tells whether a source value meets the condition of a mapping's source item.
 */
public interface IFilter<T> {

    boolean isMatched(MappedSourceItem item, T value, IIntegrateContext ctx);
}
