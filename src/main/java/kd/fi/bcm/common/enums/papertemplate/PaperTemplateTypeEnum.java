/*
 * Two constants without fields, known only by their names.
 */
package kd.fi.bcm.common.enums.papertemplate;

/**
 * The kinds of working paper template: intercompany transactions and investment eliminations.
 */
public enum PaperTemplateTypeEnum {

    INNERTRADE,
    INVELIM
}
