/*
 * Stand-in for the data platform (cloud epm, app epdm), whose ETL tasks, data models and batch runs
 * work on other machines: each service takes the call and keeps it in the store (app_servicecall);
 * a task run or a query is answered with the id of the kept call, a query with no rows, a model with
 * no fields. The service dispatcher finds each service here.
 */
package kd.epm.epdm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.service.AppCalls;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

public final class EpdmServices {

    private EpdmServices() {
    }

    public static class EtlTaskMsService {

        /** runningEtlTask2(task, parameters, extra): the id of the run it took. */
        public EPDMDataResponse<Object> runningEtlTask2(Long taskId, Map<String, Object> params, String extra) {
            EPDMDataResponse<Object> response = new EPDMDataResponse<>();
            response.setData(AppCalls.record("epm/epdm/EtlTaskMsService", "runningEtlTask2", "Running", taskId, params, extra));
            return response;
        }

        /** exeDIIntegrationBat(batch): the batch is taken. */
        public void exeDIIntegrationBat(String mqMap) {
            AppCalls.record("epm/epdm/EtlTaskMsService", "exeDIIntegrationBat", "Running", mqMap);
        }
    }

    public static class DataModelService {

        /** getQueryId(request): {qid: the id of the query it took}. */
        public EPDMDataResponse<Map<String, Object>> getQueryId(EPDMDataRequest request) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("qid", AppCalls.record("epm/epdm/DataModelService", "getQueryId", "Complete", request));
            EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>();
            response.setData(data);
            return response;
        }

        /** queryData(qid): no rows. */
        public EPDMDataResponse<List<Map<String, Object>>> queryData(Long qid) {
            AppCalls.record("epm/epdm/DataModelService", "queryData", "Complete", qid);
            return new EPDMDataResponse<>();
        }
    }

    public static class MainModelService {

        /** fields(parameters): no fields. */
        public EPDMDataResponse<List<Map<String, Object>>> fields(Map<String, Object> params) {
            AppCalls.record("epm/epdm/MainModelService", "fields", "Complete", params);
            EPDMDataResponse<List<Map<String, Object>>> response = new EPDMDataResponse<>();
            response.setData(new ArrayList<>());
            return response;
        }
    }
}
