/*
 * Single-method contract each strategy implements; check reads the shared context and may change
 * the flags of the given control model.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;

/** Decides whether a control of an adjustment page is shown and editable. */
public interface IAdjustStrategy {

    void check(AdjustStyleContext context, IControlModel controlModel);
}
