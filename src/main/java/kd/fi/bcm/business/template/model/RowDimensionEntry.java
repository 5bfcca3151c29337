/*
 * Holds one row dimension of a template area and its members, mapped to the row member detail
 * entries. Saving goes through genMemberRows and loading through loadMembersByDimension, both on
 * the rowdimension, rowmembid and rowmembbound fields.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 区域行维度：一个维度及其成员（含范围）
 */
public class RowDimensionEntry extends BaseEntry implements ILoader<DynamicObjectCollection, List<RowDimensionEntry>, TemplateModel> {

    private static final long serialVersionUID = 1L;

    public RowDimensionEntry(TemplateModel template) {
        super(template);
        // Seeds an empty member list, so a new entry has a list to add members to.
        put(MEMBERS, new ArrayList<Member>());
        setDataEntityNumber("bcm_templateentity.areapositionentry.rowmembdetail");
    }

    public List<Member> getMembers() {
        return get(MEMBERS);
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        return genMemberRows(parent, incrementer, "rowdimension", "rowmembid", "rowmembbound");
    }

    @Override
    public List<RowDimensionEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<TemplateModel> s) {
        TemplateModel template = s.get();
        // The template is taken from the supplier once, outside the factory lambda, so every entry
        // loaded from the rows shares that same template.
        return loadMembersByDimension(rows, "rowdimension", "rowmembid", "rowmembbound", modelIdOf(s), () -> new RowDimensionEntry(template));
    }
}
