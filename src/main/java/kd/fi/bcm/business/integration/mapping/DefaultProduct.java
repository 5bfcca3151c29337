package kd.fi.bcm.business.integration.mapping;

/**
 * Fallback product of an unknown source code: dimensions from the scheme's base entity list, nothing preset.
 */
class DefaultProduct extends BaseEntListProduct {
}
