/*
 * Collects the data for one batch call to an external formula service. Callers add each formula's
 * parameters under its uuid, merge in the common, reference and floating parameters and the
 * assist-dimension values, then call toJson. Repeated add calls merge, and a later value replaces
 * an earlier one for the same key.
 */
package kd.fi.bcm.business.formula.dispatch;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The request sent to an external formula service: the formulas' parameters by uuid and the
 * parameters common to all of them, as JSON.
 */
public class DispatchParams {

    private final String formulaName;

    private final Map<String, Object> formulaParams = new LinkedHashMap<>(16);

    private final Map<String, Object> commonParams = new LinkedHashMap<>(16);

    private final Map<String, Object> refParams = new LinkedHashMap<>(16);

    /**
     * Held by reference rather than copied, so changes the caller makes afterwards still appear in
     * the JSON.
     */
    private Map<?, ?> floatParam;

    private final Map<String, List<Object>> commonAssistDim = new LinkedHashMap<>(16);

    public DispatchParams(String formulaName) {
        this.formulaName = formulaName;
    }

    public String getFormulaName() {
        return formulaName;
    }

    public void addFormulaParam(String uuid, Object params) {
        formulaParams.put(uuid, params);
    }

    public void addCommonParam(Map<String, Object> params) {
        if (params != null) {
            commonParams.putAll(params);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void addRefParam(Map params) {
        if (params != null) {
            refParams.putAll(params);
        }
    }

    @SuppressWarnings("rawtypes")
    public void setFloatParam(Map floatParam) {
        this.floatParam = floatParam;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void addCommonAssistDim(HashMultimap assistDim) {
        if (assistDim != null) {
            // Each multimap key becomes a string and its values are copied into a list, so later
            // changes to the multimap are not seen. Keys that render as the same string, such as 1
            // and "1", keep the later one.
            assistDim.asMap().forEach((k, v) -> commonAssistDim.put(String.valueOf(k), new ArrayList<>((java.util.Collection<Object>) v)));
        }
    }

    /**
     * {"formulaName", "formulaParams": {uuid: [param, ...]}, "commonParams", "refParams",
     * "floatParams", "commonAssistDim"}; empty parts are left out.
     */
    public String toJson() {
        // The ordered JSONObject keeps keys in insertion order. formulaParams and commonParams are
        // always written, even when empty.
        JSONObject json = new JSONObject(true);
        json.put("formulaName", formulaName);
        json.put("formulaParams", formulaParams);
        json.put("commonParams", commonParams);
        if (!refParams.isEmpty()) {
            json.put("refParams", refParams);
        }
        if (floatParam != null && !floatParam.isEmpty()) {
            json.put("floatParams", floatParam);
        }
        if (!commonAssistDim.isEmpty()) {
            json.put("commonAssistDim", commonAssistDim);
        }
        return json.toJSONString();
    }
}
