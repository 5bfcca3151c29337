/*
 * Carries no data; a rule's choice is known only by the constant itself.
 */
package kd.fi.bcm.common.enums.integration.di;

/**
 * How a derive rule builds a code from a source code: SUFFIX appends to it, PREFIX puts it in front.
 */
public enum DIRuleEnum {

    SUFFIX,

    PREFIX
}
