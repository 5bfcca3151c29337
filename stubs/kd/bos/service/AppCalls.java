/*
 * Stand-in store of the calls that the other applications' stand-ins (stubs/kd/isc, kd/epm/epdm,
 * kd/epm/epml, kd/epm/far, kd/ai/gai) take: each call is a row of app_servicecall with the service,
 * the method, its arguments as JSON and the state it answered.
 */
package kd.bos.service;

import java.util.Arrays;
import java.util.Date;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class AppCalls {

    public static final String ENTITY = "app_servicecall";

    private AppCalls() {
    }

    /** Keeps the call in the store; its id. */
    public static Long record(String service, String method, String state, Object... args) {
        DynamicObject call = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        call.set("service", service);
        call.set("method", method);
        call.set("args", JSON.toJSONString(Arrays.asList(args)));
        call.set("state", state);
        call.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {call});
        return call.getLong("id");
    }

    /** The call of that id, or null. */
    public static DynamicObject find(Long id) {
        return id == null ? null : BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }
}
