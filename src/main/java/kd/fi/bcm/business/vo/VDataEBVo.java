/*
 * Budget-model condition row that can point at a member property; with no property set, it writes
 * like the base row.
 */
package kd.fi.bcm.business.vo;

import java.util.Map;

/**
 * A dimension of a budget (EB) model, or a property of its members.
 */
public class VDataEBVo extends VDataRowVo {

    private String property;

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    /**
     * [number.property] when a property is set
     */
    @Override
    protected String chunkPrefix() {
        if (property == null || property.isEmpty()) {
            return super.chunkPrefix();
        }
        // Both parts are escaped, so a dot inside either one does not split them.
        return "[" + VDataFormulaVo.escape(getNumber()) + "." + VDataFormulaVo.escape(property) + "]";
    }

    @Override
    Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        map.put("property", property);
        return map;
    }
}
