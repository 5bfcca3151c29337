/*
 * Dispatches a consolidation over an organisation tree. dispatchService builds the node for the
 * context's org with its direct children, then picks single, recursive or direct mode. Non-root
 * leaves run in-process through DetailOrgCslExecuteService. Other nodes submit each child to
 * ThreadPoolService with a per-child copy of the context, wait on a CountDownLatch, then ask the
 * remote service to aggregate the parent. Failures are logged, and are also appended to the
 * progress record when the context has a progress id.
 */
package kd.fi.bcm.business.allinone.dispatch;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.exception.BcmCslException;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.csl.DetailOrgCslExecuteService;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <h1>合并调度</h1>
 *
 */
public class CslServiceDispatcher implements IServiceDispatcher {
    private static final Log log = LogFactory.getLog(CslServiceDispatcher.class);

    @Override
    @SdkDeprecated
    public void dispatchService(ExecuteContext ctx) {


        // Only the outermost context registers its progress with the shutdown hook; copies made by
        // copyContext leave the entry flag false, so recursive calls skip this.
        if (ctx.isEntryCtx()) {

            JVMShutdownHook.monitorProgress(ctx.getProgressId());
        }

        try {
            // The builder is scoped to model, scenario, year and period; extendDirectChildren
            // fills in the node's children, which every mode below reads.
            OrgBuilder build = OrgBuilder.build((Long) ctx.getModel().getId(), (Long) ctx.getScenario().getId(),
                    (Long) ctx.getFy().getId(), (Long) ctx.getPeriod().getId());
            OrgNode node = build.genOrgNode((Long) ctx.getOrg().getId());
            build.extendDirectChildren(node);
            // Single calculation takes priority over mergeAll; with neither set, only direct
            // children are dispatched, without recursion.
            if (ctx.isSingleCalc()) {
                //单节点根据节点类型发起计算
                singleOrgCsl(node, ctx);
            } else if (ctx.isMergeAll()) {
                //需要将节点拍平放入到线程池
                multiOrgCsl(node, ctx);
            } else {
                //非汇总合并
                directOrgCsl(node, ctx);
            }
        } catch (Exception e) {
            // Any exception from tree building or from the chosen mode ends here and is recorded
            // on the progress record.
            log.error("DispatchCslService Error: ", e);
            handleFailed(e, ctx);
        }

    }

    private void singleOrgCsl(OrgNode node, ExecuteContext ctx) {
        // A non-root leaf is computed in this thread; the root or any non-leaf node is sent whole
        // to the remote service with the unchanged context.
        if (node.isLeaf() && !isRootNode(node)) {
            DetailOrgCslExecuteService allInOneCslService = new DetailOrgCslExecuteService(node);
            allInOneCslService.executeService(ctx);
        } else {
            MsServiceHelper.invokeCslService(ctx.toString(), node.toString());
        }
    }

    private void multiOrgCsl(OrgNode node, ExecuteContext ctx) {
        // Recursive mode: leaf children go to the remote service, and non-leaf children re-enter
        // dispatchService with a copy whose mergeAll is inherited, so the whole subtree is
        // processed before this node's own aggregation.
        if (node.isLeaf() && !isRootNode(node)) {
            DetailOrgCslExecuteService allInOneCslService = new DetailOrgCslExecuteService(node);
            allInOneCslService.executeService(ctx);
        } else {

            /**
             * 1.提交线程池执行子节点
             * 2.等待所有子节点计算完之后执行汇总
             */
            CountDownLatch latch = new CountDownLatch(node.getChildren().size());
            AtomicInteger errorCount = new AtomicInteger(0);

            // The latch has one count per child, released in finally so await returns even if a
            // task throws; with no children the count is zero and await returns at once.
            node.getChildren().forEach(child -> {

                // 实体需要抽取
                OrgBuilder build = OrgBuilder.build((Long) ctx.getModel().getId(), (Long) ctx.getScenario().getId(),
                        (Long) ctx.getFy().getId(), (Long) ctx.getPeriod().getId());
                // A fresh builder loads this child's own children so isLeaf can choose between a
                // direct call and recursion.
                build.extendDirectChildren(child);

                if (child.isLeaf()) {
                    ThreadPoolService.runInThread4Detail(() -> {
                        try {
                            MsServiceHelper.invokeCslService(copyContext(ctx, child).toString(), child.toString());
                        } catch (BcmCslException e2) {
                            // A BcmCslException only bumps errorCount, unless the child is
                            // skip-merge; other exceptions also mark the progress record failed.
                            if (!child.isSkipMerge()) {
                                errorCount.incrementAndGet();
                            }
                        } catch (Exception e2) {
                            handleFailed(e2, ctx);
                            if (!child.isSkipMerge()) {
                                errorCount.incrementAndGet();
                            }
                        } finally {
                            latch.countDown();
                        }
                    });
                } else {
                    ThreadPoolService.waitInThread4Unit(() -> {
                        try {
                            dispatchService(copyContext(ctx, child));
                        } catch (BcmCslException e2) {
                            if (!child.isSkipMerge()) {
                                errorCount.incrementAndGet();
                            }
                        } catch (Exception e2) {
                            handleFailed(e2, ctx);
                            if (!child.isSkipMerge()) {
                                errorCount.incrementAndGet();
                            }
                        } finally {
                            latch.countDown();
                        }
                    });
                }
            });

            try {
                latch.await();
                // The node numbered Entity gets no aggregation call; for other nodes, isCsl is
                // cleared on this shared context before the parent's request is serialised.
                if (!isRootNode(node)) {
                    try {
                        ctx.setCsl(false);
                        MsServiceHelper.invokeCslService(ctx.toString(), node.toString());
                    }  catch (BcmCslException e2) {
                        handleFailed(e2, ctx);
                    } catch (Exception e2) {
                        handleFailed(e2, ctx);
                    }
                }
            } catch (InterruptedException e) {
                handleFailed(e, ctx);
            }
        }
    }

