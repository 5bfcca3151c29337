/*
 * Per-thread trace log that collects key/value tags about an adjustment recompute and sends them
 * as an MQ message. Callers get the thread's instance with get or bind one with set, fill the
 * context through the setters, and then add tags. The batch is sent when it reaches 1000 entries
 * and again on publish, which also unbinds the instance. close unbinds without sending.
 */
package kd.fi.bcm.business.adjust.trace.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheLoader;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.ThreadLocals;
import kd.fi.bcm.business.adjust.trace.TraceLog;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.mq.consumer.MessageConsumerFactory;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class AdjustDimOperationTraceLogImpl implements TraceLog {

    /**
     * Holds the current thread's instance; publish and close remove the binding.
     */
    private static final ThreadLocal<AdjustDimOperationTraceLogImpl> tl = ThreadLocals.create(AdjustDimOperationTraceLogImpl::new);

    private String specialSourceKey;
    private long modelId;
    private long sceneId;
    private long yearId;
    private long periodId;
    private List<String> dimKeys;
    private AdjustOperTypeEnum operTypeEnum;
    /**
     * Pending tags keyed by tag name. A repeated key overwrites its value and does not grow the
     * batch.
     */
    private final Map<String, Object> logQueueMap = new ConcurrentHashMap<>();

    public static AdjustDimOperationTraceLogImpl get() {
        return tl.get();
    }


    @Override
    public <T> void addTag(String key, CacheLoader<T> cacheLoader) {
        addTag(key,cacheLoader,true);
    }

    public static void set(AdjustDimOperationTraceLogImpl traceLog) {
        tl.set(traceLog);
    }

    @Override
    public <T> void addTag(String key, CacheLoader<T> cacheLoader, boolean isPutCache) {
        // With isPutCache false, the loader is never invoked and nothing is recorded. Null values
        // are stored as the text null, and BigDecimals as plain strings without trailing zeros, so
        // 12.500 becomes 12.5 and 100.00 becomes 100 rather than 1E+2.
        if (isPutCache) {
            Object val = cacheLoader.load();
            if (val == null) {
                val = "null";
            } else if (val instanceof BigDecimal) {
                val = ((BigDecimal) val).stripTrailingZeros().toPlainString();
            }

            logQueueMap.put(key, val);
            // Flushing early keeps each sent batch at about 1000 distinct keys instead of letting
            // one map keep growing.
            if (logQueueMap.size() >= 1000) {
                publishMQ();
            }
        }
    }

    @Override
    public void publish() {
        publishMQ();
        tl.remove();
    }

    private void publishMQ() {
        // Without a trace id for the current request, or with an empty batch, nothing is sent and
        // the pending tags are kept.
        if (StringUtils.isNotEmpty(getTraceId()) && !logQueueMap.isEmpty()) {
            synchronized (this) {
                MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_AdjustDimOperationLogMsg);
                Map<String, Object> messageBody = new HashMap<>(16);
                messageBody.put("modelId", modelId);
                messageBody.put("sceneId", sceneId);
                messageBody.put("yearId", yearId);
                messageBody.put("periodId", periodId);
                // An unset operation type is reported as the data lock check operation.
                messageBody.put("opertype", operTypeEnum == null ? AdjustOperTypeEnum.OLAPDATALOCKCHECK_OPERATION.getValue() : operTypeEnum.getValue());
                messageBody.put("dimKeys", dimKeys);
                messageBody.put("specialSourceKey", specialSourceKey);
                // The map is serialized here, on the calling thread, so the clear below cannot
                // change what the consumer receives.
                messageBody.put("content", ObjectSerialUtil.toByteSerialized(logQueueMap));
                messageBody.put("traceId", RequestContext.get().getTraceId());
                messageBody.put("createTime", TimeServiceHelper.getTimeStamp());
                msg.setSendMessage(messageBody);
                // The consumer for this message type is run on a pool thread, so sending does not
                // block the caller.
                ThreadPoolService.runInThread(() -> MessageConsumerFactory.getConsumer(msg).onMessage(msg, null, false, null));
                logQueueMap.clear();
            }
        }
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    public void setDimKeys(List<String> dimKeys) {
        this.dimKeys = dimKeys;
    }


    public void setOperTypeEnum(AdjustOperTypeEnum operTypeEnum) {
        this.operTypeEnum = operTypeEnum;
    }

    public void setSpecialSourceKey(String specialSourceKey) {
        this.specialSourceKey = specialSourceKey;
    }

    @Override
    public String getLogType() {
        return "adjustrecompute";
    }

    @Override
    public String getTraceId() {
        return RequestContext.get().getTraceId();
    }


    public List<String> getDimKeys() {
        return dimKeys;
    }

    @Override
    public void close() {
        tl.remove();
    }
}
