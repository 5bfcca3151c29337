/*
 * Stand-in for the platform's entry grid: the grid of an entry entity, whose columns are field edits
 * and whose rows are the entry's rows in the data model.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Container;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends Container {

    /** The rows of the entry named by this grid's key. */
    public EntryData getEntryData() {
        DynamicObjectCollection rows = getModel().getEntryEntity(getKey());
        return new EntryData(rows == null ? new DynamicObject[0] : rows.toArray(new DynamicObject[0]));
    }

    /** The grid's columns, in order. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        for (Control item : getItems()) {
            if (item instanceof FieldEdit) {
                edits.add((FieldEdit) item);
            }
        }
        return edits;
    }
}
