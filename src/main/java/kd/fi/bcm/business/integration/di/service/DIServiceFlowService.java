/*
 * Runs the scheme's service flow through the isc IscFlowService and waits for its result.
 * callServiceFlow builds ordered inputs from the scheme's parameter entries and the dimension
 * mapping filters. Before starting, it uses di_flowexestatus rows, keyed by call batch and
 * execution record, so that schemes in one batch with the same flow number and inputs normally let
 * the first claimant run the flow while the rest wait and reuse its outcome. A distributed lock
 * guards that claim. A check against other batches refuses to start while an identical flow is
 * still running. A started flow is polled every five seconds, and the scheme's status row is set
 * to END or FAIL.
 */
package kd.fi.bcm.business.integration.di.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.FlowStatusEnum;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 服务流程执行类
 **/
public class DIServiceFlowService {

    /**
     * Pause in milliseconds used by all three wait loops: flow state polling, lock retries and
     * waiting for another scheme's flow.
     */
    private final static int SLEEP_TIME = 5000; // 休眠5秒

    /** 
    * 服务流程执行日志
    */
    private static final Log log = LogFactory.getLog(DIServiceFlowService.class);

    /**
     * Scheme record; its serviceflow reference names the flow to start, and its entryentity rows
     * supply the ordered flow parameters.
     */
    private DynamicObject scheme;// 集成方案

    /**
     * Read only by getMappingParams, which turns the cell info of every filter into per-dimension
     * inputs.
     */
    private Map<String, List<DimMappingFilter>> filterMap;// 过滤关系

    /**
     * Carries callid, selfExeId and serviceParam; missing or zero ids turn off both status
     * tracking and duplicate checks.
     */
    private Map<String, Object> otherParam;// 额外参数

