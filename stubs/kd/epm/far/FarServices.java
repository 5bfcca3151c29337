/*
 * Stand-in for the formula service of the analysis application (cloud epm, app far), which reads
 * outside data sources elsewhere: FormulaMsService takes each ask, keeps it in the store
 * (app_servicecall) and answers {ret: true, result} with no data: no value, no dimensions, a model
 * with no fields. The service dispatcher finds it here.
 */
package kd.epm.far;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.AppCalls;

public final class FarServices {

    private FarServices() {
    }

    public static class FormulaMsService {

        public Map<String, Object> getResult(String formula) {
            return answer("getResult", null, formula);
        }

        public Map<String, Object> getEbDims(String cube, String model) {
            return answer("getEbDims", "[]", cube, model);
        }

        public Map<String, Object> getEPMDataModel(String extNum, String model) {
            return answer("getEPMDataModel", "{}", extNum, model);
        }

        private static Map<String, Object> answer(String method, String result, Object... args) {
            AppCalls.record("epm/far/FormulaMsService", method, "Complete", args);
            Map<String, Object> answer = new HashMap<>(4);
            answer.put("ret", true);
            answer.put("result", result);
            return answer;
        }
    }
}
