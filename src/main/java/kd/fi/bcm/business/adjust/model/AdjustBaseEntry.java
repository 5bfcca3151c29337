/*
 * Extends the dimension-member pair entry with a reference to its owning adjustment or template,
 * stored through put under the key "template", and with a helper that copies a basic data row's
 * id, name, number and entity name into an entry object.
 */
package kd.fi.bcm.business.adjust.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;
import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * Base of the dimension entries of an adjustment or adjustment template: a dimension with its
 * member, belonging to the adjustment (or template) it was created for.
 */
public class AdjustBaseEntry extends DimAndMemberPareEntry {

    private static final long serialVersionUID = 1L;

    private static final String TEMPLATE = "template";

    public AdjustBaseEntry(DynaEntityObject adjust) {
        put(TEMPLATE, adjust);
    }

    /** The adjustment or adjustment template the entry belongs to. */
    public DynaEntityObject getTemplate() {
        return get(TEMPLATE);
    }

    /** Loads id, name, number and entity of a basic data row into an entry object. */
    protected void loadSimpleDynamicObject(DynaEntityObject target, DynamicObject d) {
        target.setId(d.getLong("id"));
        target.setName(d.getString("name"));
        target.setNumber(d.getString("number"));
        target.setDataEntityNumber(d.getDataEntityType().getName());
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // Adds dimension and member to the fields the parent accepts, keeping everything the
        // parent already includes.
        return super.isIncludeField(key) || "dimension".equals(key) || "member".equals(key);
    }
}
