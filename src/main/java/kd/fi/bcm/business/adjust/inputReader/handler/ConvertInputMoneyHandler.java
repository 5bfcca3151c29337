/*
 * Converts a ConvertMoneyNode in place: it finds a rate for the currency pair, records it on the
 * node, and when there is one multiplies the before-conversion debit and credit, rounds them with
 * CommonInputMoneyHandler.round and sets the total. The rate comes from the org's rate data for
 * the context's scenario, year and period, using the rate number named by the account's entryrate
 * property or, when that names none, its exchange property.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.fi.bcm.business.adjust.inputReader.ConvertMoneyNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * An amount entered before conversion: converted at the rate of the account (its entry rate) of
 * the org's rate scheme in the context's scenario, year and period, and rounded to the target
 * currency's scale. Without a rate the amounts stay unconverted (rate null).
 */
public class ConvertInputMoneyHandler implements IInputHandler<ConvertMoneyNode> {

    private final AdjustOperationContext ctx;

    public ConvertInputMoneyHandler(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public ConvertMoneyNode resolveInputValue(Object input) {
        if (!(input instanceof ConvertMoneyNode)) {
            return null;
        }
        ConvertMoneyNode node = (ConvertMoneyNode) input;
        // Missing currencies or org return the node untouched, keeping any rate or amounts already
        // on it.
        if (node.getCvtBeforeCurrencyNum() == null || node.getCurrencyNum() == null || node.getOrgId() == null) {
            return node;
        }
        BigDecimal rate;
        // Same currency before and after gives rate 1, so the amounts are only rounded to the
        // target scale.
        if (node.getCvtBeforeCurrencyNum().equals(node.getCurrencyNum())) {
            rate = BigDecimal.ONE;
        } else {
            RateModel rateModel = ExchangeQueryHelper.getRateData(new BaseData(ctx.getModelId(), ctx.getScenarioId(),
                    ctx.getFyId(), ctx.getPeriodId()), node.getOrgId(), node.getCvtBeforeCurrencyNum(), node.getCurrencyNum());
            IDNumberTreeNode account = MemberReader.findMemberByNumber(ctx.getModelNum(), PresetConstant.ACCOUNT_DIM, node.getAccNum());
            String rateNumber = AdjustConvertUtil.getRateNumberByEnumValue((String) account.getProperty("entryrate"));
            if (rateNumber == null) {
                rateNumber = AdjustConvertUtil.getRateNumberByEnumValue((String) account.getProperty("exchange"));
            }
            // An empty rate model or no rate number gives null, which leaves the converted amounts
            // unset.
            rate = rateModel == RateModel.EMPTY_RATE_MODEL || rateNumber == null ? null : rateModel.getRateByNumber(rateNumber);
            // Divide-mode rates become a multiplier at 15 decimals, so rate 8 becomes
            // 0.125000000000000; a zero rate is kept as it is and yields zero amounts.
            if (rate != null && rate.signum() != 0 && !rateModel.isMultiply()) {
                rate = BigDecimal.ONE.divide(rate, 15, RoundingMode.HALF_UP);
            }
        }
        node.setRate(rate);
        if (rate == null) {
            return node;
        }
        Integer scale = CurrencyScaleHandler.getNewCurrencyScale(ctx.getModelId(), ctx.getScenariodNum(), node.getCurrencyNum(), node.getAccNum());
        // Unlike CommonInputMoneyHandler, both sides are kept here even when both are non-zero.
        BigDecimal debit = node.getCvtBeforeDebit() == null ? null : CommonInputMoneyHandler.round(node.getCvtBeforeDebit().multiply(rate), scale);
        BigDecimal credit = node.getCvtBeforeCredit() == null ? null : CommonInputMoneyHandler.round(node.getCvtBeforeCredit().multiply(rate), scale);
        node.setDebit(debit);
        node.setCredit(credit);
        node.setSummoney(AdjustOperationUtils.handleSummoney(debit, credit));
        return node;
    }
}
