/*
 * Names two check sources with no code attached; only the constant's name identifies each.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * What started a report check, by name as it is logged.
 */
public enum ChkSourceEnum {

    REPORT,
    MERGE
}
