/*
 * Its single constant's name is what a formula holds.
 */
package kd.fi.bcm.common.enums.invest;

/**
 * The change type a shareholding formula reads, by its name as written in the formula; None
 * reads no change type.
 */
public enum InvChangeType {

    None
}
