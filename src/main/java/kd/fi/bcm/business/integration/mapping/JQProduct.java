package kd.fi.bcm.business.integration.mapping;

/**
 * Group (JQ, JQONLINE) source: dimensions from the scheme's base entity list.
 */
class JQProduct extends BaseEntListProduct {
}
