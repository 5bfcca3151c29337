/*
 * Models a page dimension whose members are chosen by custom property values rather than by member
 * id. loadDynaObject groups stored rows by dimension, much as BaseEntry does for members, but
 * turns each row into a MembProperty carrying a value, its custom property and a scope.
 * genDynamicObjectCollection writes one row per property value back. getCustomProperties derives
 * the distinct properties from these values, so no second list has to be kept in step.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 页面维度属性：一个维度下按自定义属性值（含范围）取成员
 */
public class PageDimPropEntry extends BaseEntry
        implements ILoader<DynamicObjectCollection, List<PageDimPropEntry>, TemplateModel> {

    private static final long serialVersionUID = 1L;

    private static final String PROPS = "membproperties";

    public PageDimPropEntry(TemplateModel template) {
        super(template);
        put(PROPS, new ArrayList<MembProperty>());
        setDataEntityNumber("bcm_templateentity.pagepropentry");
    }

    /**
     * 全部属性值
     */
    public List<MembProperty> getAllMembProperties() {
        return get(PROPS);
    }

    /**
     * 属性值所属的自定义属性，按出现顺序去重
     */
    public List<CustomProperty> getCustomProperties() {
        // Keyed by property id, so values of the same property yield it once, at its first
        // position.
        Map<Long, CustomProperty> props = new LinkedHashMap<>(8);
        for (MembProperty p : getAllMembProperties()) {
            CustomProperty cp = p.getCustomProperty();
            // Values that carry no custom property are left out.
            if (cp != null) {
                props.putIfAbsent(cp.getId(), cp);
            }
        }
        return new ArrayList<>(props.values());
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        // dyna is used only for its type; each value gets a new row.
        DynamicObject dyna = convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        for (MembProperty p : getAllMembProperties()) {
            DynamicObject row = newSimpleDynamicObject();
            row.set("pagepropdim", getDimension().getId());
            // A value with no custom property is written with 0 in place of a property id.
            row.set("property", p.getCustomProperty() == null ? 0L : p.getCustomProperty().getId());
            row.set("membprop", p.getId());
            row.set("propbound", p.getScope());
            // Rows continue the caller's counter, so entries sharing one counter number their rows
            // without repeats.
            row.set("seq", incrementer.getAndIncrement());
            coll.add(row);
        }
        return coll;
    }

    @Override
    public List<PageDimPropEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<TemplateModel> s) {
        TemplateModel template = s.get();
        Map<Long, PageDimPropEntry> dim2Entry = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            DynamicObject dimDyo = row.getDynamicObject("pagepropdim");
            // Rows with no dimension are skipped.
            if (dimDyo == null) {
                continue;
            }
            long dimId = dimDyo.getLong("id");
            PageDimPropEntry entry = dim2Entry.get(dimId);
            // The first row of a dimension sets the entry's id, seq and dimension; later rows of
            // that dimension only add values.
            if (entry == null) {
                entry = new PageDimPropEntry(template);
                entry.setId(row.getLong("id"));
                entry.setSeq(row.getInt("seq"));
                entry.setDimension(loadDimension(dimDyo));
                dim2Entry.put(dimId, entry);
            }
            MembProperty membProperty = new MembProperty();
            DynamicObject valueDyo = row.getDynamicObject("membprop");
            // A row with no value still adds a MembProperty, which then carries only the property
            // and the scope.
            if (valueDyo != null) {
                membProperty.loadSimpleDynamicObject(valueDyo);
            }
            DynamicObject propDyo = row.getDynamicObject("property");
            if (propDyo != null) {
                CustomProperty cp = new CustomProperty();
                cp.loadSimpleDynamicObject(propDyo);
                membProperty.setCustomProperty(cp);
            }
            membProperty.setScope(row.getInt("propbound"));
            // Values keep row order, and the same value on two rows is added twice.
            entry.getAllMembProperties().add(membProperty);
        }
        List<PageDimPropEntry> entries = new ArrayList<>(dim2Entry.values());
        // Entries are ordered by the seq of their first row.
        entries.sort(Comparator.comparingInt(DynaEntryObject::getSeq));
        return entries;
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // Adds the property value list to the keys that the base check accepts.
        return super.isIncludeField(key) || PROPS.equals(key);
    }
}
