/*
 * Names two kinds of lock with no code attached, so only the constant's name and its declaration
 * order tell them apart.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * What an application lock on adjustments guards: an organisation's entry data, or the lock
 * scopes.
 */
public enum AdjustLockOperTypeEnum {

    OrgEntryDataLocker,
    LockScopeLocker
}
