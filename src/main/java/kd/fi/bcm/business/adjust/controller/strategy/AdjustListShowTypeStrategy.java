/*
 * Reads the list's current display mode from the page cache and hides the button that would switch
 * to that same mode.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;

/**
 * The adjustment list shows entries either as a list or by org; the button of the way it already
 * shows is hidden, so only the switch to the other way is offered.
 */
public class AdjustListShowTypeStrategy extends AbstractAdjustStrategy {

    @Override
    protected void checkBtnControl(AdjustStyleContext context, IControlModel controlModel) {
        Object showType = context.getView().getPageCache().get("showtype");
        // Any value other than "org", including a missing cache entry, counts as list mode, so the
        // list-style button is hidden.
        if ("org".equals(showType)) {
            hideControl("btn_changeorgstyle");
        } else {
            hideControl("btn_changeliststyle");
        }
    }
}
