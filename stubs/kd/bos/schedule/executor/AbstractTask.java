// Stand-in for the platform's scheduled task: the scheduler makes one with its no-argument
// constructor and calls execute with the job's context and parameters. A task reports progress and
// a result map as it goes; a stop request is an interrupt of the thread it runs on.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {

    private static final Log LOG = LogFactory.getLog(AbstractTask.class);

    private volatile int progress;
    private volatile Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public MessageHandler getMessageHandle() {
        return null;
    }

    protected void feedbackProgress(int progress) {
        feedbackProgress(progress, null, null);
    }

    protected void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        this.progress = progress;
        if (data != null) {
            this.customData = data;
        }
        LOG.info(getClass().getName() + " progress " + progress + "%" + (desc == null ? "" : ": " + desc));
    }

    protected void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    public boolean isStop() {
        return Thread.currentThread().isInterrupted();
    }

    /** Ends the run of a task that was asked to stop. */
    public void stop() {
        throw new KDException(new ErrorCode("bos.schedule.taskStopped", "Task %s was stopped."), getClass().getName());
    }

    public int getProgress() {
        return progress;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
