/*
 * Names the three ways of filtering shareholding relations in a query.
 */
package kd.fi.bcm.common.enums;

/**
 * Which shareholding relations a query returns: all of them, those of the year, or those of the
 * month.
 */
public enum ReportTypeEnum {

    ALL,
    YEAR,
    MONTH
}
