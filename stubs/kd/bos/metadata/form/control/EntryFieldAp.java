/*
 * Stand-in for the platform's layout metadata of a field shown as an entry grid column.
 */
package kd.bos.metadata.form.control;

import java.util.Map;

public class EntryFieldAp extends FieldAp {

    private static final long serialVersionUID = 1L;

    private boolean f7MultipleSelect;
    private boolean quickAddNew;

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("f7MultipleSelect", f7MultipleSelect);
        control.put("quickAddNew", quickAddNew);
        return control;
    }
}
