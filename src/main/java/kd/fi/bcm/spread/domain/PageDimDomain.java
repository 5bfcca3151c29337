package kd.fi.bcm.spread.domain;

/**
 * The page dimensions of a report, chosen when it is opened.
 */
public class PageDimDomain extends DimDomain {
}
