/*
 * Names the two ways the shown order of adjustment entries is set.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * How the shown order of adjustment entries is set: by their sequence, or by group and then
 * sequence.
 */
public enum AdjustDataSortRuleEnum {

    SEQ_SORT,
    GROUPSEQ_SORT
}
