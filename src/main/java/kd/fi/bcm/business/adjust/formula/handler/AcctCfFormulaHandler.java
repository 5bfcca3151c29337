/*
 * Reuses all of AcctFormulaHandler's parameter handling and differs only in the name getName
 * returns.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import kd.fi.bcm.common.enums.AcctTypeEnum;

/**
 * The cash-flow account function AcctCF: its parameters are laid out as those of Acct (org, book
 * type, ..., year at 4, period at 5), and blank ones get the same defaults.
 */
public class AcctCfFormulaHandler extends AcctFormulaHandler {

    @Override
    public String getName() {
        return AcctTypeEnum.ACCTCF.name;
    }
}
