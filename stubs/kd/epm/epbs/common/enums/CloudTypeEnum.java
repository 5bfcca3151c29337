/*
 * Stand-in for the clouds of the platform's EPM base module (kd.epm.epbs); the name is a
 * database route key.
 */
package kd.epm.epbs.common.enums;

public enum CloudTypeEnum {
    EPM
}
