/*
 * Provides a string-keyed map that stands for one data entity and ignores the case of its keys. It
 * holds the entity's id, name, number and entity number plus any other fields, and converts to and
 * from the platform's DynamicObject. Keys are lowercased in put, get, containsKey and remove, so
 * "dataEntityNumber" and "dataentitynumber" reach the same entry. genDynamicObject walks the
 * properties of the entity type: it copies plain values, replaces nested objects with their ids,
 * and expands lists through each element's genDynamicObjectCollection. The id is created lazily
 * from the entity number, so that number must be set before getId or any conversion runs.
 */
package kd.fi.bcm.business.template.model;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class DynaEntityObject extends HashMap<String, Object> {
    /**
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = 1L;

    /**
     * bos框架识别
     *
     * @return
     */
    @SdkDeprecated
    public long getId() {
        // A missing or zero id is replaced by one newly generated id for this entity number and
        // stored, so repeated calls return the same value.
        if (get("id") == null || (Long) get("id") == 0l) {
            setId(DBServiceHelper.genLongIds(getDataEntityNumber(), 1)[0]);

        }
        return (Long) get("id");
    }

    /**
     * @param id
     */
    public void setId(long id) {
        this.put("id", id);
    }

    /**
     * 名称
     *
     * @return
     */
    public String getName() {
        return (String) get("name");
    }

    /**
     * 名称
     *
     * @param name
     */
    public void setName(String name) {
        this.put("name", name);
    }

    /**
     * bos框架识别
     *
     * @return
     */
    @SdkDeprecated
    public String getNumber() {
        return (String) get("number");
    }

    @Override
    public Object put(String key, Object value) {
        // Lowercasing with the English locale keeps the key mapping independent of the default
        // locale, and every accessor below must lowercase the same way to find the entry.
        return super.put(key.toLowerCase(Locale.ENGLISH), value);
    }

    /**
     * 标识
     *
     * @param number
     */
    public void setNumber(String number) {
        this.put("number", number);
    }

    /**
     * DynaEntityObject对应的数据实体的权限类
     *
     * @param permClass
     */
    public void setPermClass(Object permClass) {
        this.put("permclass", permClass);
    }

    public Object getPermClass() {
        return get("permclass");
    }

    /**
     * 获取DynaEntityObject中对应key中的值
     *
     * @return
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) super.get(key.toLowerCase(Locale.ENGLISH));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultVal) {
        // Falls back to defaultVal whenever the stored value is null, whether the key is absent or
        // explicitly mapped to null.
        return get(key) == null ? defaultVal : get(key);
    }

    public boolean containsKey(String key) {
        return super.containsKey(key.toLowerCase(Locale.ENGLISH));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(String key) {
        return (T) super.remove(key.toLowerCase(Locale.ENGLISH));
    }

    /**
     * 设置DynaEntityObject对应的数据实体的标识
     *
     * @param number
     */
    public void setDataEntityNumber(String number) {
        put("dataEntityNumber", number);
    }

    /**
     * 获取DynaEntityObject对应的数据实体的标识
     *
     * @return
     */
    @SdkDeprecated
    public String getDataEntityNumber() {
        return (String) get("dataEntityNumber");
    }

    /**
     * 将DynaEntityObject转换为对应实体的DynamicObject，只包含bos基础特征值，与业务无关
     *
     * @return
     */
    public DynamicObject convert2SimpleDynamicObject() {
        // A fresh object of the entity type receives the id, generating one if needed. Number and
        // name are set only if the type declares those properties, and every other field stays at
        // its default.
        DynamicObject o = ORM.create().newDynamicObject(getDataEntityNumber());
        o.set("id", getId());
        if (o.getDataEntityType().getProperties().containsKey("number")) {
            o.set("number", getNumber());
        }
        if (o.getDataEntityType().getProperties().containsKey("name")) {
            o.set("name", getName());
        }
        return o;
    }

    /**
     * 新建一个DynamicObject，只包含bos基础特征值，与业务无关
     *
     * @return
     */
    protected DynamicObject newSimpleDynamicObject() {
        // The helper copy has no id, so each call produces a row with a newly generated id and no
        // name or number.
        DynaEntityObject newone = new DynaEntityObject();
        newone.setDataEntityNumber(getDataEntityNumber());
        return newone.convert2SimpleDynamicObject();
    }

    /**
     * 将自身以及自身下面所有的自定义子对象递归转换为DynamicObject
     *
     * @return
     */
    public DynamicObject genDynamicObject() {
        return cycleConvert2DynamicObject(this);
    }

    /**
     * 将自身以及自身下面所有的自定义子对象递归转换为DynamicObject
     *
     * @param entity
     * @return
     */
    @SuppressWarnings("unchecked")
    private DynamicObject cycleConvert2DynamicObject(DynaEntityObject entity) {
        DynamicObject dyna = entity.convert2SimpleDynamicObject();
        // Only properties of the target type are visited, and a property is filled only when its
        // name matches a stored key, which is always lowercase.
        DataEntityPropertyCollection props = dyna.getDataEntityType().getProperties();
        Set<String> keys = entity.keySet();
        for (IDataEntityProperty p : props) {
            if (keys.contains(p.getName())) {
                Object v = this.get(p.getName());
                // A List is expanded into child rows. The collection is cleared first, and a
                // single incrementer starting at 1 is shared by all elements, so seq numbers run
                // on; two elements that yield one row and two rows get seq 1, 2 and 3.
                if (v instanceof List) {
                    List<DynaEntityObject> entries = (List<DynaEntityObject>) this.get(p.getName());
                    DynamicObjectCollection dynaColl = dyna.getDynamicObjectCollection(p);
                    dynaColl.clear();
                    AtomicInteger incrementer = new AtomicInteger(1);
                    for (DynaEntityObject e : entries) {
                        dynaColl.addAll(e.genDynamicObjectCollection(dyna, incrementer));
                    }
                } else if (v instanceof DynaEntityObject) {
                    // A nested entity is stored by its id, which can trigger id generation on that
                    // entity.
                    dyna.set(p, ((DynaEntityObject) v).getId());
                } else {
                    dyna.set(p, v);
                }
            }
        }
        return dyna;
    }

    /**
     * 将自身以及自身下面所有的自定义子对象递归转换为DynamicObject
     *
     * @return
     */
    public DynamicObject genAbsoluteDynamicObject() {
        return cycleConvert2AbsoluteDynamicObject(this);
    }

    /**
     * 将自身以及自身下面所有的自定义子对象递归转换为DynamicObject
     *
     * @param entity
     * @return
     */
    @SuppressWarnings("unchecked")
    private DynamicObject cycleConvert2AbsoluteDynamicObject(DynaEntityObject entity) {
        DynamicObject dyna = entity.convert2SimpleDynamicObject();
        DataEntityPropertyCollection props = dyna.getDataEntityType().getProperties();
        Set<String> keys = entity.keySet();
        for (IDataEntityProperty p : props) {
            if (keys.contains(p.getName())) {
                Object v = this.get(p.getName());
                if (v instanceof List) {
                    List<DynaEntityObject> entries = (List<DynaEntityObject>) this.get(p.getName());
                    DynamicObjectCollection dynaColl = dyna.getDynamicObjectCollection(p);
                    dynaColl.clear();
                    AtomicInteger incrementer = new AtomicInteger(1);
                    for (DynaEntityObject e : entries) {
                        dynaColl.addAll(e.genDynamicObjectCollection(dyna, incrementer));
                    }
                } else if (v instanceof DynaEntityObject) {
                    // Unlike genDynamicObject, this writes a nested entity as its own simple
                    // DynamicObject rather than just its id.
                    dyna.set(p, ((DynaEntityObject) v).convert2SimpleDynamicObject());
                } else {
                    dyna.set(p, v);
                }
            }
        }
        return dyna;
    }

    /**
     * 子类可能重写
     *
     * @param parent
     * @param incrementer
     * @return
     */
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        // The base class has no row layout of its own, so converting a list of plain
        // DynaEntityObject elements fails here with a localized message.
        throw new RuntimeException(ResManager.loadKDString("未实现接口:genDynamicObjectCollection()。",
                "DynaEntityObject_0", "fi-bcm-business", new Object[]{}));
    }

    /**
     * 加载基础数据
     *
     * @param d
     */
    protected void loadSimpleDynamicObject(DynamicObject d) {
        // Copies the basic fields and takes the entity number from the row's type name, so a later
        // getId returns the loaded id instead of generating one.
        this.setId(d.getLong("id"));
        this.setName(d.getString("name"));
        this.setNumber(d.getString("number"));
        this.setDataEntityNumber(d.getDataEntityType().getName());
    }

    protected void loadSimpleDynamicObject(IDNumberTreeNode memberTreeNode, String entityName) {
        // Works like the row-based load, but the entity name must be passed in because a tree node
        // carries none.
        this.setId(memberTreeNode.getId());
        this.setName(memberTreeNode.getName());
        this.setNumber(memberTreeNode.getNumber());
        this.setDataEntityNumber(entityName);
    }

    @Override
    public int hashCode() {
        // Hash and equality both use only number and name, so they stay consistent; id and all
        // other fields are ignored.
        return new HashCodeBuilder().append(getNumber()).append(getName()).toHashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Accepts o only when its class is this object's class or a subclass of it, then compares
        // number and name.
        if (null == o || !getClass().isAssignableFrom(o.getClass())) {
            return false;
        }
        if (o == this) {
            return true;
        }
        DynaEntityObject ot = (DynaEntityObject) o;
        return new EqualsBuilder().append(this.getNumber(), ot.getNumber()).append(this.getName(), ot.getName()).isEquals();
    }

    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(getClass().getSimpleName(), ToStringStyle.NO_CLASS_NAME_STYLE);
        // Only non-null values whose key passes isIncludeField are printed; by default that means
        // id, name and number.
        this.forEach((k, v) -> {
            if (v != null && isIncludeField(k)) {
                builder.append(k, v);
            }
        });
        return builder.toString();
    }

    /**
     * 哪些属性需要显示在toString()中。
     *
     * @param key
     * @return
     */
    protected boolean isIncludeField(Object key) {
        return "id".equals(key) || "name".equals(key) || "number".equals(key);
    }

    public String getCommonDataEntityNumber() {
        return "";
    }

    public String getSpreadDataEntityNumber() {
        return "";
    }

}
