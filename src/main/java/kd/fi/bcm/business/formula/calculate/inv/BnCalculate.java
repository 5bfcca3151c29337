/*
 * Bn gives every formula the same EvalException without reading its parameters, so any expression
 * that reaches this calculation fails.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.inv.BnFormula;
import kd.fi.bcm.fel.exception.EvalException;

/**
 * Bn(): marks the balance line of an entry template. The entry generation fills that line with the
 * difference of the other lines and never calculates it, so a Bn() met in an expression fails.
 */
public class BnCalculate extends AbstractCalculate<BnFormula> {

    /**
     * Nothing to prepare.
     */
    @Override
    protected void initFormula() {
        // Bn() has no parameters
    }

    @Override
    protected void execCalculate(List<BnFormula> formulas) {
        // The message text is passed to ResManager.loadKDString together with the resource key
        // BnCalculate_0 and the project fi-bcm-business.
        formulas.forEach(f -> f.setException(new EvalException(ResManager.loadKDString(
                "平衡数只能用于分录模板的平衡行。", "BnCalculate_0", "fi-bcm-business", new Object[0]))));
    }
}
