package kd.fi.bcm.spread.domain;

/**
 * The filter dimensions of a report, each holding its default member first.
 */
public class FilterDimDomain extends DimDomain {
}
