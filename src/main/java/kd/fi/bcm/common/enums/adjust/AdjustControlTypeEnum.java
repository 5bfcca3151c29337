/*
 * Names the three kinds of control an adjustment page shows or locks.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * The kind of page control an adjustment page shows or locks: buttons, text fields and
 * base-data fields.
 */
public enum AdjustControlTypeEnum {

    BTN_CONTROL,
    TEXT_CONTROL,
    BASEDATA_CONTROL
}
