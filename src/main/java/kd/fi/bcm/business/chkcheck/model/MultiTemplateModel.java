/*
 * Immutable template reference used by check formulas: the saved template id, the id of the latest
 * version in its group, and the template number that filtering matches on.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.io.Serializable;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 勾稽公式适用的一张报表模板：保存时的模板id，以及同一模板分组中最新版本的id。
 */
public class MultiTemplateModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    private final long lastId;
    private final String number;
    /**
     * Both types are transient, so they are not serialized and stay null after deserialization
     * until their setters are called again.
     */
    private transient DynamicObjectType type;
    private transient DynamicObjectType basetype;

    public MultiTemplateModel(long id, long lastId, String number) {
        this.id = id;
        this.lastId = lastId;
        this.number = number;
    }

    public long getId() {
        return id;
    }

    public long getLastId() {
        return lastId;
    }

    public String getNumber() {
        return number;
    }

    public DynamicObjectType getType() {
        return type;
    }

    public void setType(DynamicObjectType type) {
        this.type = type;
    }

    public void setBasetype(DynamicObjectType basetype) {
        this.basetype = basetype;
    }
}
