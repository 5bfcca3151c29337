/*
 * Carries no code, so only the constant names and ordinals identify a kind.
 */
package kd.fi.bcm.common.enums;

/**
 * What the members of a range are resolved for: a member permission check, or anything else.
 */
public enum DetailTypeEnum {

    MEMBERPERM,
    OTHERS
}
