/*
 * Drives a template-method run. excute opens a progress record, optionally locks the selected ids,
 * and calls beforeExcute and onPrepareQueryParam. It then lets the thread helper load the
 * adjustments batch by batch. Each batch is checked by a freshly built validator that writes into
 * the shared progress record, after which dealAdjustDatas sees every adjustment left in the batch.
 * afterExcute runs after the last batch, and also after each batch when needBatchExcute says so.
 * Subclasses report outcomes through addSuccessOper, addErrorOper and addWarnOper, which feed both
 * the operation result and the record.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * Runs an operation over selected adjustments: the adjustments are loaded in batches with their
 * entries, checked by the operation's validators, and each one that passes is handed to
 * {@link #dealAdjustDatas}; {@link #afterExcute()} finishes the work (also between batches when
 * {@link #needBatchExcute()} asks for it). The outcome per adjustment is collected in the
 * operation result and in the progress record of the operation.
 */
public abstract class AbstractAdjustOperation {

    /**
     * Passed to each validator run; it also supplies the model id and model number.
     */
    protected final AdjustOperationContext actx;
    private final List<Long> pkids;
    private final AdjustOperQueryParam queryParam = new AdjustOperQueryParam(true, 0);
    private final OperationResult operationResult = new OperationResult();
    private final AdjRecordLog recordLog = new AdjRecordLog();
    private String originalSign;
    private boolean openMutex;

    public AbstractAdjustOperation(Long modelId, List<Long> pkids) {
        this.actx = new AdjustOperationContext(modelId);
        // A null id list becomes empty, so the record counts 0 and no lock keys are added.
        this.pkids = pkids == null ? new ArrayList<>(0) : pkids;
        this.queryParam.setModelId(modelId);
    }

