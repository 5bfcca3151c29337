/*
 * Binds BaseEntry's grouping logic to the page member entry through pagedimension, pagemembid and
 * membbound. A page dimension therefore loads and writes the same way as a column dimension, only
 * with different field names.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 页面维度：一个维度及其成员（含范围）
 */
public class PageDimensionEntry extends BaseEntry implements ILoader<DynamicObjectCollection, List<PageDimensionEntry>, TemplateModel> {

    private static final long serialVersionUID = 1L;

    public PageDimensionEntry(TemplateModel template) {
        super(template);
        // The list must exist before loadMembersByDimension or genMemberRows reads it.
        put(MEMBERS, new ArrayList<Member>());
        setDataEntityNumber("bcm_templateentity.pagemembentry");
    }

    public List<Member> getMembers() {
        return get(MEMBERS);
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        return genMemberRows(parent, incrementer, "pagedimension", "pagemembid", "membbound");
    }

    @Override
    public List<PageDimensionEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<TemplateModel> s) {
        TemplateModel template = s.get();
        // The template is read once and captured by the factory, so every grouped entry shares it.
        // modelIdOf calls the supplier again for the model id.
        return loadMembersByDimension(rows, "pagedimension", "pagemembid", "membbound", modelIdOf(s), () -> new PageDimensionEntry(template));
    }
}
