/*
 * Describes a deferred call of a service method and carries it through the queue as JSON:
 * genSendMQFormatMessage writes the five fields, cast reads them back, and onMessage makes the
 * call through the platform's service dispatcher. The text carries no class names, so the
 * arguments come back as plain fastjson values.
 */
package kd.fi.bcm.common.mq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * A queue message that asks for a call of a service method (cloudId, appId, serviceName,
 * methodName, params): the consumer makes the call.
 */
public class MQMsServiceMessage {

    private final String cloudId;
    private final String appId;
    private final String serviceName;
    private final String methodName;
    private final Object[] params;

    public MQMsServiceMessage(String cloudId, String appId, String serviceName, String methodName, Object[] params) {
        this.cloudId = cloudId;
        this.appId = appId;
        this.serviceName = serviceName;
        this.methodName = methodName;
        // A null array becomes an empty one, so the dispatcher always gets an array and the JSON
        // always holds a params list.
        this.params = params == null ? new Object[0] : params;
    }

    /** The message of a JSON text; a text that names no service method gives a message whose call fails. */
    public static MQMsServiceMessage cast(String text) {
        // Text that is not a JSON object makes parseObject throw; fields that are missing become
        // null.
        JSONObject json = JSON.parseObject(text);
        // A missing params key means no arguments; the elements come back as fastjson values, for
        // example a long 7 as Integer 7 and an object as a JSONObject, not as their original
        // classes.
        JSONArray params = json.getJSONArray("params");
        return new MQMsServiceMessage(json.getString("cloudId"), json.getString("appId"), json.getString("serviceName"),
                json.getString("methodName"), params == null ? null : params.toArray());
    }

    /** Calls the service method. */
    public void onMessage(String messageId, boolean resend, MessageAcker acker) {
        // Exceptions from the call pass out of onMessage unchanged.
        DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
    }

    public String genSendMQFormatMessage() {
        // The true argument keeps insertion order, so the fields appear in the text in the order
        // they are put.
        JSONObject json = new JSONObject(true);
        json.put("cloudId", cloudId);
        json.put("appId", appId);
        json.put("serviceName", serviceName);
        json.put("methodName", methodName);
        json.put("params", params);
        return json.toJSONString();
    }
}
