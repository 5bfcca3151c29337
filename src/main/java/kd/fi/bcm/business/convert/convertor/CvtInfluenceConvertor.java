/*
 * Writes the opening balances of the current period by reading the previous period's EndingBalance
 * cells, which may lie in the prior year. It saves them under change type BOP with the current
 * year and period.
 */
package kd.fi.bcm.business.convert.convertor;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.common.enums.AccountTypeEnum;

/**
 * The beginning-of-period carry: the opening amounts (change type BOP) of this period are the
 * ending balances of the period before, across years. Profit-and-loss and cash-flow accounts start
 * each year anew and are carried only when asked.
 */
public class CvtInfluenceConvertor extends PeriodDataGenerator {

    private final boolean includeLossAndCashFlow;

    public CvtInfluenceConvertor(ICvtContext ctx, boolean includeLossAndCashFlow) {
        super(ctx);
        this.includeLossAndCashFlow = includeLossAndCashFlow;
    }

    public boolean generate() {
        // A model without a change type dimension has no BOP cells, so nothing is generated and
        // false is returned.
        if (!hasChangeType()) {
            return false;
        }
        String[] previous = previousPeriod();
        if (previous == null) {
            return false;
        }
        String[] accounts = accountsOfTypes();
        if (!includeLossAndCashFlow) {
            // Loss and cash-flow accounts are removed from all leaf accounts; if every account is
            // of those types, the array is empty, read returns no cells and generate returns
            // false.
            List<String> flows = Arrays.asList(accountsOfTypes(AccountTypeEnum.LOSS.index, AccountTypeEnum.CASHFLOW.index));
            accounts = Arrays.stream(accounts).filter(a -> !flows.contains(a)).toArray(String[]::new);
        }
        Map<List<String>, BigDecimal> opening = read(accounts, "EndingBalance", previous[0], previous[1], "BOP");
        return save(opening);
    }
}