    /** Runs the operation; the outcome is in {@link #getOperationResult()}. */
    public void excute() {
        actx.setOperTypeEnum(getOperationType());
        Map<String, Object> recordParam = createRecordParam();
        // The record is opened from createRecordParam. A missing or non-numeric model, scenario,
        // year or period is recorded as 0, and the total is the number of selected ids.
        recordLog.loadRecord(AdjustOperationThreadHelper.createAdjustOperRecord(getOperationType(),
                toLong(recordParam.get("model")), toLong(recordParam.get("scenario")),
                toLong(recordParam.get("year")), toLong(recordParam.get("period")), pkids.size()));
        recordLog.startLog();
        AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.OrgEntryDataLocker);
        try {
            // Locking stays off unless setOpenMutex(true) was called before excute.
            if (openMutex) {
                lock(locker);
            }
            beforeExcute();
            onPrepareQueryParam(queryParam);
            // Each batch runs fully, including validation, before afterExcute. With
            // needBatchExcute true, afterExcute runs after every batch and once more at the end,
            // so it must cope with nothing collected.
            AdjustOperationThreadHelper.groupAdjustList(pkids, queryParam, (adjustDys, adjustDatas) -> {
                Map<Long, List<DynamicObject>> datas = adjustDatas == null ? new java.util.HashMap<>(0) : adjustDatas;
                excuteBatch(adjustDys, datas);
                if (needBatchExcute()) {
                    afterExcute();
                }
            });
            afterExcute();
        } catch (KDBizException e) {
            operationResult.setMessage(e.getMessage());
            recordLog.addErrorMsg(e.getMessage());
            throw e;
        } finally {
            // batchRelease is called even when locking was off or was refused.
            locker.batchRelease();
            // The final success count is the size of the success id list at this point, after
            // every error removal.
            recordLog.setSuccessConut(operationResult.getSuccessPkIds().size());
            recordLog.endLog();
        }
    }

    private void lock(AdjustApplicationLocker locker) {
        for (Long pk : pkids) {
            // One key per selected id, built from the model id, the id and the operation name. If
            // any key is refused, the whole operation stops before beforeExcute runs.
            locker.addPreparedLockKey(String.valueOf(actx.getModelId()), String.valueOf(pk),
                    getOperationType().getName());
        }
        Optional<String> refused = locker.batchRequest().entrySet().stream().filter(e -> !e.getValue())
                .map(Map.Entry::getKey).findFirst();
        if (refused.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("所选分录正在被其他操作处理，请稍后再试。",
                    "AbstractAdjustOperation_0", "fi-bcm-business"));
        }
    }

    private void excuteBatch(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas) {
        OperationResult validateResult = new OperationResult();
        AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> validatorExecute =
                new AdjustValidatorExecute<>(actx);
        validatorExecute.setValidateResult(validateResult);
        validatorExecute.setAdjLog(recordLog);
        validatorExecute.setOperationKey(getOperationType().getOperation());
        // Subclass checks are added to a validator made for this batch; beforeValidatorData runs
        // after them, just before the batch is checked.
        onAddValidators(validatorExecute);
        beforeValidatorData(adjustDys, adjustDatas);
        validatorExecute.excute(Pair.onePair(adjustDys, adjustDatas));
        // Check errors are copied onto the operation result; they do not remove ids from the
        // success list.
        validateResult.getAllErrorInfo().forEach(operationResult::addErrorInfo);
        // Iterates a copy so that dealAdjustDatas may change the batch list; an adjustment with no
        // entries gets an empty list.
        for (DynamicObject adjust : new ArrayList<>(adjustDys)) {
            dealAdjustDatas(adjust, adjustDatas.getOrDefault(adjust.getLong("id"), Collections.emptyList()));
        }
    }

    protected void beforeExcute() {
        actx.getSctx();
    }

    /** Adds the fields and the load mode the operation needs. */
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
        queryParam.setModelId(actx.getModelId());
    }

    /** Adds the checks of the operation. */
    protected void onAddValidators(AdjustValidatorExecute e) {
        // Overrides should call super so that checks can still read the selected ids under
        // "pkids".
        e.getCtx().addUserObject("pkids", pkids);
    }

    /** Lets the operation look at (and add to) a batch before it is checked. */
    protected void beforeValidatorData(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas) {
        // Null heads are dropped before checking; overrides should call super to keep this step.
        adjustDys.removeIf(dy -> dy == null);
    }

    /** Handles one adjustment that passed the checks. */
    protected abstract void dealAdjustDatas(DynamicObject adjust, List<DynamicObject> adjustDatas);

    /** Finishes the work of the handled adjustments (saving, deleting...). */
    protected abstract void afterExcute();

    /** Whether the work collected so far should be finished before the next batch. */
    protected boolean needBatchExcute() {
        return false;
    }

    /** model, scenario, year and period of the progress record. */
    protected abstract Map<String, Object> createRecordParam();

    protected abstract AdjustOperTypeEnum getOperationType();

    protected void addSuccessOper(Long pkId) {
        operationResult.getSuccessPkIds().add(pkId);
        recordLog.addSuccessCount();
    }

    protected void addErrorOper(String number, Long pkId, String msg) {
        // An error takes the id back off the success list, so an error reported after
        // addSuccessOper wins; the record gets the same text.
        addOperMessage(number, pkId, msg, ErrorLevel.Error);
        operationResult.getSuccessPkIds().remove(pkId);
        recordLog.addErrorMsg(pkId, message(number, msg));
    }

    protected void addWarnOper(String number, Long pkId, String msg) {
        // Warnings leave the success list as it is.
        addOperMessage(number, pkId, msg, ErrorLevel.Warning);
        recordLog.addWarningMsg(pkId, message(number, msg));
    }

    private void addOperMessage(String number, Long pkId, String msg, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setErrorLevel(level.name());
        info.setTitle(getOperationType().getName());
        info.setMessage(message(number, msg));
        info.setPkValue(pkId);
        operationResult.addErrorInfo(info);
    }

    private static String message(String number, String msg) {
        // With a number the text is "number:msg", such as "ADJ01:no entries"; a null or empty
        // number gives msg alone.
        return number == null || number.isEmpty() ? msg : number + ":" + msg;
    }

    private static long toLong(Object value) {
        // Anything that is not a Number, null included, gives 0.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public AdjRecordLog getRecordLog() {
        return recordLog;
    }

    public AdjustOperQueryParam getQueryParam() {
        return queryParam;
    }

    public long getModelId() {
        return actx.getModelId();
    }

    public String getModelNum() {
        return actx.getModelNum();
    }

    public String getOriginalSign() {
        return originalSign;
    }

    /** Where the operation was started from (such as the adjustment list). */
    public void setOriginalSign(String originalSign) {
        this.originalSign = originalSign;
    }

    /** Whether the selected adjustments are locked against other operations while this one runs. */
    public void setOpenMutex(boolean openMutex) {
        this.openMutex = openMutex;
    }
}
