/*
 * Numbers each source page from 1, one above its ordinal. getIndex returns the index boxed as an
 * Integer, so compare indexes with equals rather than ==.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * The pages an adjustment is shown from, whose controls are set by its state, by the index their
 * control lists are kept under: the manual adjustment page and the common adjustment page.
 */
public enum AdjustSrcPageControlEnum {

    MannualAdjustReport(1),
    CommonUseReport(2);

    private final Integer index;

    AdjustSrcPageControlEnum(int index) {
        this.index = index;
    }

    public Integer getIndex() {
        return index;
    }
}
