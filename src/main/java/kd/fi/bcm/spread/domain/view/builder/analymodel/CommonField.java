/*
 * Adds no state or behaviour of its own; the constructor hands number, floated, show flag and
 * condition straight to AbstractField.
 */
package kd.fi.bcm.spread.domain.view.builder.analymodel;

/**
 * A field common to all cells of an analysis report, such as a page dimension.
 */
public class CommonField extends AbstractField {

    public CommonField(String number, boolean floated, boolean showField, String condition) {
        super(number, floated, showField, condition);
    }
}
