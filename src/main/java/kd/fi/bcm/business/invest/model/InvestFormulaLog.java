/*
 * Collects investment-formula trace entries per thread and ships them as MQ messages.
 * createLogPoint binds or reuses the thread's instance with model, scenario, year, period, entity
 * and template ids. addErrorLog and addTipLog append detail maps only while such a point exists.
 * publish serializes the buffered entries together with that context into a message, hands it to a
 * consumer on a pool thread and empties the buffer. Publishing happens each time 2000 entries
 * accumulate, on close, and in removeLogPoint before the thread binding is dropped.
 */
package kd.fi.bcm.business.invest.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.mq.consumer.MessageConsumerFactory;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

import org.apache.commons.compress.utils.Lists;

public class InvestFormulaLog implements AutoCloseable{
    /**
     * Holds the current thread's log; other threads never see it.
     */
    private static final ThreadLocal<InvestFormulaLog> tl = new ThreadLocal<>();

    private String logType;

    private Long modelId;

    private Long sceneId;

    private Long yearId;

    private Long periodId;

    private Long entityId;

    private long tempId;

    /**
     * Sent with each message: it is true for the first publish after createLogPoint, and publish
     * sets it false afterwards.
     */
    private boolean isDelete = true;

    private final List<Map<String, Object>> detailLogMsgList = Lists.newArrayList();

    private static InvestFormulaLog get() {
        return tl.get();
    }

    private static InvestFormulaLog getInstance() {
        return new InvestFormulaLog();
    }

    public static void createLogPoint(String logType, long modelId, Long sceneId, long yearId,
                                      long periodId, long entityId, long tempId) {
        // Reusing an existing instance resets its context and clears its buffer, so entries not
        // yet published are discarded.
        InvestFormulaLog newLog = exist() ? get() : getInstance();
        newLog.logType = logType;
        newLog.modelId = modelId;
        newLog.sceneId = sceneId;
        newLog.yearId = yearId;
        newLog.periodId = periodId;
        newLog.entityId = entityId;
        newLog.tempId = tempId;
        newLog.detailLogMsgList.clear();
        newLog.isDelete = true;
        tl.set(newLog);
    }

    public static void removeLogPoint() {
        // Flushes the remaining entries before unbinding. Afterwards addErrorLog and addTipLog do
        // nothing on this thread.
        publish();
        tl.remove();
    }

    public static boolean exist() {
        return get() != null;
    }

    public static void addErrorLog(String categorized, String relationtype, String shareholder, String investeecompany,
                                   String account,String pos, String formula, String errorMsg) {
        // Without a log point the entry is silently dropped.
        if (exist()) {
            get().addChildFormulaLog(DataCollectLogEnum.ERROR, categorized, relationtype, shareholder, investeecompany,account, pos, formula, errorMsg);
        }
    }

    public static void addTipLog(String categorized, String relationtype, String shareholder, String investeecompany,
                                 String account, String pos, String formula, String errorMsg) {
        if (exist()) {
            get().addChildFormulaLog(DataCollectLogEnum.TIP, categorized, relationtype, shareholder, investeecompany,account, pos, formula, errorMsg);
        }
    }

    public static void publish(){
        InvestFormulaLog curLogInfo = get();
        if(curLogInfo != null){
            // Building the message and clearing the buffer happen under the instance lock.
            synchronized (curLogInfo){
                MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_InvFormulaTraceLog);
                Map<String, Object> messageBody = new HashMap<>(16);
                messageBody.put("logType", curLogInfo.logType);
                messageBody.put("modelId", curLogInfo.modelId);
                messageBody.put("sceneId", curLogInfo.sceneId);
                messageBody.put("yearId", curLogInfo.yearId);
                messageBody.put("periodId", curLogInfo.periodId);
                messageBody.put("orgunit", curLogInfo.entityId);
                messageBody.put("userId", RequestContext.getOrCreate().getCurrUserId());
                messageBody.put("createTime", TimeServiceHelper.getTimeStamp());
                messageBody.put("tempId", curLogInfo.tempId);
                // The list is serialized to bytes here, before the clear below, so the
                // asynchronous consumer gets the entries as they are at this moment.
                messageBody.put("content", ObjectSerialUtil.toByteSerialized(curLogInfo.detailLogMsgList));
                messageBody.put("isDelete", curLogInfo.isDelete);
                msg.setSendMessage(messageBody);
                // The consumer runs on a pool thread, and the current thread does not wait for it.
                ThreadPoolService.runInThread(() -> MessageConsumerFactory.getConsumer(msg).onMessage(msg, null, false, null));
                curLogInfo.detailLogMsgList.clear();
                curLogInfo.isDelete = false;
            }
        }
    }

    private void addChildFormulaLog(DataCollectLogEnum logMsgType, String categorized, String relationtype,
                                    String shareholder, String investeecompany,
                                    String account,String pos, String formula, String errorMsg) {
        Map<String, Object> logMap = new HashMap<>(8);
        logMap.put("logMsgType", logMsgType.index);
        logMap.put("categorized", categorized);
        logMap.put("relationtype", relationtype);
        logMap.put("shareholder", shareholder);
        logMap.put("investeecompany", investeecompany);
        logMap.put("account", account);
        logMap.put("pos", pos);
        logMap.put("formula", formula);
        logMap.put("error", errorMsg);
        detailLogMsgList.add(logMap);
        // An equality check is enough because publish empties the buffer. For example, 4500
        // entries are sent at 2000 and at 4000, and the last 500 wait for close or removeLogPoint.
        if(detailLogMsgList.size() == 2000){
            publish();
        }
    }

    public static List<Map<String, Object>> getDetailLogMsgList(){
        // Returns the live buffer rather than a copy, or an immutable empty list when there is no
        // log point.
        return exist() ? get().detailLogMsgList : Collections.emptyList();
    }

    @Override
    public void close() throws Exception {
        publish();
    }
}
