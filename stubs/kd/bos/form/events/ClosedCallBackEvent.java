/*
 * Stand-in for the platform's event raised when a form shown with a close callback closes.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String actionId;
    /**
     * Kept but never readable in this stub, unlike the platform's event, which hands it to the
     * callback through getReturnData().
     */
    private final transient Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }
}
