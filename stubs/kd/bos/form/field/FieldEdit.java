/*
 * Stand-in for the platform's field edit: the control of one field, in the head or in an entry.
 */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private String fieldKey;
    private String entryKey;

    /** The field edited; the control's key when none is set. */
    public String getFieldKey() {
        return fieldKey == null ? getKey() : fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** The property of the field in the model's entity: in its entry when one is set, else in the head or any entry. */
    public IDataEntityProperty getProperty() {
        DynamicObjectType type = getModel().getDataEntityType();
        if (entryKey != null && type.getProperty(entryKey) instanceof EntryProp) {
            return ((EntryProp) type.getProperty(entryKey)).getItemType().getProperty(getFieldKey());
        }
        IDataEntityProperty property = type.getProperty(getFieldKey());
        if (property == null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(getFieldKey()) != null) {
                    return ((EntryProp) p).getItemType().getProperty(getFieldKey());
                }
            }
        }
        return property;
    }
}
