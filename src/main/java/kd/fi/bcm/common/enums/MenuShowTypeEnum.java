/*
 * Names the two member display styles a user may choose.
 */
package kd.fi.bcm.common.enums;

/**
 * How a user has members shown: by number, or by number and name.
 */
public enum MenuShowTypeEnum {

    NUMBER,
    NUMBERNDNAME
}
