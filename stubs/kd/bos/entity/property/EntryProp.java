/*
 * Stand-in for the platform's entry (child rows) property: the value is a DynamicObjectCollection of the entry type.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    public DynamicObjectType _collectionItemPropertyType;

    public EntryProp() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        this();
        setName(name);
        this._collectionItemPropertyType = itemType;
    }

    public DynamicObjectType getItemType() {
        return _collectionItemPropertyType;
    }
}
