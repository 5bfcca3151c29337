/*
 * Stand-in for the platform's entity property: a named value of a data entity, stored in a column.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty extends IMetadata {

    /** The column that holds the property. */
    String getAlias();

    Class<?> getPropertyType();

    LocaleString getDisplayName();

    DynamicObjectType getParent();

    boolean isDbIgnore();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    /** The value, read without the checks of getValue (the same here). */
    Object getValueFast(Object dataEntity);
}
