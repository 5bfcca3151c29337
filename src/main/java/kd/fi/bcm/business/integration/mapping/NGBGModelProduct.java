package kd.fi.bcm.business.integration.mapping;

/**
 * Budget model source: dimensions from the scheme's base entity list.
 */
class NGBGModelProduct extends BaseEntListProduct {
}
