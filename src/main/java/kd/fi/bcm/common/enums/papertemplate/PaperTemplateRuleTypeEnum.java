/*
 * Two data-free constants, told apart by name alone.
 */
package kd.fi.bcm.common.enums.papertemplate;

/**
 * When the rules of a working paper template run: when it is opened, or on demand.
 */
public enum PaperTemplateRuleTypeEnum {

    EXECWHENOPEN,
    MANUAL
}
