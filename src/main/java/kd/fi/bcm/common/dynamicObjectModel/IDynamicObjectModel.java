/*
 * Gives every kind of record one set of typed field readers and one writer, so callers can work on
 * records without knowing which strategy read them. How missing or mistyped values convert depends
 * on the implementation.
 */
package kd.fi.bcm.common.dynamicObjectModel;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A record of an entity (an adjustment head or entry, ...) however it was read: a loaded data
 * object, a query row, a data set row or a new object. Fields are read and written by name; a
 * reference field is read as the referenced object's id through getBaseDataId.
 */
public interface IDynamicObjectModel {

    Object get(String field);

    /**
     * On a data set record this changes only the record's own values, not the row it was read
     * from.
     */
    void set(String field, Object value);

    String getString(String field);

    long getLong(String field);

    int getInt(String field);

    boolean getBoolean(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);

    DynamicObject getDynamicObject(String field);

    DynamicObjectCollection getDynamicObjectCollection(String field);

    /** The id of the object that the field refers to, 0 when there is none. */
    Long getBaseDataId(String field);

    /** What the record was made from: the data object, or the data set row. */
    Object getData();

    /** A copy of the record; with clearPk the copy has no id, so saving it makes a new record. */
    IDynamicObjectModel copy(boolean clearPk);
}
