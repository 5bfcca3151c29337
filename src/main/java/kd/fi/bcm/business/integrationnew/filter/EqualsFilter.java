/*
 * Exact, case-sensitive match of a source value against the item's member number, with "*" as a
 * catch-all.
 */
package kd.fi.bcm.business.integrationnew.filter;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;

/**
 * Equals condition: the value is the item's member number; "*" matches any value.
 */
public class EqualsFilter implements IFilter<String> {

    @Override
    public boolean isMatched(MappedSourceItem item, String value, IIntegrateContext ctx) {
        // "*" is tested first, so it matches even a null value; otherwise a null value never
        // matches.
        return "*".equals(item.getNumber()) || (value != null && value.equals(item.getNumber()));
    }
}
