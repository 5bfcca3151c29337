/*
 * Extends the plain amount node with the input side of a conversion: the currency number and debit
 * and credit entered before conversion, and the org whose rates apply. ConvertInputMoneyHandler
 * reads these, stores the rate it used and writes the converted debit, credit and total into the
 * inherited fields.
 */
package kd.fi.bcm.business.adjust.inputReader;

import java.math.BigDecimal;

/**
 * An entered amount in the currency before conversion, with the org whose rates convert it; the
 * converted amount (in the node's currency) and the rate used are filled in when it is resolved.
 */
public class ConvertMoneyNode extends CurrencyMoneyNode {

    private static final long serialVersionUID = 1L;

    private String cvtBeforeCurrencyNum;
    private Long orgId;
    private BigDecimal cvtBeforeDebit;
    private BigDecimal cvtBeforeCredit;
    /**
     * Null when no rate was found or the node was never resolved; otherwise the factor that was
     * multiplied in, so a divide-mode rate is stored as its inverse.
     */
    private BigDecimal rate;

    public String getCvtBeforeCurrencyNum() {
        return cvtBeforeCurrencyNum;
    }

    public void setCvtBeforeCurrencyNum(String cvtBeforeCurrencyNum) {
        this.cvtBeforeCurrencyNum = cvtBeforeCurrencyNum;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public BigDecimal getCvtBeforeDebit() {
        return cvtBeforeDebit;
    }

    public void setCvtBeforeDebit(BigDecimal cvtBeforeDebit) {
        this.cvtBeforeDebit = cvtBeforeDebit;
    }

    public BigDecimal getCvtBeforeCredit() {
        return cvtBeforeCredit;
    }

    public void setCvtBeforeCredit(BigDecimal cvtBeforeCredit) {
        this.cvtBeforeCredit = cvtBeforeCredit;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }
}
