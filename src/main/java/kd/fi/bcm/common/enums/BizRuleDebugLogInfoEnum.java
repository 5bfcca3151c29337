/*
 * Holds a single constant, so every debug line carries the LOG level.
 */
package kd.fi.bcm.common.enums;

/**
 * The level of a business rule debug line. LOG lines are the messages a rule writes for the user.
 */
public enum BizRuleDebugLogInfoEnum {

    LOG
}
