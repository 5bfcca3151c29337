package kd.fi.bcm.business.integration.mapping;

/**
 * Data-integration ISC source into extended data: dimensions from the scheme's base entity list.
 */
class DIISCEXProduct extends BaseEntListProduct {
}
