/*
 * Carries the state of one audit or send-back of adjustments into the cube. The four-argument
 * constructor sets the scope and copies it into the trace log returned by getTraceLog. Callers
 * fill the handled adjustments or entries, the dimension combinations touched and the lock keys
 * per org as the work goes on. The scheme context is built from the model id the first time it is
 * needed. Changing the model drops it, so getSctx, and with it getDimKeys, always follows the
 * current model. The default constructor leaves the model null, and getSctx then fails until
 * setModel is called.
 */
package kd.fi.bcm.business.adjust.check;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.trace.impl.AdjustDimOperationTraceLogImpl;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;

/**
 * The state of an audit or send-back of adjustments into the cube: the scope (model, scenario,
 * year, period), the adjustments or entries handled, the dimension combinations they touch and
 * the locks held on them, the progress log and the trace of written values.
 */
public class AdjustCheckContext {

    /**
     * The model id and its number. The number is looked up once in the constructor.
     */
    private Pair<Long, String> model;
    private Long scene;
    private Long year;
    private Long period;
    private boolean audit;
    private boolean noCheckDimCombineSet;
    /**
     * Sets, so an adjustment or entry added twice is handled once.
     */
    private final Set<Long> pks = new HashSet<>(16);
    private final Set<Long> detailPks = new HashSet<>(16);
    /**
     * Insertion order is kept and repeats are ignored, so combinations come out in the order first
     * added.
     */
    private final Set<String> dimCombineSet = new LinkedHashSet<>(16);
    /**
     * The lock type is fixed to org entry data. The locks are only prepared here, through
     * addPreparedLockKey.
     */
    private final AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.OrgEntryDataLocker);
    private AdjRecordLog adjRecordLog = new AdjRecordLog();
    private SchemeContext sctx;

    public AdjustCheckContext() {
    }

    public AdjustCheckContext(long modelId, long scene, long year, long period) {
        this.model = Pair.onePair(modelId, MemberReader.findModelNumberById(modelId));
        this.scene = scene;
        this.year = year;
        this.period = period;
        AdjustDimOperationTraceLogImpl traceLog = getTraceLog();
        traceLog.setModelId(modelId);
        traceLog.setSceneId(scene);
        traceLog.setYearId(year);
        traceLog.setPeriodId(period);
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
        // The cached scheme context belonged to the old model, so it is cleared and rebuilt on the
        // next getSctx.
        this.sctx = null;
    }

    public Long getScene() {
        return scene;
    }

    public void setScene(Long scene) {
        this.scene = scene;
    }

    public Long getYear() {
        return year;
    }

    public void setYear(Long year) {
        this.year = year;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public boolean isAudit() {
        return audit;
    }

    public void setAudit(boolean audit) {
        this.audit = audit;
    }

    /** Whether every combination is written, without checking it against the collected ones. */
    public boolean isNoCheckDimCombineSet() {
        return noCheckDimCombineSet;
    }

    public void setNoCheckDimCombineSet(boolean noCheckDimCombineSet) {
        this.noCheckDimCombineSet = noCheckDimCombineSet;
    }

    /** The adjustments handled. */
    public Set<Long> getPks() {
        return pks;
    }

    /** The single entries handled (sent back by entry). */
    public Set<Long> getDetailPks() {
        return detailPks;
    }

    public Set<String> getDimCombineSet() {
        return dimCombineSet;
    }

    public void addDimCombine(String dimCombine) {
        dimCombineSet.add(dimCombine);
    }

    /** Prepares the lock of a dimension combination, grouped by the org it belongs to. */
    public void addPreparedLockKey(String orgNumber, String lockKey) {
        // The lock key is passed as both the key and its value.
        locker.addPreparedLockKey(orgNumber, lockKey, lockKey);
    }

    public AdjustApplicationLocker getLocker() {
        return locker;
    }

    public AdjRecordLog getAdjRecordLog() {
        return adjRecordLog;
    }

    public void setAdjRecordLog(AdjRecordLog adjRecordLog) {
        this.adjRecordLog = adjRecordLog;
    }

    public SchemeContext getSctx() {
        if (sctx == null) {
            // Uses the model id, so model must be set before this is called.
            sctx = SchemeContext.getInstanceThreadCahce(model.p1);
        }
        return sctx;
    }

    /** The model's dimension numbers, in the model's order. */
    public String[] getDimKeys() {
        return getSctx().getDimensions().stream().map(Dimension::getNumber).toArray(String[]::new);
    }

    /** The current thread's trace of the values written. */
    public AdjustDimOperationTraceLogImpl getTraceLog() {
        return AdjustDimOperationTraceLogImpl.get();
    }
}
