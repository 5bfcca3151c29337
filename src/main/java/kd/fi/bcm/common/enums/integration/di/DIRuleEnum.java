package kd.fi.bcm.common.enums.integration.di;

/**
 * How a derive rule builds a code from a source code: SUFFIX appends to it.
 */
public enum DIRuleEnum {

    SUFFIX
}
