/*
 * Immutable pair of operator and value that becomes one entry of a row's filters list in the fetch
 * JSON.
 */
package kd.fi.bcm.business.vo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One comparison of a field condition: an operator and the value compared with.
 */
public class VDataFilterVo {

    private final String operator;
    private final String value;

    public VDataFilterVo(String operator, String value) {
        this.operator = operator;
        this.value = value;
    }

    Map<String, Object> toMap() {
        // The linked map keeps operator before value in the JSON.
        Map<String, Object> map = new LinkedHashMap<>(4);
        map.put("operator", operator);
        map.put("value", value);
        return map;
    }
}
