package kd.fi.bcm.business.integration.mapping;

/**
 * Data-integration source: dimensions from the scheme's base entity list, nothing preset.
 */
class DIProduct extends BaseEntListProduct {
}
