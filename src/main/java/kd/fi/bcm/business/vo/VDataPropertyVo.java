/*
 * Property condition row: when a property is set, its column part becomes a bracketed, escaped
 * number.property pair and toMap adds the property; with no property set, it writes as a plain
 * base row.
 */
package kd.fi.bcm.business.vo;

import java.util.Map;

/**
 * A property (name, number or custom property) of a dimension's members, filtered by value.
 */
public class VDataPropertyVo extends VDataRowVo {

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
        // Escaping both parts keeps a dot in the number or the property from being read as the
        // separator.
        return "[" + VDataFormulaVo.escape(getNumber()) + "." + VDataFormulaVo.escape(property) + "]";
    }

    @Override
    Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        map.put("property", property);
        return map;
    }
}