    private void directOrgCsl(OrgNode node, ExecuteContext ctx) {
        // Direct mode: every child, leaf or not, is sent once to the remote service with a copied
        // context, and its subtree is not loaded; the parent is then aggregated as in recursive
        // mode.
        if (node.isLeaf() && !isRootNode(node)) {
            DetailOrgCslExecuteService allInOneCslService = new DetailOrgCslExecuteService(node);
            allInOneCslService.executeService(ctx);
        } else {
            CountDownLatch latch = new CountDownLatch(node.getChildren().size());
            AtomicInteger errorCount = new AtomicInteger(0);
            node.getChildren().forEach(child -> {
                ThreadPoolService.runInThread4Detail(() -> {
                    try {
                        MsServiceHelper.invokeCslService(copyContext(ctx, child).toString(), child.toString());
                    } catch (BcmCslException e2) {
                        if (!child.isSkipMerge()) {
                            errorCount.incrementAndGet();
                        }
                    } catch (Exception e2) {
                        handleFailed(e2, ctx);
                        if (!child.isSkipMerge()) {
                            errorCount.incrementAndGet();
                        }
                    } finally {
                        latch.countDown();
                    }
                });
            });
            try {
                latch.await();
                if (!isRootNode(node)) {
                    try {
                        ctx.setCsl(false);
                        MsServiceHelper.invokeCslService(ctx.toString(), node.toString());
                    }  catch (BcmCslException e2) {
                        handleFailed(e2, ctx);
                    } catch (Exception e2) {
                        handleFailed(e2, ctx);
                    }
                }
            } catch (InterruptedException e) {
                handleFailed(e, ctx);
            }
        }
    }

    /**
     * 处理调度异常
     *
     * @param e   调度 exception
     * @param ctx ctxt
     */
    private void handleFailed(Exception e, ExecuteContext ctx) {

        // Persists the failure before logging the exception's toString at warn level.
        saveProcessRecord(e, ctx);
        log.warn("--bcm--allinone error-----" + e);
    }

    /**
     * 保存合并进度记录
     *
     * @param e   the e
     * @param ctx the ctx
     */
    private void saveProcessRecord(Exception e, ExecuteContext ctx) {
        long progressId = ctx.getProgressId();
        // A progress id of 0 is treated as having no record to update, so only the log entry
        // remains.
        if (progressId == 0) {
            return;
        }
        DynamicObject updateObj = BusinessDataServiceHelper.loadSingle(progressId, "bcm_mergeprogressentity");
        // Failures are appended to the failed log rather than replacing it, so each failing child
        // adds an entry; status becomes FAIL and the end time becomes now.
        updateObj.set("failedlog", updateObj.getString("failedlog") + "\n CslServiceDispatcher error:" + ThrowableHelper.toString(e));
        updateObj.set("fstatus", ProgressStatusEnum.FAIL.getCode());
        updateObj.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{updateObj});
    }

    private boolean isRootNode(OrgNode node) {
        // A node counts as the root only when its number is exactly Entity.
        return "Entity".equals(node.getNumber());
    }

    private ExecuteContext copyContext(ExecuteContext ctx, OrgNode org) {
        // The copy keeps model, year, period, scenario and force flag, takes the child's id and
        // number as org, and is marked in-one; isCsl, isSingleCalc, isEntryCtx and custom params
        // keep their defaults.
        ExecuteContext executeContext = new ExecuteContext(ctx.getModel(), SimpleItem.newOne(org.getId(),org.getNumber()), ctx.getFy(), ctx.getPeriod(), ctx.getScenario(), ctx.isForceExec());

        //标记为单体聚合
        executeContext.setCslInOne(true);
        syncCtx2New(ctx, executeContext);
        return executeContext;
    }

    private void syncCtx2New(ExecuteContext oldCtx, ExecuteContext newCtx) {
        // tempids and tmpscope are shared by reference with the parent; progressId is copied so a
        // child's failure updates the same progress record.
        newCtx.setEntryOrgId(oldCtx.getEntryOrgId());
        newCtx.setTempids(oldCtx.getTempids());
        newCtx.setFromRpt(oldCtx.isFromRpt());
        newCtx.setTmpscope(oldCtx.getTmpscope());
        newCtx.setSkipCheck(oldCtx.isSkipCheck());
        newCtx.setSkipEcRule(oldCtx.isSkipEcRule());
        newCtx.setSkipPcRule(oldCtx.isSkipPcRule());
        newCtx.setProgressId(oldCtx.getProgressId());
        newCtx.setSkipInvElim(oldCtx.isSkipInvElim());
        newCtx.setSkipCommPaperElim(oldCtx.isSkipCommPaperElim());
        newCtx.setSkipIntrElim(oldCtx.isSkipIntrElim());
        newCtx.setMergeAll(oldCtx.isMergeAll());
    }
}
