/*
 * Stand-in for the platform's label layout metadata.
 */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<LabelAp> {

    private static final long serialVersionUID = 1L;

    /** A label control showing this layout's name. */
    @Override
    public Control buildRuntimeControl() {
        Label label = new Label();
        label.setKey(getKey());
        label.setText(getName() == null ? null : getName().getLocaleValue());
        return label;
    }
}
