/*
 * Drives one service run from start to bookkeeping. execute builds the service by reflection,
 * times and runs it, and catches any failure as a message. finish then updates the shared per-key
 * maps in the context's custom parameters under a distributed lock. When finish sees the last
 * service of a key, closeRecord writes the execution record and a collect log row. The context's
 * "consumer" is called only after the last service, and only when none of that key failed.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * Runs one integrate service of a context on the integrate thread pool and records the outcome.
 * The services of one org, scheme and currency share a counter ("servicenum"); the last one to
 * finish closes the execution record ("log") as success, or as failure when any service failed,
 * and writes the collect log. A failing service never throws to the pool.
 */
public class IntegrationNewServiceHelper {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(IntegrationNewServiceHelper.class);

    private IntegrationNewServiceHelper() {
    }

    public static void execute(IIntegrateContext ctx) {
        // A null error means success; it becomes non-null only in the catch block.
        String error = null;
        try {
            AbstractIntegrateService service = newService(ctx);
            // Stored as the start time just before the service runs.
            ctx.putCustomParam("startTime", System.currentTimeMillis());
            service.execute();
        } catch (Exception e) {
            // Business exceptions keep their own message. Any other exception becomes a message
            // built by ThrowableHelper, so the stored text is readable either way.
            error = e instanceof KDBizException ? e.getMessage() : ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30);
            log.error("--execute--\n" + e);
        }
        // finish runs after success and after failure, so every service counts itself off and the
        // last one can close the record.
        boolean last = finish(ctx, error);
        // last is true only for the final service of the key when no service of that key failed.
        // Success of this service alone is not enough.
        if (last && error == null) {
            Consumer<IIntegrateContext> consumer = ctx.getCustomParam("consumer");
            if (consumer != null) {
                consumer.accept(ctx);
            }
        }
    }

    private static AbstractIntegrateService newService(IIntegrateContext ctx) {
        try {
            // The class needs a public constructor taking IIntegrateContext. Any reflective or
            // constructor failure is logged and rethrown as a KDBizException naming the org and
            // scheme numbers, which execute then records as the error.
            return ctx.getServiceClass().getConstructor(IIntegrateContext.class).newInstance(ctx);
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.error("getServiceClass error", e);
            throw new KDBizException(String.format(ResManager.loadKDString("未找到服务：%s。",
                    "IntegrationNewServiceHelper_1", "fi-bcm-business", new Object[0]), ctx.getOrg().p2 + "--" + ctx.getSchema().p2));
        }
    }

    /**
     * Counts this service off under a lock per org, scheme and currency. The service that finished
     * last closes the execution record; that call returns true only when it was closed as success.
     */
    private static boolean finish(IIntegrateContext ctx, String errorMsg) {
        // The key joins the org, scheme and currency numbers with no separator: org "A1", scheme
        // "S", currency "CNY" give "A1SCNY". All shared map entries below derive from it.
        String key = ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2;
        try (DLock lock = DLock.create("fi.bcm." + IntegrationNewServiceHelper.class.getSimpleName() + "." + key + "log")) {
            // Waits up to 10000 ms for the lock and throws when it cannot get it. The
            // try-with-resources block releases the lock on every path.
            if (!lock.tryLock(10000)) {
                throw new KDBizException(ResManager.loadKDString("获取锁失败", "IntegrationNewServiceHelper_2", "fi-bcm-business", new Object[0]));
            }
            Map<String, Integer> insertCount = ctx.getCustomParam("insertCount");
            Integer count = ctx.getCustomParam("InsertOlapCount");
            if (insertCount != null && count != null) {
                // Each service adds its own insert count to the key's total: 120 and 80 from two
                // services give 200.
                insertCount.merge(key, count, Integer::sum);
            }
            Map<String, Integer> failNum = ctx.getCustomParam("servicefailnum");
            Map<String, String> failMsg = ctx.getCustomParam("servicefailMsg");
            if (errorMsg != null && failNum != null) {
                // Failures are counted under key+"fail", and their messages are joined with ";"
                // under key+"failMsg".
                failNum.merge(key + "fail", 1, Integer::sum);
                if (failMsg != null) {
                    String old = failMsg.getOrDefault(key + "failMsg", "");
                    failMsg.put(key + "failMsg", old.isEmpty() ? errorMsg : old + ";" + errorMsg);
                }
            }
            Map<String, Integer> serviceNum = ctx.getCustomParam("servicenum");
            int left = 0;
            // Without a counter map or an entry for the key, left stays 0 and this service is
            // treated as the last one.
            if (serviceNum != null && serviceNum.get(key) != null) {
                left = serviceNum.get(key) - 1;
                serviceNum.put(key, left);
            }
            // Other services of the key are still running, so the record stays open.
            if (left > 0) {
                return false;
            }
            // When the shared maps are missing, the totals fall back to this service's own error
            // and insert count.
            int failed = failNum == null ? (errorMsg == null ? 0 : 1) : failNum.getOrDefault(key + "fail", 0);
            String msg = failMsg == null ? errorMsg : failMsg.getOrDefault(key + "failMsg", errorMsg);
            int total = insertCount == null ? (count == null ? 0 : count) : insertCount.getOrDefault(key, 0);
            closeRecord(ctx, failed > 0 ? msg : null, total);
            // Returns true only when the record was closed as success, which is what lets execute
            // run the consumer.
            return failed == 0;
        }
    }

    private static void closeRecord(IIntegrateContext ctx, String errorMsg, int total) {
        Object logParam = ctx.getCustomParam("log");
        // The record is reloaded by the id of the object passed as "log", so it is updated from
        // its stored state.
        DynamicObject rec = logParam instanceof DynamicObject
                ? BusinessDataServiceHelper.loadSingle(((DynamicObject) logParam).getLong("id"), "bcm_isschemeexecuterec")
                : null;
        boolean success = errorMsg == null;
        int status = success ? CollectStatusEnum.SUCCESS.getValue() : CollectStatusEnum.FAIL.getValue();
        if (rec != null) {
            rec.set("collectstatus", status);
            // The check status is set only on success; after a failure it keeps the value it was
            // loaded with.
            if (success) {
                rec.set("checkstatus", CheckStatusEnum.SUCCESS.getValue());
            }
            rec.set("endtime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[] { rec });
        }
        DynamicObject collectLog = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
        collectLog.set("id", GlobalIdUtil.genGlobalLongId());
        collectLog.set("model", ctx.getModel().p1);
        collectLog.set("fy", ctx.getFy().p1);
        collectLog.set("period", ctx.getPeriod().p1);
        collectLog.set("scenario", ctx.getScene().p1);
        collectLog.set("currency", ctx.getCurrency().p1);
        collectLog.set("org", ctx.getOrg().p1);
        collectLog.set("scheme", ctx.getSchema().p1);
        // Both fields get a single space rather than being left unset.
        collectLog.set("dimmembers", " ");
        collectLog.set("datafrom", " ");
        String spend = ctx.getCustomParam("spendTimeMessage");
        // On success the text is the integrated row count followed by any timing text from the
        // service; on failure it is the joined error messages.
        collectLog.set("error", success
                ? String.format(ResManager.loadKDString("集成条数：%s;", "IntegrationNewServiceHelper_15", "fi-bcm-business", new Object[0]), total)
                        + (spend == null ? "" : spend)
                : errorMsg);
        collectLog.set("result", success ? ResManager.loadKDString("采集成功", "IntegrationNewServiceHelper_9", "fi-bcm-business", new Object[0]) : " ");
        collectLog.set("collector", RequestContext.get().getUserId());
        collectLog.set("collectorstate", status);
        collectLog.set("collecttime", TimeServiceHelper.now());
        // 0 when no execution record was passed in.
        collectLog.set("executerec", rec == null ? 0L : rec.getLong("id"));
        Boolean entry = ctx.getCustomParam("isEntryIntergate");
        // "B" only when the entry-integration flag is Boolean.TRUE; a missing or false flag gives
        // "A".
        collectLog.set("step", Boolean.TRUE.equals(entry) ? "B" : "A");
        SaveServiceHelper.save(new DynamicObject[] { collectLog });
    }
}
