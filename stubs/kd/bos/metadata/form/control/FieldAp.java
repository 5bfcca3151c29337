/*
 * Stand-in for the platform's field layout metadata: a field control on a page, and the field it
 * edits.
 */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {

    private static final long serialVersionUID = 1L;

    private Field field;
    private boolean fireUpdEvt;
    private boolean showTitle = true;
    private String lock;
    private int fieldStyle;
    private Tips ctlTips;
    private String foreColor;
    private String visible;
    private String fieldTextAlign;
    private LocaleString labelWidth;
    private String labelDirection;
    private boolean noDisplayScaleZero;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public void setLabelWidth(LocaleString labelWidth) {
        this.labelWidth = labelWidth;
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        putIfSet(control, "fieldKey", field == null ? null : field.getKey());
        putIfSet(control, "mustInput", field == null ? null : field.isMustInput());
        control.put("fireUpdEvt", fireUpdEvt);
        control.put("showTitle", showTitle);
        putIfSet(control, "lock", lock);
        control.put("fieldStyle", fieldStyle);
        putIfSet(control, "foreColor", foreColor);
        putIfSet(control, "visible", visible);
        putIfSet(control, "fieldTextAlign", fieldTextAlign);
        putIfSet(control, "labelWidth", labelWidth == null ? null : labelWidth.getLocaleValue());
        putIfSet(control, "labelDirection", labelDirection);
        putIfSet(control, "tips", ctlTips);
        if (noDisplayScaleZero) {
            control.put("noDisplayScaleZero", true);
        }
        return control;
    }

    /** The field edit that fits the field's kind, keyed by this layout and bound to the field. */
    @Override
    public Control buildRuntimeControl() {
        FieldEdit edit;
        if (field instanceof TextField) {
            edit = new TextEdit();
        } else if (field instanceof DecimalField) {
            edit = new DecimalEdit();
        } else if (field instanceof DateTimeField) {
            edit = new DateTimeEdit();
        } else if (field instanceof MulBasedataField) {
            edit = new MulBasedataEdit();
        } else {
            edit = new FieldEdit();
        }
        edit.setKey(getKey());
        edit.setFieldKey(field == null || field.getKey() == null ? getKey() : field.getKey());
        return edit;
    }
}
