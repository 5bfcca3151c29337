/*
 * Lets subclasses hide or disable a control while it is being checked. check sends the model to
 * one of three empty hooks (button, text or base data), chosen by its runtime type. A subclass
 * overrides a hook and calls hideControl or disableControl with control keys. check then applies
 * those marks to the model and empties both sets before it returns, so the sets hold marks for
 * only one control at a time.
 */
package kd.fi.bcm.business.adjust.controller.strategy;

import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.business.adjust.controller.AdjustStyleContext;
import kd.fi.bcm.business.adjust.controller.model.BaseDataControlModel;
import kd.fi.bcm.business.adjust.controller.model.BtnControlModel;
import kd.fi.bcm.business.adjust.controller.model.IControlModel;
import kd.fi.bcm.business.adjust.controller.model.TextControlModel;

public abstract class AbstractAdjustStrategy implements IAdjustStrategy {

	/**
	 * Keys passed to hideControl during the current check call.
	 */
	private Set<String> hideSet = new HashSet<>();

	/**
	 * Keys passed to disableControl during the current check call; a key found here makes check
	 * set the control disabled.
	 */
	private Set<String> enableSet = new HashSet<>();

	@Override
	public void check(AdjustStyleContext context, IControlModel controlModel) {
		if (controlModel instanceof BtnControlModel) {
			checkBtnControl(context, controlModel);
		} else if (controlModel instanceof TextControlModel) {
			checkTextControl(context, controlModel);
		} else if (controlModel instanceof BaseDataControlModel) {
			checkBaseDataControl(context, controlModel);
		}
		// Marks can only switch a control off: a model that is already hidden or disabled is left
		// as it is, even if its key was not marked.
		if (controlModel.isVisible()) {
			controlModel.setVisible(!hideSet.contains(controlModel.getKey()));
		}
		if (controlModel.isEnable()) {
			controlModel.setEnable(!enableSet.contains(controlModel.getKey()));
		}
		// Clearing here keeps marks made for one control from affecting the next model passed to
		// check.
		hideSet.clear();
		enableSet.clear();
	}

	protected void checkBtnControl(AdjustStyleContext context, IControlModel controlModel) {
	}

	protected void checkTextControl(AdjustStyleContext context, IControlModel controlModel) {
	}

	protected void checkBaseDataControl(AdjustStyleContext context, IControlModel controlModel) {
	}

	protected void hideControl(String key) {
		hideSet.add(key);
	}

	protected void disableControl(String key) {
		enableSet.add(key);
	}
}
