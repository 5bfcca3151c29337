package kd.fi.bcm.business.integration.mapping;

/**
 * Data-integration consolidation-model source into extended data: dimensions from the scheme's base entity list.
 */
class DICMEXProduct extends BaseEntListProduct {
}