    public DIServiceFlowService(DynamicObject scheme,Map<String, List<DimMappingFilter>> filterMap,Map<String, Object> otherParam) {
        this.scheme = scheme;
        this.filterMap = filterMap;
        this.otherParam = otherParam;
    }
    /**
    * 调用服务流程
    */
    public String callServiceFlow() {
        // 服务流程信息
        DynamicObject serviceFlow = scheme.getDynamicObject("serviceflow");
        // A scheme with no service flow does nothing and yields an empty message.
        if (serviceFlow == null) {
            return "";
        }
        String name = serviceFlow.getString("name");
        String number = serviceFlow.getString("number");
        // A disabled flow stops the integration with an error before any status row is touched.
        if (!serviceFlow.getBoolean("enable")) {
            throw new KDBizException(ResManager.loadKDString("服务流程[%s]未启用","XExtendIntegrationService_0",
                    "fi-bcm-business", name));
        }
        // 构造入参
        List<Object> inputs = getInputs();
        // Call batch and execution record ids; together they locate this scheme's di_flowexestatus
        // row. The casts require Long values when the keys are present.
        Long callid= (Long) otherParam.get("callid");
        Long selfExeId= (Long) otherParam.get("selfExeId");
        // 检查相同服务流程是否已由其他方案执行
        Pair<Boolean,String> isCall=  checkServiceFlow(number, inputs, callid, selfExeId);
        // p1 false means another scheme in the same batch already completed the identical flow; p2
        // holds that scheme's number, and nothing is started here.
        if(!isCall.p1){
            return String.format(ResManager.loadKDString("此次集成由相同服务流程的集成方案%1$s执行，当前方案不需要执行。调用批次号为：%2$s。","XExtendIntegrationService_12",
                    "fi-bcm-business"), isCall.p2,callid);
        }
        // serviceParam is appended only after the duplicate check, so it is not part of the key
        // compared there, and only when the global switch isSendServiceParam is on.
        String serviceParam = (String) otherParam.get("serviceParam");
        if (serviceParam != null && ConfigServiceHelper.getGlobalBoolParam("isSendServiceParam")) {
            Map<String, List<String>> item = new HashMap<>(16);
            item.put("in", Lists.newArrayList(serviceParam));
            inputs.add(item);
        }
        // 调用服务流程并拿到运行结果
        StopWatch sw = new StopWatch();
        sw.start();
        long id;
        try {
            // With no inputs the flow is started with its number alone; the returned object is
            // unboxed as the flow instance id, so it must be a Long.
            if (inputs.isEmpty()) {
                id = (long) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start",
                        new Object[]{serviceFlow.getString("number")});
            } else {
                id = (long) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start",
                        new Object[]{serviceFlow.getString("number"), inputs});
            }
        }catch(Exception e){
            // A failed start marks this scheme's row FAIL, so schemes of the batch waiting on it
            // stop instead of polling; the original exception is then rethrown.
            updateFlowStatus(callid, selfExeId, FlowStatusEnum.FAIL.getValue());
            throw e;
        }
        QFilter callidQf = new QFilter("callid", "=", callid);
        QFilter exeidQf = new QFilter("exeid", "=", selfExeId);
        // Store the started flow instance id on this scheme's status row. checkLastBat uses it to
        // query the flow's state from a later batch. A run without call batch or execution id has no row.
        DynamicObject data = BusinessDataServiceHelper.loadSingle("di_flowexestatus", "flow", new QFilter[]{callidQf,exeidQf});
        if (data != null) {
            data.set("flow",id);
            SaveServiceHelper.update(data);
        }

        log.info("DIImportDataService callServiceFlow: "+name+" param: "+inputs);
        Map<String, Object> result;
        // Polls with no iteration limit; any state other than Failed, Complete and Terminated,
        // such as Running, only leads to another five-second sleep.
        while (true) {
            result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb",
                    "IscFlowService", "getState", new Object[]{id});
            // A reply without a state leaves the loop and falls through to the failure at the end,
            // which reports the whole reply.
            if (!result.containsKey("state") || result.get("state") == null) {
                break;
            }
            String state = (String) result.get("state");
            // 服务流程执行失败，抛出错误信息
            if ("Failed".equals(state)) {
                updateFlowStatus(callid, selfExeId, FlowStatusEnum.FAIL.getValue());
                throw new KDBizException(String.format(ResManager.loadKDString("服务流程[%1$s]执行失败：%2$s",
                        "XExtendIntegrationService_2", "fi-bcm-business"), name, result.get("output")));
            }
            if ("Complete".equals(state)) {
                // The split is taken at completion, so the reported time covers start through
                // completion, including every polling sleep.
                sw.split();
                String spendTime = String.format(ResManager.loadKDString("服务流程执行耗时：%1$s，传递参数：%2$s。",
                        "XExtendIntegrationService_6", "fi-bcm-business"), sw.toSplitString(),
                        SerializationUtils.toJsonString(inputs));
                String callIdStr = String.format(ResManager.loadKDString("调用批次号为:%s;",
                        "XExtendIntegrationService_11", "fi-bcm-business"), callid);
                String output = String.format(ResManager.loadKDString("服务流程执行结果：%s。",
                        "XExtendIntegrationService_7", "fi-bcm-business"), result.get("output"));
                StringBuilder sb = new StringBuilder();
                // Result text is the elapsed time and JSON inputs, then the batch id, a newline
                // and the flow's output.
                sb.append(spendTime).append(callIdStr).append("\n").append(output);
                sw.stop();
                // END releases schemes of this batch waiting in checkServiceFlow; they return
                // false with this scheme's number.
                updateFlowStatus(callid, selfExeId, FlowStatusEnum.END.getValue());
                log.info("DIImportDataService callServiceFlow: "+name+" res: "+result);
                return sb.toString();
            }else if("Terminated".equals(state)){
                updateFlowStatus(callid, selfExeId, FlowStatusEnum.FAIL.getValue());
                throw new KDBizException(String.format(ResManager.loadKDString("服务流程“%s”已撤销。",
                        "XExtendIntegrationService_4", "fi-bcm-business"), name));
            }
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                // Interruption is rethrown as a business error carrying only the exception
                // message, and the status row is left unchanged.
                throw new KDBizException(e.getMessage());
            }
        }
        updateFlowStatus(callid, selfExeId, FlowStatusEnum.FAIL.getValue());
        throw new KDBizException(String.format(
                ResManager.loadKDString("服务流程[%1$s]执行失败：%2$s",
                        "XExtendIntegrationService_2", "fi-bcm-business"), name, result));
    }

    /**
     * Sets the status on the row found by call batch and execution record. It throws if that row
     * is gone, for example after a manual reset. A run without call batch or execution id has no row.
     */
    private void updateFlowStatus(Long callid, Long selfExeId,String status) {
        if(callid==null || callid==0 || selfExeId==null || selfExeId==0){
            return;
        }
        QFilter callidQf = new QFilter("callid", "=", callid);
        QFilter exeidQf = new QFilter("exeid", "=", selfExeId);
        // The id is queried first and the full object loaded by it, so only the status field of
        // that row is changed and saved.
        DynamicObject data = QueryServiceHelper.queryOne("di_flowexestatus", "id", new QFilter[]{callidQf, exeidQf});
        if(data==null){
            throw new KDBizException(String.format(ResManager.loadKDString("执行失败，些次集成可能被手工重置。","XExtendIntegrationService_14",
                    "fi-bcm-business")));
        }
        DynamicObject dataAll = BusinessDataServiceHelper.loadSingle(data.getLong("id"), "di_flowexestatus");
        dataAll.set("status",status);
        SaveServiceHelper.update(dataAll);
    }


    /**
     * Decides whether this scheme starts the flow itself: p1 true means run it; p1 false means
     * another scheme of this batch already completed the same flow number and inputs, with that
     * scheme's number in p2. It can block for a long time while waiting on another scheme. It
     * throws if that scheme failed or if an identical flow from another batch is still running.
     */
    private Pair<Boolean,String> checkServiceFlow(String name, List<Object> inputs, Long callid, Long selfExeId) {
        if(callid==null || callid==0 || selfExeId==null || selfExeId==0){ // 无调用批次号或执行记录时不查重
            return Pair.onePair(true,"");
        }
        // Inputs are compared as JSON text; text longer than 150 characters is replaced by
        // StringUtils.stringToMD5 of it, so identical inputs still give identical keys.
        String inputsStr = JSON.toJSONString(inputs);//输入参数的md5或字符串
        if (inputsStr.length() > 150) {// 过长时取md5
            inputsStr=StringUtils.stringToMD5(inputsStr);
        }
        // 可以先检查下最后一批在跑中的数据
        checkLastBat(name, inputsStr, callid);
        long statusId=0;
        // Six attempts, with i from 0 to 5, to claim the slot; -1 from tryExecute means the lock
        // was busy and costs a five-second sleep.
        for (int i = 0; i <= 5; i++) {
            log.info("tryExecute:"+i);
            statusId = tryExecute(name, inputsStr, callid, selfExeId);
            if (statusId!=-1) {
                if (statusId==0) {// 第一次
                    return Pair.onePair(true,"");
                }else{
                    // 相同服务流程的集成方案，等待服务流程执行完成
                    for (int j = 0; j <= 1200; j++) {
                        log.info("FlowStatusEnum_end:"+j);
                        // Polls the claimant's row, whose id tryExecute returned, up to 1201 times
                        // at five seconds each, about 100 minutes.
                        DynamicObject data = BusinessDataServiceHelper.loadSingle(statusId, "di_flowexestatus");
                        // On END, the other scheme's execution record gives its scheme number,
                        // which is returned so the caller skips the flow.
                        if (FlowStatusEnum.END.getValue().equals(data.getString("status"))) {
                            long exeid = data.getLong("exeid");
                            DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "scheme.number", new QFilter("id","=",exeid).toArray());
                            return Pair.onePair(false,scheme.getString("scheme.number"));
                        }else if (FlowStatusEnum.FAIL.getValue().equals(data.getString("status"))) {
                            long exeid = data.getLong("exeid");
                            DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "scheme.number", new QFilter("id","=",exeid).toArray());
                            throw new KDBizException(String.format(ResManager.loadKDString("此次集成由相同服务流程的集成方案%1$s执行失败，集成终止。",
                                    "XExtendIntegrationService_13", "fi-bcm-business"), scheme.getString("scheme.number")));
                        }
                        try {
                            Thread.sleep(SLEEP_TIME);
                        } catch (InterruptedException e) {
                            throw new KDBizException(e.getMessage());
                        }
                    }
                    // If the claimant reaches neither END nor FAIL in time, this scheme goes on to
                    // run the flow itself.
                    return Pair.onePair(true,"");
                }
            }else{
                try {
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        // 重试结束后自行执行
        return Pair.onePair(true,"");
    }

    // 占位一次运行
    private long tryExecute(String name, String inputsStr, Long callid, Long selfExeId) {
        // The lock name joins batch id, flow number and input key, so only schemes claiming the
        // same flow with the same inputs in the same batch contend. A failed tryLock returns -1 at
        // once, and the lock is released when the try block ends.
        try (DLock ll= DLock.create("checkServiceFlow"+callid+name+inputsStr).fastMode()){
            if(ll.tryLock()){
                QFilter numberQf = new QFilter("flownumber", "=", name);
                QFilter inputQf = new QFilter("param", "=", inputsStr);
                QFilter callidQf = new QFilter("callid", "=", callid); // 查本批数据
                QFilter statusQf = new QFilter("status", "in", new String[]{FlowStatusEnum.RUNNING.getValue(),FlowStatusEnum.END.getValue(),FlowStatusEnum.FAIL.getValue()}); // 状态为正在执行、正常执行完成或执行失败的记录可以复用（调用批次号，流程入参，流程编码，状态）
                // Any row of this batch with the same flow number and input key in RUNNING, END or
                // FAIL marks an earlier claimant; its id is returned so the caller can wait on it.
                DynamicObject query = QueryServiceHelper.queryOne("di_flowexestatus", "id, exeid", new QFilter[]{numberQf,inputQf,callidQf,statusQf});
                QFilter exeidQf = new QFilter("exeid", "=", selfExeId); // 调用id和执行记录id可以定位当前行
                // This scheme's own row is found by batch and execution record and is updated in
                // either branch.
                DynamicObject data = QueryServiceHelper.queryOne("di_flowexestatus", "id", new QFilter[]{callidQf,exeidQf});
                DynamicObject dataAll = BusinessDataServiceHelper.loadSingle(data.getLong("id"), "di_flowexestatus");
                if(query==null){//没有相同服务流程的集成方案，可以继续走
                    // First claimant: marking the row RUNNING makes later callers with the same
                    // key find it and wait; 0 signals that this scheme runs the flow.
                    dataAll.set("status",FlowStatusEnum.RUNNING.getValue());
                    SaveServiceHelper.update(dataAll);
                    return 0L;
                }else{
                    // 如果存在对应的数据，当前方案不需要执行
                    dataAll.set("status",FlowStatusEnum.NONEED.getValue());
                    SaveServiceHelper.update(dataAll);
                    return query.getLong("id");
                }
            }else{
                return -1;
            }
        }
    }

    /**
    * 检查存在在跑数据
    */
    private void checkLastBat(String name, String inputsStr, Long callid) {
        // Looks in other batches for a row with the same flow number and input key whose exestatus
        // is START, a field separate from status.
        QFilter numberQf = new QFilter("flownumber", "=", name);
        QFilter inputQf = new QFilter("param", "=", inputsStr);
        QFilter callidQf = new QFilter("callid", "!=", callid); // 不包含本批数据
        QFilter statusQf = new QFilter("exestatus", "=", FlowStatusEnum.START.getValue()); // 执行状态为开始（调用批次号，流程入参，流程编码，状态）
        // Only one such row is examined, together with the flow instance id that callServiceFlow
        // stored on it.
        DynamicObject query = QueryServiceHelper.queryOne("di_flowexestatus", "exeid,id,flow", new QFilter[]{numberQf,inputQf,callidQf,statusQf});
        if (query != null) {// 检测到有在跑的,根据flow查流程状态
            long flow = query.getLong("flow");
            // A zero flow id means no instance was recorded, and the row is left as it is.
            if(flow!=0){
                Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb","IscFlowService", "getState", new Object[]{flow});
                if(result!=null  && "Running".equals(result.get("state"))){// 如果是执行中的话
                    // A running instance blocks this integration with an error naming that row's
                    // scheme.
                    DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "scheme.number", new QFilter("id","=",query.getLong("exeid")).toArray());
                    throw new KDBizException(String.format(ResManager.loadKDString("相同服务流程的集成方案%1$s正在执行，需执行结束后可再次执行。",
                            "XExtendIntegrationService_10", "fi-bcm-business"), scheme.getString("scheme.number")));
                }else{// 否则将执行状态改为结束
                    // Any other reply, including null, marks the stale row's exestatus END so
                    // later checks skip it.
                    DynamicObject log = BusinessDataServiceHelper.loadSingle(query.getLong("id"), "di_flowexestatus");
                    log.set("exestatus",FlowStatusEnum.END.getValue());
                    SaveServiceHelper.save(new DynamicObject[]{log});
                }
            }
        }
    }

    /**
     * Entry rows with flowparam of zero or less are removed from the scheme's own collection, and
     * the rest are sorted by flowparam ascending. Each parameter name becomes one input: its
     * mapping from getMappingParams when the name matches a target dimension, otherwise in mapped
     * to its default value. Example: rows (2, entity, E1) and (1, account, X), with a mapping only
     * for entity, give [in:[X], mapping of entity].
     */
    public List<Object> getInputs() {
        List<Object> inputs = new ArrayList<>();
        DynamicObjectCollection methodParams = scheme.getDynamicObjectCollection("entryentity");
        if (methodParams != null && !methodParams.isEmpty()) {
            methodParams.removeIf(e -> e.getInt("flowparam") <= 0);
        }
        if (methodParams == null || methodParams.isEmpty()) {
            return inputs;
        }
        Map<String, Object> defaultValue = new LinkedHashMap<>(16);
        methodParams.sort(Comparator.comparingInt(o -> o.getInt("flowparam")));
        for (DynamicObject methodParam : methodParams) {
            // The LinkedHashMap keeps sorted order; a repeated parameter name keeps its first
            // position but takes the later default value.
            defaultValue.put(methodParam.getString("paramname"), methodParam.getString("defaultvalue"));
        }
        Map<String, Map<String, List<String>>> mappingParams = getMappingParams();
        defaultValue.forEach((paramName, v) -> {
            Map<String, List<String>> mappingParam = mappingParams.get(paramName);
            if (mappingParam == null) {
                Map<String, List<String>> item = new HashMap<>(16);
                item.put("in", Lists.newArrayList(v.toString()));
                inputs.add(item);
            } else {
                inputs.add(mappingParam);
            }
        });
        return inputs;
    }

    /**
     * Groups the cell info of every filter by target dimension. Within a dimension, values under
     * the same original key are collected into one list; for example, cells for entity with in=A
     * and in=B give entity mapped to in=[A, B].
     */
    private Map<String, Map<String, List<String>>> getMappingParams() {
        Map<String, Map<String, List<String>>> result = new HashMap<>(16);
        filterMap.forEach((k, v) -> v.forEach(dimMappingFilter -> dimMappingFilter.getCellInfo().forEach(f -> {
            String targetDim = f.getTargetDim();
            result.computeIfAbsent(targetDim, m -> new HashMap<>());
            Map<String, List<String>> temp = result.get(targetDim);
            // The first value for a key starts a new list; later values are appended to that
            // existing list, which the merge then keeps.
            f.getOriginalValue().forEach((key, value) -> temp.merge(key, Lists.newArrayList(value), (v1, v2) -> {
                List<String> cellValue = temp.get(key);
                cellValue.add(value);
                return cellValue;
            }));
        })));
        return result;
    }
}
