/*
 * Holds the single field type, STRING, that derive rules test against.
 */
package kd.fi.bcm.common.enums.integration.di;

/**
 * The type of the field a derive rule tests; blank text counts as null for STRING fields.
 */
public enum DiDeriveRuleFieldTypeEnum {

    STRING
}
