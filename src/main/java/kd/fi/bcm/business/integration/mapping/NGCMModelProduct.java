package kd.fi.bcm.business.integration.mapping;

/**
 * Consolidation model source: dimensions from the scheme's base entity list.
 */
class NGCMModelProduct extends BaseEntListProduct {
}
