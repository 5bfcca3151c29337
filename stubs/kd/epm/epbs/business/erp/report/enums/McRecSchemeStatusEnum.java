/*
 * Stand-in for the states of a receive scheme of the platform's EPM base module (kd.epm.epbs).
 */
package kd.epm.epbs.business.erp.report.enums;

public enum McRecSchemeStatusEnum {
    ALL_RECEIVE, PORTION_RECEIVE
}
