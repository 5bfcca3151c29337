/*
 * Implements the record interface by handing every field read and write to one wrapped data
 * object, which subclasses supply through the constructor. Writes go straight into that object, so
 * anyone holding the same object sees them. getBaseDataId accepts either a referenced object or a
 * plain id, and copy clones the object into a LoadDynamicModel.
 */
package kd.fi.bcm.common.dynamicObjectModel;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.util.LongUtil;

/**
 * A record backed by a data object.
 */
public abstract class AbstractDynamicModel implements IDynamicObjectModel {

    protected final DynamicObject data;

    protected AbstractDynamicModel(DynamicObject data) {
        this.data = data;
    }

    @Override
    public Object get(String field) {
        return data.get(field);
    }

    @Override
    public void set(String field, Object value) {
        data.set(field, value);
    }

    @Override
    public String getString(String field) {
        return data.getString(field);
    }

    @Override
    public long getLong(String field) {
        return data.getLong(field);
    }

    @Override
    public int getInt(String field) {
        return data.getInt(field);
    }

    @Override
    public boolean getBoolean(String field) {
        return data.getBoolean(field);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return data.getBigDecimal(field);
    }

    @Override
    public Date getDate(String field) {
        return data.getDate(field);
    }

    @Override
    public DynamicObject getDynamicObject(String field) {
        return data.getDynamicObject(field);
    }

    @Override
    public DynamicObjectCollection getDynamicObjectCollection(String field) {
        return data.getDynamicObjectCollection(field);
    }

    @Override
    public Long getBaseDataId(String field) {
        // A loaded reference field holds the referenced object, so its primary key is used; any
        // other value is taken as the id itself.
        Object value = data.get(field);
        if (value instanceof DynamicObject) {
            return LongUtil.toLong(((DynamicObject) value).getPkValue());
        }
        return LongUtil.toLong(value);
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public IDynamicObjectModel copy(boolean clearPk) {
        // Whatever the subclass, the copy comes back as a LoadDynamicModel around the clone, and
        // clearPk is passed on to the clone.
        return new LoadDynamicModel((DynamicObject) new CloneUtils(false, clearPk).clone(data));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + data;
    }
}
