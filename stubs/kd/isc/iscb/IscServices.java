/*
 * Stand-in for the integration cloud (cloud isc, app iscb), whose service flows and data copies run
 * on other machines: IscFlowService takes the start of a flow, keeps it in the store (app_servicecall)
 * and answers it complete, moving no data here (what a flow runs is designed in the cloud: the start
 * names no data copy and no execution); ISCDataCopyService registers a table of a data source
 * as a metadata schema (isc_metadata_schema). The service dispatcher finds each service here.
 */
package kd.isc.iscb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.AppCalls;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class IscServices {

    private IscServices() {
    }

    public static class IscFlowService {

        /** start(flow number[, inputs]): the id of the flow run it took. */
        public Long start(String number) {
            return AppCalls.record("isc/iscb/IscFlowService", "start", "Complete", number);
        }

        public Long start(String number, List<Object> inputs) {
            return AppCalls.record("isc/iscb/IscFlowService", "start", "Complete", number, inputs);
        }

        /** {state, output}: the state of the run and what it was asked; no state for an unknown run. */
        public Map<String, Object> getState(Long id) {
            DynamicObject run = AppCalls.find(id);
            Map<String, Object> state = new HashMap<>(4);
            state.put("state", run == null ? null : run.getString("state"));
            state.put("output", run == null ? null : run.getString("args"));
            return state;
        }
    }

    public static class ISCDataCopyService {

        /** syncMetaData(data source number, type, object name): the id of the object's metadata schema. */
        public Long syncMetaData(String dataSource, String type, String name) {
            AppCalls.record("isc/iscb/ISCDataCopyService", "syncMetaData", "Complete", dataSource, type, name);
            DynamicObject schema = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
            schema.set("number", name);
            schema.set("name", name);
            schema.set("group", QueryServiceHelper.queryOne("isc_data_source", "id", new QFilter("number", "=", dataSource).toArray())
                    .getLong("id"));
            SaveServiceHelper.save(new DynamicObject[] {schema});
            return schema.getLong("id");
        }
    }
}
