/*
 * Runs a reconciliation check as a scheduled background task and reports the outcome through the
 * task's custom feedback data. execute reports initial progress, checks for a stop request, then
 * hands the task parameters to doChkByType. doChkByType deserializes the list of CalContext
 * objects from "ctxs" and branches on "type". It stores serialized results or error messages in a
 * feedback map that execute always sends in its finally block. Types 3 and 4 submit one
 * thread-pool job per context and block on a latch until every job has finished.
 */
package kd.fi.bcm.business.chkcheck.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 异步勾稽检查
 */
public class ChkCheckTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(ChkCheckTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }


    /**
     * Any exception escaping doChkByType is logged and swallowed. The finally block still sends
     * feedbackData, which may then hold only "type" or nothing at all.
     */
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        ResManager.loadKDString("执行勾稽检查中，请稍候。", "ChkCheckTask_0", "fi-bcm-business");
        Map<String, Object> feedbackData = new HashMap<>();
        feedbackProgress(10);
        try {
            // A stop request is checked once, before any check work starts.
            if (isStop()){
                stop();
            }
            doChkByType(map, feedbackData);
        } catch (Exception e) {
            LOG.error("--->执行勾稽检查任务失败：",e);
        } finally {
            //反馈执行结果
            feedbackCustomdata(feedbackData);
        }
    }

    private void doChkByType(Map<String, Object> map, Map<String, Object> feedbackData) {
        // The value under "type" must be an Integer. A missing key or wrong type throws here,
        // before the inner try, so execute's catch handles it and the feedback map is sent empty.
        int type = (int) map.get("type");
        feedbackData.put("type", map.get("type"));
        // "ctxs" holds the serialized context list as a string. A deserialization failure also
        // surfaces in execute rather than in the catches below.
        List<CalContext> ctxList = (List<CalContext>) ObjectSerialUtil.deSerializedBytes(map.get("ctxs").toString());
        try {
            if (1 == type) {//单组织单表勾稽检查
                // Type 1 checks only the first context. An empty list throws
                // IndexOutOfBoundsException, which the generic catch only logs, so the feedback
                // carries "type" but no "result".
                CheckResultenum Resultenum = ChkCheckServiceHelper.check(ctxList.get(0));
                feedbackData.put("result", ObjectSerialUtil.toByteSerialized(Resultenum));
            } else if (2 == type) {//当前组织多报表勾稽检查
                // Type 2 also uses the first context only, with the flag set to true. The result
                // map keyed by Pair is serialized whole into "result".
                Map<Pair<Long, Long>, CheckResultenum> chkResult = ChkCheckServiceHelper.check(ctxList.get(0), true);
                feedbackData.put("result", ObjectSerialUtil.toByteSerialized(chkResult));
            } else if (3 == type || 4 == type) {//多组织多表勾稽检查
                // 各线程并发写入，需线程安全
                List<String> errorMsg = Collections.synchronizedList(new ArrayList<>());
                // The latch count equals the number of contexts. For an empty list await returns
                // at once and no feedback beyond "type" is added.
                CountDownLatch countDownLatch = new CountDownLatch(ctxList.size());
                ctxList.forEach(ctx -> {
                    ThreadPoolService.runReportListChkThread(() -> {
                        try {
                            ChkCheckServiceHelper.check(ctx);
                        } catch (Exception e) {
                            // A failing context adds one message naming its org and the exception
                            // text, while the other contexts keep running.
                            errorMsg.add(String.format(ResManager.loadKDString("组织“%1$s”已经跳过勾稽检查，具体原因：%2$s。",
                                    "CheckUpChkReportPlugin_39", "fi-bcm-formplugin"), ctx.getOrg(), e.getMessage()));
                            LOG.error("chkCheck Error:" + e);
                        } finally {
                            // Counting down in finally ensures await is released even when a check
                            // throws.
                            countDownLatch.countDown();
                        }
                    });
                });
                try {
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    LOG.error("ChkCheckError--Interrupted!", e);
                    // Restores the interrupt flag. Jobs may still be running, so errorMsg can be
                    // incomplete at this point.
                    Thread.currentThread().interrupt();
                }
                // "errorMsg" is set only when at least one context failed.
                if (!errorMsg.isEmpty()) {
                    feedbackData.put("errorMsg", ObjectSerialUtil.toByteSerialized(errorMsg));
                }

            }
        } catch (KDBizException kde) {
            LOG.error("ChkCheckTask error:", kde);
            feedbackData.put("errorMsg", ObjectSerialUtil.toByteSerialized(kde.getMessage()));
        } catch (Exception e) {
            LOG.error("ChkCheckTask error:", e);
        }
    }
}
