/*
 * Keeps callbacks and the progress ids of running merges in static concurrent collections, and
 * registers one JVM shutdown thread when the class is loaded. On shutdown that thread runs every
 * callback in the order they were added. It then sets every still-monitored progress to
 * TERMINATION through MergeProgressHelper. An id stays monitored until removeMonitorProgress is
 * called for it.
 */
package kd.fi.bcm.business.allinone.service.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 进程退出时的收尾：执行登记的回调，并把仍在监控中的合并进度置为“终止”
 */
public class JVMShutdownHook {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(JVMShutdownHook.class);
    private static final List<Runnable> HOOKS = new CopyOnWriteArrayList<>();
    private static final Set<Long> MONITORED = ConcurrentHashMap.newKeySet();

    static {
        // A static block runs once per class loading, so only one shutdown thread is registered
        // however many hooks are added.
        Runtime.getRuntime().addShutdownHook(new Thread(JVMShutdownHook::runAll, "bcm-shutdown-hook"));
    }

    private JVMShutdownHook() {
    }

    public static void addHook(Runnable hook) {
        HOOKS.add(hook);
    }

    public static void monitorProgress(long progressId) {
        MONITORED.add(progressId);
    }

    public static void removeMonitorProgress(long progressId) {
        MONITORED.remove(progressId);
    }

    private static void runAll() {
        for (Runnable hook : HOOKS) {
            try {
                // Each hook has its own try, so a hook that throws an Exception is logged and the
                // remaining hooks and the status update still run.
                hook.run();
            } catch (Exception e) {
                LOG.error("shutdown hook failed: " + e.getMessage());
            }
        }
        // A snapshot is taken so the update works on a fixed list while other threads may still
        // add or remove ids.
        List<Long> ids = new ArrayList<>(MONITORED);
        if (!ids.isEmpty()) {
            try {
                MergeProgressHelper.updateStatus(ProgressStatusEnum.TERMINATION.getCode(), ids);
            } catch (Exception e) {
                LOG.error("terminate merge progress failed: " + e.getMessage());
            }
        }
    }
}
