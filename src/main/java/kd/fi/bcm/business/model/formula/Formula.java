/*
 * Reads a released formula definition map into its parameter list and its link method map.
 */
package kd.fi.bcm.business.model.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The definition of a report formula as released in the formula resources: its parameters (each
 * with number and type) and its link method.
 */
public class Formula {

    private final List<Map<String, Object>> param;
    private final Map<String, String> linkMethod;

    @SuppressWarnings("unchecked")
    public Formula(Map<String, Object> definition) {
        Object params = definition.get("param");
        // A missing or non-list "param" gives an empty list instead of null. The cast does not
        // check the element types.
        this.param = params instanceof List ? (List<Map<String, Object>>) params : new ArrayList<>();
        Object link = definition.get("linkMethod");
        // Likewise, a missing or non-map "linkMethod" gives an empty map.
        this.linkMethod = link instanceof Map ? (Map<String, String>) link : new HashMap<>();
    }

    public List<Map<String, Object>> getParam() {
        return param;
    }

    public Map<String, String> getLinkMethod() {
        return linkMethod;
    }
}
