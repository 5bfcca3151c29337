package kd.fi.bcm.business.integration.mapping;

/**
 * Data-integration middle-library source into extended data: dimensions from the scheme's base entity list.
 */
class DIMIDEXProduct extends BaseEntListProduct {
}
