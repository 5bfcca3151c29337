/*
 * Immutable key of the conditions that cash flow fetch formulas share: organisation, book type,
 * period, currency and the set of assist dimensions. equals and hashCode both cover all five
 * values, so formulas with matching conditions land on the same map entry and can be served by one
 * query.
 */
package kd.fi.bcm.business.model;

import java.util.Objects;
import java.util.Set;

/**
 * 现金流量批量查询的公共条件：组织、账簿类型、期间、币别与核算维度；相同条件的公式合并为一次查询
 */
public class CashflowCommonParam {

    private final String orgNumber;
    private final String bookTypeNumber;
    private final String periodNumber;
    private final String currencyNumber;
    /**
     * The set is held by reference, not copied. Changing it after this object is used as a map key
     * changes its hash and leaves the entry unreachable.
     */
    private final Set<String> asstSet;

    public CashflowCommonParam(String orgNumber, String bookTypeNumber, String periodNumber, String currencyNumber,
            Set<String> asstSet) {
        this.orgNumber = orgNumber;
        this.bookTypeNumber = bookTypeNumber;
        this.periodNumber = periodNumber;
        this.currencyNumber = currencyNumber;
        this.asstSet = asstSet;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public Set<String> getAsstSet() {
        return asstSet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CashflowCommonParam)) {
            return false;
        }
        CashflowCommonParam other = (CashflowCommonParam) o;
        // Each comparison goes through Objects.equals, so two nulls match. The sets compare by
        // content, so {"a","b"} equals {"b","a"}.
        return Objects.equals(orgNumber, other.orgNumber) && Objects.equals(bookTypeNumber, other.bookTypeNumber)
                && Objects.equals(periodNumber, other.periodNumber)
                && Objects.equals(currencyNumber, other.currencyNumber) && Objects.equals(asstSet, other.asstSet);
    }

    @Override
    public int hashCode() {
        // Uses the same five values as equals, so equal keys always hash alike.
        return Objects.hash(orgNumber, bookTypeNumber, periodNumber, currencyNumber, asstSet);
    }
}
