/*
 * Uses the base handler's search and member handling unchanged, for whatever dimension number it
 * is given.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/** Members of any dimension without a handler of its own: by number, then by name. */
public class DefaultInputDimMemberHandler extends AbstractInputDimMemberHandler {

    public DefaultInputDimMemberHandler(AdjustOperationContext ctx, String dimNum) {
        super(ctx, dimNum);
    }
}
