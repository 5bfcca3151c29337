package kd.fi.bcm.business.integration.mapping;

/**
 * Data-integration middle-library source: dimensions from the scheme's base entity list.
 */
class DIMIDProduct extends BaseEntListProduct {
}
