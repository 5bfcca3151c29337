package kd.fi.bcm.business.integration.mapping;

/**
 * Extended-data source: dimensions from the scheme's base entity list.
 */
class XExtendProduct extends BaseEntListProduct {
}
