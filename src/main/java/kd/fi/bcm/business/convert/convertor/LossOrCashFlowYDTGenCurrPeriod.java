package kd.fi.bcm.business.convert.convertor;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.common.enums.AccountTypeEnum;

/**
 * For a scenario entered year to date: the current-period amounts of profit-and-loss and cash-flow
 * accounts, this period's YTD less the YTD of the period(s) before it in the same year (in the
 * first period, the YTD itself).
 */
public class LossOrCashFlowYDTGenCurrPeriod extends PeriodDataGenerator {

    private final int periodSpan;

    /** periodSpan: how many periods back the YTD is subtracted from (1: the previous period). */
    public LossOrCashFlowYDTGenCurrPeriod(ICvtContext ctx, int periodSpan) {
        super(ctx);
        this.periodSpan = periodSpan;
    }

    public boolean generate() {
        if (!hasChangeType() || periodSpan < 1) {
            return false;
        }
        String[] accounts = accountsOfTypes(AccountTypeEnum.LOSS.index, AccountTypeEnum.CASHFLOW.index);
        Map<List<String>, BigDecimal> current = read(accounts, "YTD", _ctx.getCvtYearVo().number,
                _ctx.getCvtPeriodVo().number, "CurrentPeriod");
        String[] previous = previousPeriodInYear(periodSpan);
        Map<List<String>, BigDecimal> before = previous == null ? Collections.emptyMap()
                : read(accounts, "YTD", previous[0], previous[1], "CurrentPeriod");
        return save(combine(current, before, -1));
    }
}
