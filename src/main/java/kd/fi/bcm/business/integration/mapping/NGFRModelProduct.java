package kd.fi.bcm.business.integration.mapping;

/**
 * Financial report model source: dimensions from the scheme's base entity list.
 */
class NGFRModelProduct extends BaseEntListProduct {
}
