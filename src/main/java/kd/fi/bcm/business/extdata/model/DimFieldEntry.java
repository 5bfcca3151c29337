/*
 * Typed view of one dimension field entry of an extension model. Each accessor reads or writes one
 * named property of the underlying dynamic object, so the property names here must match the
 * entity's fields.
 */
package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * 扩展模型的维度字段分录（bcm_extmodeldim）
 */
public class DimFieldEntry extends DynaEntityObject {
    private static final long serialVersionUID = 1L;

    public void setExtModelId(long extModelId) {
        put("extmodelid", extModelId);
    }

    public Dimension getDimension() {
        return get("dimension");
    }

    public void setDimension(Dimension dimension) {
        put("dimension", dimension);
    }

    public Integer getSeq() {
        return get("seq");
    }

    public void setSeq(Integer seq) {
        put("seq", seq);
    }

    public Boolean getIsNecessary() {
        return get("isnecessary");
    }

    public void setIsNecessary(Boolean isNecessary) {
        put("isnecessary", isNecessary);
    }

    public Boolean getUniqueCheck() {
        return get("uniquecheck");
    }

    public void setUniqueCheck(Boolean uniqueCheck) {
        put("uniquecheck", uniqueCheck);
    }
}
