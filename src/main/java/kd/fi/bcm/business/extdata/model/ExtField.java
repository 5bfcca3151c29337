/*
 * Typed view of an extension field. The constructor fixes id, number and name; the other accessors
 * read and write named properties of the underlying dynamic object.
 */
package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * 扩展字段（bcm_extfield）：编码、名称、映射的存储列、数据类型、枚举项
 */
public class ExtField extends DynaEntityObject {
    private static final long serialVersionUID = 1L;

    public ExtField(long id, String number, String name) {
        setId(id);
        setNumber(number);
        setName(name);
    }

    public String getMapped() {
        return get("mapped");
    }

    public void setMapped(String mapped) {
        put("mapped", mapped);
    }

    public String getDataType() {
        return get("datatype");
    }

    public void setDataType(String dataType) {
        put("datatype", dataType);
    }

    /**
     * Maps a missing enum item to 0, so callers can test for 0 instead of null on fields without
     * an enum.
     */
    public long getEnumItemId() {
        Long id = get("enumitemid");
        return id == null ? 0L : id;
    }

    public void setEnumItemId(long enumItemId) {
        put("enumitemid", enumItemId);
    }
}
