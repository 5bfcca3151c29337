/*
 * Holds the shared state of one check: the context, the checked data, the operation result and the
 * record log, all of which the runner sets before the check works. Every message goes through
 * addMessage, which writes to both the result and the log, so the two stay in step.
 * getValidateResult and getAdjLog create empty ones when none were set, so a check can also run on
 * its own. Row messages gathered in the temp cache keep the order in which their ids were first
 * seen.
 */
package kd.fi.bcm.business.adjust.validator;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * Base of the checks over data other than loaded adjustments (such as templates): messages are
 * keyed by the id of the checked object; an error takes the id out of the result's success ids,
 * unless the check only warns. Row messages may be collected per id and added as one message.
 *
 * @param <T> the checked data
 */
public abstract class AbstractValidator<T> implements IValidator<T> {

    private AdjustOperationContext ctx;
    private T checkData;
    private OperationResult validateResult;
    private AdjRecordLog adjLog;
    /**
     * Starts FALSE. A null here acts like FALSE, because addMessage tests it with
     * Boolean.TRUE.equals.
     */
    private Boolean onlyWarning = Boolean.FALSE;
    /**
     * Linked, so ids come back in the order their first row message was added.
     */
    private final Map<Long, StringBuilder> tempLogCache = new LinkedHashMap<>(16);

    /** The name of this check, shown as the title of its messages. */
    protected abstract String getValidatorKey();

    protected AdjustOperationContext _ctx() {
        return ctx;
    }

    public T getCheckData() {
        return checkData;
    }

    @Override
    public void setCheckData(T checkData) {
        this.checkData = checkData;
    }

    @Override
    public void setCtx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void setValidateResult(OperationResult validateResult) {
        this.validateResult = validateResult;
    }

    public OperationResult getValidateResult() {
        if (validateResult == null) {
            validateResult = new OperationResult();
        }
        return validateResult;
    }

    @Override
    public void setAdjLog(AdjRecordLog log) {
        this.adjLog = log;
    }

    public AdjRecordLog getAdjLog() {
        if (adjLog == null) {
            adjLog = new AdjRecordLog();
        }
        return adjLog;
    }

    @Override
    public void setOnlyWarning(Boolean isOnlyWarning) {
        this.onlyWarning = isOnlyWarning;
    }

    @Override
    public Boolean isOnlyWarning() {
        return onlyWarning;
    }

    protected void addMessage(Long pkId, String content, ErrorLevel errorLevel) {
        // An error from a warning-only check is lowered to a warning, and other levels pass
        // unchanged. E.g. Error with onlyWarning TRUE becomes Warning, while Error with FALSE
        // stays Error.
        ErrorLevel level = errorLevel == ErrorLevel.Error && Boolean.TRUE.equals(onlyWarning) ? ErrorLevel.Warning : errorLevel;
        OperateErrorInfo info = new OperateErrorInfo();
        info.setErrorLevel(level.name());
        info.setTitle(getValidatorKey());
        info.setMessage(content);
        // Warnings carry no pk value and leave the id among the success ids. Every level other
        // than Warning takes the else branch and counts as failing the object.
        if (level == ErrorLevel.Warning) {
            getAdjLog().addWarningMsg(pkId, content);
        } else {
            info.setPkValue(pkId);
            getAdjLog().addErrorMsg(pkId, content);
            // Removing an id that is already gone changes nothing, so several errors for one id
            // give the same success ids as one.
            getValidateResult().getSuccessPkIds().remove(pkId);
        }
        getValidateResult().addErrorInfo(info);
    }

    /** Collects a row message of an object; the messages of one object are added together later. */
    protected void addTempLogCache(Long pkId, String content) {
        tempLogCache.computeIfAbsent(pkId, k -> new StringBuilder()).append(content);
    }

    protected Map<Long, StringBuilder> getTempLogCache() {
        return tempLogCache;
    }
}
