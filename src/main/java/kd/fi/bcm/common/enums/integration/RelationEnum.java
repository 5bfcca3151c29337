package kd.fi.bcm.common.enums.integration;

/**
 * How a source value is compared in an integration filter: equal, in a list, between two values,
 * or like a pattern.
 */
public enum RelationEnum {

    Equal,
    In,
    Between,
    Like
}
