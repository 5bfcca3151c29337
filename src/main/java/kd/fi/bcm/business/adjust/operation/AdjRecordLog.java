/*
 * Accumulates the outcome of one adjustment operation and writes it into a progress record.
 * loadRecord has to come first: without a record, startLog, endLog, saveAdjLog and
 * updateAdjLogCache do nothing and getRecordLogDy returns null. Worker tasks add successes, errors
 * tied to an adjustment id, and warnings. update saves and publishes the counts mid-run, and
 * endLog stamps the end time and saves. Every save first copies the counts, status and messages
 * into the record through fillRecord.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;

/**
 * The progress record (bcm_adjustprogressentity) of one adjustment operation while it runs: the
 * number of adjustments to handle, the successes, and the error and warning messages. Several
 * tasks of one operation may write to it at once. {@link #endLog()} writes the counts, the
 * messages (failedlog) and the end time into the record and saves it.
 */
public class AdjRecordLog {

    private DynamicObject record;
    /**
     * The expected total, read from the record on load and written back as count on every save.
     */
    private volatile int count;
    private final AtomicInteger successCount = new AtomicInteger(0);
    /**
     * Ids of adjustments reported with an error; being a set, several errors on one adjustment
     * count it once as failed.
     */
    private final Set<Long> failedIds = ConcurrentHashMap.newKeySet();
    private final List<String> errorMsgs = Collections.synchronizedList(new ArrayList<>(16));
    private final List<String> warningMsgs = Collections.synchronizedList(new ArrayList<>(16));
    private String status;

    /** Takes over a progress record and its expected count. */
    public void loadRecord(DynamicObject record) {
        this.record = record;
        this.count = record.getInt("count");
    }

    public AdjRecordLog startLog() {
        // A begin time that is already set is kept, so calling startLog again does not move the
        // start.
        if (record != null && record.get("begintime") == null) {
            record.set("begintime", TimeServiceHelper.now());
        }
        return this;
    }

    /** Writes the outcome into the record and saves it; a log without a record only keeps counts. */
    public void endLog() {
        if (record == null) {
            return;
        }
        record.set("endtime", TimeServiceHelper.now());
        saveAdjLog();
    }

    /** Records the progress so far: saves the record and publishes the counts to the progress cache. */
    public void update() {
        saveAdjLog();
        updateAdjLogCache();
    }

    /** Saves the record with the outcome so far. */
    public void saveAdjLog() {
        if (record == null) {
            return;
        }
        fillRecord();
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** Publishes the current counts to the progress cache, for the progress view. */
    public void updateAdjLogCache() {
        if (record == null) {
            return;
        }
        AdjustOperationThreadHelper.updateAdjLogCache(record.getLong("id"), count, successCount.get(), getFailedCount());
    }

    private void fillRecord() {
        record.set("count", count);
        record.set("successcount", successCount.get());
        record.set("errorcount", getFailedCount());
        // An explicit status from setStatus wins; otherwise any error message gives the error
        // status, and warnings alone leave success.
        String finalStatus = status;
        if (finalStatus == null) {
            finalStatus = errorMsgs.isEmpty() ? AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus()
                    : AdjustOperationStatusEnum.ERRORSTATUS.getStatus();
        }
        record.set("status", finalStatus);
        // The messages are copied under each list's own lock, since iterating a synchronized list
        // needs it; errors come first, then warnings, one per line.
        List<String> lines = new ArrayList<>(errorMsgs.size() + warningMsgs.size());
        synchronized (errorMsgs) {
            lines.addAll(errorMsgs);
        }
        synchronized (warningMsgs) {
            lines.addAll(warningMsgs);
        }
        record.set("failedlog", String.join("\n", lines));
    }

    /** The record with the outcome so far. */
    public DynamicObject getRecordLogDy() {
        if (record != null) {
            fillRecord();
        }
        return record;
    }

    public void addErrorMsg(String msg) {
        errorMsgs.add(msg);
    }

    /** An error of one adjustment; the adjustment counts as failed. */
    public void addErrorMsg(Long pkId, String msg) {
        failedIds.add(pkId);
        errorMsgs.add(msg);
    }

    public void addWarningMsg(String msg) {
        warningMsgs.add(msg);
    }

    /**
     * Unlike the error variant, the id is not recorded, so a warning never makes an adjustment
     * count as failed.
     */
    public void addWarningMsg(Long pkId, String msg) {
        warningMsgs.add(msg);
    }

    public void addSuccessCount() {
        successCount.incrementAndGet();
    }

    public void addCount() {
        count++;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public AtomicInteger getSuccessConut() {
        return successCount;
    }

    public void setSuccessConut(int success) {
        successCount.set(success);
    }

    /** Adjustments that failed: those with errors, at least the expected ones that did not succeed. */
    public int getFailedCount() {
        // Example: count 10, 7 successes and errors on 2 ids give max(2, 3) = 3; with 6 successes
        // of 5 expected the difference clamps to 0 and only the error ids count.
        return Math.max(failedIds.size(), Math.max(count - successCount.get(), 0));
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
