/*
 * Stand-in for the operation states of a scheme record of the platform's EPM base module
 * (kd.epm.epbs).
 */
package kd.epm.epbs.business.erp.enums;

public enum McSchemeRecordOpStatusEnum {
    ALL_RECEIVE
}
