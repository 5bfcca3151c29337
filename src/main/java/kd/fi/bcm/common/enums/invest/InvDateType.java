/*
 * Carries no data; each constant stands only for its own name.
 */
package kd.fi.bcm.common.enums.invest;

/**
 * The date a shareholding formula reads the ratio at, by its name as written in the formula.
 */
public enum InvDateType {

    PeriodBegin,
    PeriodEnd,
    BeginYear,
    None
}
