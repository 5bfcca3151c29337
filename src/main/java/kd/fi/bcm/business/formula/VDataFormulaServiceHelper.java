/*
 * Calls the formula microservice by method name and parses the JSON reply with fastjson into value
 * objects. Both public reads go through invoke, which unwraps the reply map into JSON text or
 * null.
 */
package kd.fi.bcm.business.formula;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.vo.EPMDataVo;
import kd.fi.bcm.business.vo.EbDimVo;

/**
 * Reads the structure of outside data sources for V_DATA formulas from the formula service
 * ("epm"/"far" FormulaMsService), which answers {"ret": Boolean, "msg", "result": JSON text}.
 */
public class VDataFormulaServiceHelper {

    private static final String SERVICE = "FormulaMsService";

    private VDataFormulaServiceHelper() {
    }

    /**
     * The dimensions of a budget model.
     */
    public static List<EbDimVo> getDim(String cube, String ebModelNum) {
        String json = invoke("getEbDims", cube, ebModelNum);
        // A missing reply or result gives an empty list, not null.
        return json == null ? Collections.emptyList() : JSON.parseArray(json, EbDimVo.class);
    }

    /**
     * The fields of a data-management model.
     */
    public static EPMDataVo getEPMDataModel(String extNum, String modelNum) {
        String json = invoke("getEPMDataModel", extNum, modelNum);
        // Here the same case gives null, so callers must check for it.
        return json == null ? null : JSON.parseObject(json, EPMDataVo.class);
    }

    @SuppressWarnings("unchecked")
    private static String invoke(String method, Object... args) {
        Map<String, Object> res = (Map<String, Object>) DispatchServiceHelper.invokeBizService("epm", "far", SERVICE, method, args);
        if (res == null) {
            return null;
        }
        // Only an explicit Boolean false fails. A missing or non-Boolean ret counts as success,
        // and the result is read.
        if (res.get("ret") instanceof Boolean && !(Boolean) res.get("ret")) {
            throw new KDBizException(String.valueOf(res.get("msg")));
        }
        Object result = res.get("result");
        // A result that is already text is used as is. Any other object is serialized back to
        // JSON, so both callers always parse a string.
        return result == null ? null : result instanceof String ? (String) result : JSON.toJSONString(result);
    }
}
