/*
 * Models a dimension record of the "bcm_dimension" entity as a keyed map. On top of the base id,
 * name and number it adds a localized name, model id, short number, member entity number and field
 * mapping. It can be built from an IDimension or loaded from a DynamicObject, and getName prefers
 * the localized text when one was captured. When a parent entity is converted,
 * genDynamicObjectCollection turns the dimension into a single child row.
 */
package kd.fi.bcm.business.template.model;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.fi.bcm.spread.model.IDimension;
import kd.sdk.annotation.SdkDeprecated;

public class Dimension extends DynaEntityObject {
    private static final long serialVersionUID = 1L;

    public Dimension() {
        setDataEntityNumber("bcm_dimension");
    }

    /**
     * @param dim
     * @param entityNumber 成员模型标识
     */
    public Dimension(IDimension dim, String entityNumber) {
        // Runs the no-argument constructor first, so the entity number is set before any id is
        // generated from it.
        this();
        setName(dim.getName());
        setNumber(dim.getNumber());
        put("memberEntityNumber", entityNumber);
    }

    @Override
    public String getName() {
        // The localized name wins; the plain "name" value is used only when no multi-language
        // value is stored.
        String multiLangName = getMultiLangName();
        return multiLangName == null ? (String) get("name") : multiLangName;
    }

    public String getMultiLangName() {
        Object value = this.get("multilangname");
        if ((value instanceof OrmLocaleValue)) {
            OrmLocaleValue localValue = (OrmLocaleValue) value;
            return localValue.toString();
        } else {
            return value == null ? null : value.toString();
        }
    }

    public void setMultiLangName(ILocaleString name) {
        this.put("multilangname", name);
    }


    /**
     * 数据加载
     *
     * @param d
     */
    @Override
    protected void loadSimpleDynamicObject(DynamicObject d) {
        // After the base load has set id, name, number and entity number, the localized "name"
        // field is kept as the multi-language name.
        super.loadSimpleDynamicObject(d);
        this.setMultiLangName(d.getLocaleString("name"));
    }

    @Override
    @SdkDeprecated
    public String getNumber() {
        return super.getNumber();
    }


    //模型id
    public void setModelId(String modelId) {
        put("modelId", modelId);
    }

    public String getModelId() {
        return (String) get("modelId");
    }

    //简码
    public void setShortNumber(String shortNumber) {
        put("shortNumber", shortNumber);
    }

    public String getShortNumber() {
        return (String) get("shortNumber");
    }

    /**
     * 成员模型标识
     *
     * @param memberEntityNumber
     */
    public void setMemberEntityNumber(String memberEntityNumber) {
        put("memberEntityNumber", memberEntityNumber);
    }

    @SdkDeprecated
    public String getMemberEntityNumber() {
        return (String) get("memberEntityNumber");
    }

    public void setFieldmapped(String fieldmapped) {
        put("fieldmapped", fieldmapped);
    }

    public String getFieldmapped() {
        return (String) get("fieldmapped");
    }

    /**
     * 子类可能重写
     *
     * @param parent
     * @param incrementer
     * @return
     */
    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        // Emits exactly one row per dimension, with seq taken from the shared incrementer; if the
        // incrementer stands at 3, this row gets seq 3 and the next entry in the same list starts
        // at 4.
        DynamicObject dyna = convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        dyna.set("spreaddimension", 0L);
        dyna.set("seq", incrementer.getAndIncrement());
        coll.add(dyna);
        return coll;
    }

}
