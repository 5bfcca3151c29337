package kd.fi.bcm.business.integration.mapping;

/**
 * Middle-library source (standard multi-dimension data): dimensions from the scheme's base entity list.
 */
class MIDLIBProduct extends BaseEntListProduct {
}
