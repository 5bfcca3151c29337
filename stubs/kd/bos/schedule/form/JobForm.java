// Stand-in for the platform's job progress form: there is no screen, so dispatch runs the job's
// task class in process, on a thread of its own with a copy of the caller's request context, and
// waits for it. A job that outlives its timeout is asked to stop. When the job ends, the close
// callback's plug-in gets closedCallBack with the task's custom data as return data.
package kd.bos.schedule.form;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {

    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobInfo jobInfo = jobFormInfo.getJobInfo();
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException("Cannot create task " + jobInfo.getTaskClassname() + ": " + e);
        }
        RequestContext ctx = RequestContextCreator.createForThreadPool();
        AtomicReference<RuntimeException> failure = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            RequestContext.set(ctx);
            try {
                task.execute(ctx, jobInfo.getParams());
            } catch (RuntimeException e) {
                failure.set(e);
            } finally {
                RequestContext.set(null);
            }
        }, "job-" + jobInfo.getId());
        worker.start();
        try {
            worker.join(jobFormInfo.getTimeout() > 0 ? jobFormInfo.getTimeout() * 1000L : 0L);
            if (worker.isAlive()) {
                worker.interrupt();
                worker.join();
            }
        } catch (InterruptedException e) {
            worker.interrupt();
            Thread.currentThread().interrupt();
        }
        if (failure.get() != null) {
            throw failure.get();
        }
        callBack(jobFormInfo.getCloseCallBack(), view, task.getCustomData());
    }

    private static void callBack(CloseCallBack closeCallBack, IFormView view, Map<String, Object> data) {
        if (closeCallBack == null || closeCallBack.getPlugin() == null) {
            return;
        }
        Object plugin = closeCallBack.getPlugin();
        ClosedCallBackEvent event = new ClosedCallBackEvent(view == null ? plugin : view, closeCallBack.getActionId(), data);
        for (Method m : plugin.getClass().getMethods()) {
            if ("closedCallBack".equals(m.getName()) && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isAssignableFrom(ClosedCallBackEvent.class)) {
                try {
                    m.invoke(plugin, event);
                } catch (ReflectiveOperationException e) {
                    throw new KDBizException("Close callback failed: " + e.getCause());
                }
                return;
            }
        }
    }
}
