/*
 * Stand-in for the platform's data model of a form: the record a screen edits. The platform hands
 * it in with the view.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    /** The record; with includeEntry the entry rows are loaded with it. */
    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    void setValue(String key, Object value);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    /** Drops the entry rows in which nothing was entered. */
    void clearNoDataRow();
}
