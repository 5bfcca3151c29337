/*
 * Wraps each merge dispatch: an entry context first registers its progress id with the shutdown
 * monitor, then the subclass dispatches. Any exception is logged as a warning and written to the
 * merge progress record, and is not rethrown.
 */
package kd.fi.bcm.business.allinone.dispatch;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 合并控制（计算、折算、贡献度）调度：入口上下文登记进程退出监控；分发失败时把合并进度记为失败
 */
public abstract class AbstractMcDispatcher implements IServiceDispatcher {

    private static final Log log = LogFactory.getLog(AbstractMcDispatcher.class);

    @Override
    public void dispatchService(ExecuteContext ctx) {
        if (ctx.isEntryCtx()) {
            JVMShutdownHook.monitorProgress(ctx.getProgressId());
        }
        try {
            doDispatchService(ctx);
        } catch (Exception e) {
            log.warn("--bcm--mc dispatch error-----" + e);
            saveProcessRecord(e, ctx);
        }
    }

    protected abstract void doDispatchService(ExecuteContext ctx);

    private void saveProcessRecord(Exception e, ExecuteContext ctx) {
        long progressId = ctx.getProgressId();
        // Zero means there is no progress record, so nothing is saved.
        if (progressId == 0) {
            return;
        }
        DynamicObject updateObj = BusinessDataServiceHelper.loadSingle(progressId, "bcm_mergeprogressentity");
        // Appends to the existing log, naming the concrete dispatcher class, then marks the record
        // failed with the current time as end time.
        updateObj.set("failedlog", updateObj.getString("failedlog") + "\n " + getClass().getSimpleName() + " error:" + ThrowableHelper.toString(e));
        updateObj.set("fstatus", ProgressStatusEnum.FAIL.getCode());
        updateObj.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{updateObj});
    }
}
