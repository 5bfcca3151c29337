/*
 * Rounds a CurrencyMoneyNode in place and returns that same object; input of any other type yields
 * null.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;

/**
 * An entered amount: debit and credit are rounded to the scale of the account in the currency,
 * only one side is kept (a credit wins), and the total is debit less credit.
 */
public class CommonInputMoneyHandler implements IInputHandler<CurrencyMoneyNode> {

    private final AdjustOperationContext ctx;

    public CommonInputMoneyHandler(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public CurrencyMoneyNode resolveInputValue(Object input) {
        if (!(input instanceof CurrencyMoneyNode)) {
            return null;
        }
        CurrencyMoneyNode node = (CurrencyMoneyNode) input;
        // Without a currency number no scale is looked up, and the amounts keep the scale they
        // were entered with.
        Integer scale = node.getCurrencyNum() == null ? null
                : CurrencyScaleHandler.getNewCurrencyScale(ctx.getModelId(), ctx.getScenariodNum(), node.getCurrencyNum(), node.getAccNum());
        BigDecimal debit = round(node.getDebit(), scale);
        BigDecimal credit = round(node.getCredit(), scale);
        // Example: debit 100 with credit 40 keeps only the credit 40; debit 100 with credit 0
        // keeps both, since a zero credit does not count as a side.
        if (credit != null && credit.signum() != 0) {
            debit = null;
        }
        node.setDebit(debit);
        node.setCredit(credit);
        node.setSummoney(AdjustOperationUtils.handleSummoney(debit, credit));
        return node;
    }

    /**
     * Also used by ConvertInputMoneyHandler; HALF_UP turns 2.345 at scale 2 into 2.35, and a null
     * value or scale returns the value as it came.
     */
    static BigDecimal round(BigDecimal value, Integer scale) {
        return value == null || scale == null ? value : value.setScale(scale, RoundingMode.HALF_UP);
    }
}
