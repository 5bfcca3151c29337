package kd.fi.bcm.business.convert.convertor;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.common.enums.AccountTypeEnum;

/**
 * For a scenario entered per period: the YTD amounts of profit-and-loss and cash-flow accounts,
 * the YTD of the period before in the same year plus this period's amounts (in the first period,
 * this period's amounts).
 */
public class LossOrCashFlowCurrPeriodGenYDT extends PeriodDataGenerator {

    private final int periodSpan;

    /** periodSpan: how many periods back the YTD is carried from (1: the previous period). */
    public LossOrCashFlowCurrPeriodGenYDT(ICvtContext ctx, int periodSpan) {
        super(ctx);
        this.periodSpan = periodSpan;
    }

    public boolean generate() {
        if (!hasChangeType() || periodSpan < 1) {
            return false;
        }
        String[] accounts = accountsOfTypes(AccountTypeEnum.LOSS.index, AccountTypeEnum.CASHFLOW.index);
        Map<List<String>, BigDecimal> current = read(accounts, "CurrentPeriod", _ctx.getCvtYearVo().number,
                _ctx.getCvtPeriodVo().number, "YTD");
        String[] previous = previousPeriodInYear(periodSpan);
        Map<List<String>, BigDecimal> before = previous == null ? Collections.emptyMap()
                : read(accounts, "YTD", previous[0], previous[1], "YTD");
        return save(combine(current, before, 1));
    }
}
