/*
 * Carries one entered amount between an input source and the money handlers: the account and
 * currency numbers choose the rounding scale, and the handlers overwrite debit, credit and
 * summoney with the rounded values.
 */
package kd.fi.bcm.business.adjust.inputReader;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * An entered amount of an adjustment entry in one currency: debit or credit of an account, and
 * their total (debit less credit).
 */
public class CurrencyMoneyNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String accNum;
    private String currencyNum;
    private BigDecimal debit;
    private BigDecimal credit;
    /**
     * Set by the handlers from debit and credit through AdjustOperationUtils.handleSummoney;
     * nothing here keeps it in step if debit or credit are changed afterwards.
     */
    private BigDecimal summoney;

    public String getAccNum() {
        return accNum;
    }

    public void setAccNum(String accNum) {
        this.accNum = accNum;
    }

    public String getCurrencyNum() {
        return currencyNum;
    }

    public void setCurrencyNum(String currencyNum) {
        this.currencyNum = currencyNum;
    }

    public BigDecimal getDebit() {
        return debit;
    }

    public void setDebit(BigDecimal debit) {
        this.debit = debit;
    }

    public BigDecimal getCredit() {
        return credit;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = credit;
    }

    public BigDecimal getSummoney() {
        return summoney;
    }

    public void setSummoney(BigDecimal summoney) {
        this.summoney = summoney;
    }
}
