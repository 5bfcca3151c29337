/*
 * Typed view of one merged field entry, which is either an extension field or a dimension. The
 * fieldtype value tells a caller whether to read the extension field property or the dimension
 * property. All accessors go through named properties of the underlying dynamic object.
 */
package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * 扩展模型的字段分录：扩展字段（带 ExtField）与维度字段（带 Dimension）合并后的统一视图，
 * fieldtype 取 FieldTypeEnum 的类型值
 */
public class FieldEntry extends DynaEntityObject {
    private static final long serialVersionUID = 1L;

    /**
     * An unset type reads as 0 rather than null, so a switch on it reaches the case for 0 or the
     * default case.
     */
    public int getFieldType() {
        Integer type = get("fieldtype");
        return type == null ? 0 : type;
    }

    public void setFieldType(int fieldType) {
        put("fieldtype", fieldType);
    }

    public ExtField getExtField() {
        return get("extfield");
    }

    public void setExtField(ExtField extField) {
        put("extfield", extField);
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
