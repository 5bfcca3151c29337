/*
 * Only names the formulas; the constants carry no codes or texts.
 */
package kd.fi.bcm.common.enums;

/**
 * The translation formulas a rule can run: for balance, profit-and-loss and equity accounts.
 */
public enum ConvertFormulaEnum {

    BALANCE1,
    PROFITLOSS1,
    PROFITLOSS2,
    PROFITLOSS3,
    RIGHTS1,
    RIGHTS2
}
