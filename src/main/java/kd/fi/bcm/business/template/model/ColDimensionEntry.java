/*
 * Binds BaseEntry's dimension-and-members logic to the column detail lines of a template area,
 * naming the coldimension, colmembid and colmembbound fields for both loading and writing.
 * AreaRangeEntry calls it in both directions for every area.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 区域列维度：一个维度及其成员（含范围）
 */
public class ColDimensionEntry extends BaseEntry implements ILoader<DynamicObjectCollection, List<ColDimensionEntry>, TemplateModel> {

    private static final long serialVersionUID = 1L;

    public ColDimensionEntry(TemplateModel template) {
        super(template);
        // The list must exist before loadMembersByDimension or genMemberRows reads it.
        put(MEMBERS, new ArrayList<Member>());
        setDataEntityNumber("bcm_templateentity.areapositionentry.colmembdetail");
    }

    public List<Member> getMembers() {
        return get(MEMBERS);
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        return genMemberRows(parent, incrementer, "coldimension", "colmembid", "colmembbound");
    }

    @Override
    public List<ColDimensionEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<TemplateModel> s) {
        TemplateModel template = s.get();
        // The template is read once here and captured by the factory, so every grouped entry
        // shares it. modelIdOf calls the supplier again to get the model id for the cache lookups.
        return loadMembersByDimension(rows, "coldimension", "colmembid", "colmembbound", modelIdOf(s), () -> new ColDimensionEntry(template));
    }
}
