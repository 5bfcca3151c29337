package kd.fi.bcm.spread.domain;

/**
 * The view-point dimensions of a report, fixed for the whole sheet.
 */
public class ViewPointDimDomain extends DimDomain {
}
