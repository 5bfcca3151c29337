/*
 * Puts the current thread's operation context under the integration scheme form, creating a
 * context with the integrate operation when the thread has none.
 */
package kd.fi.bcm.common;

import kd.bos.context.OperationContext;

/**
 * The operation contexts that background runs of the application work under.
 */
public class CustOperationContexts {

    /** The form of the integration schemes, under which integration runs write. */
    private static final String INTEGRATE_FORM = "bcm_isscheme";
    private static final String INTEGRATE_OPERATION = "integrate";

    private CustOperationContexts() {
    }

    /** Makes the current thread's operation one of the integration scheme form. */
    public static void setCustFormIdForIntegrate() {
        OperationContext ctx = OperationContext.get();
        // Without a context a new one is set with both form and operation; an existing context
        // keeps its own operation and only its form id changes.
        if (ctx == null) {
            OperationContext.set(new OperationContext(INTEGRATE_FORM, INTEGRATE_OPERATION));
        } else {
            ctx.setFormId(INTEGRATE_FORM);
        }
    }
}
