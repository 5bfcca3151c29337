/*
 * Lets balance checks read debit, credit and their cvtbefore counterparts from any row holder,
 * such as AdjustDataCheckBM, without knowing how the row is stored.
 */
package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;

/** The amounts of an adjustment entry row that balance checks read. */
public interface IAdjustDataModel {

    /** Whether the row is the one in the adjustment's own currency. */
    boolean isdefaultcurrency();

    BigDecimal getDebit();

    BigDecimal getCredit();

    BigDecimal getCvtbeforedebit();

    BigDecimal getCvtbeforecredit();

    /** The kind of a generated row (currency or rate difference); blank for an entered row. */
    String getEntryrowtype();
}
