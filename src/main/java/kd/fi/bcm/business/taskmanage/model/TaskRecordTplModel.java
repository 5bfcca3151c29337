/*
 * Model of a template-range exception row in bcm_taskrecord_tplentity. loadDynaObj2Model copies
 * the row into keys, turning every reference into an id through idOf and storing the entity id as
 * text; the getters read those keys, with 0 as the default for the numeric ones.
 */
package kd.fi.bcm.business.taskmanage.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * 任务活动的模板范围例外-model（bcm_taskrecord_tplentity）
 */
public class TaskRecordTplModel extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public TaskRecordTplModel() {
        setDataEntityNumber("bcm_taskrecord_tplentity");
    }

    /**
     * The excepted organization's id, as text.
     */
    public String getEntity() {
        return get("entity");
    }

    /**
     * The defined property value of the range, 0 when none.
     */
    public Long getPropertyvalue() {
        return get("definedpropertyvalue", 0L);
    }

    /**
     * The member range code (memrangdecombo).
     */
    public String getRange() {
        return get("memrangdecombo");
    }

    public Long getTemplate() {
        return get("template", 0L);
    }

    public void loadDynaObj2Model(DynamicObject dyna) {
        // Every listed property is read; none is treated as optional here.
        setId(dyna.getLong("id"));
        put("model", idOf(dyna, "model"));
        put("activity", idOf(dyna, "activity"));
        put("definedproperty", idOf(dyna, "definedproperty"));
        put("definedpropertyvalue", idOf(dyna, "definedpropertyvalue"));
        put("memrangdecombo", dyna.getString("memrangdecombo"));
        put("effectway", dyna.getString("effectway"));
        // Kept as text, so a missing entity becomes "0".
        put("entity", String.valueOf(idOf(dyna, "entity")));
        put("template", idOf(dyna, "template"));
        put("type", dyna.getString("type"));
    }

    /**
     * A referenced object gives its id and a number gives its long value; null or empty text gives
     * 0, and any other text must be numeric or Long.valueOf throws.
     */
    private static Long idOf(DynamicObject dyna, String prop) {
        Object v = dyna.get(prop);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.valueOf(v.toString());
    }
}
