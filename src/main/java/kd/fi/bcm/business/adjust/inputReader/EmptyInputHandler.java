/*
 * Fallback handler that answers every input with an empty set, so a caller iterating the result
 * finds no members instead of meeting null.
 */
package kd.fi.bcm.business.adjust.inputReader;

import java.util.Collections;

import kd.fi.bcm.business.adjust.inputReader.handler.IInputHandler;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/** For a field no handler knows: nothing resolves (no members). */
public class EmptyInputHandler implements IInputHandler<Object> {

    private final AdjustOperationContext ctx;

    public EmptyInputHandler(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public Object resolveInputValue(Object input) {
        return Collections.emptySet();
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }
}
