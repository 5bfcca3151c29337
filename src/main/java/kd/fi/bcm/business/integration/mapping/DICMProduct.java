package kd.fi.bcm.business.integration.mapping;

/**
 * Data-integration consolidation-model source: dimensions from the scheme's base entity list.
 */
class DICMProduct extends BaseEntListProduct {
}
