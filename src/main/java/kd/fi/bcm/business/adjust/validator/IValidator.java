/*
 * The setters give one check its context, shared result, log, warning mode and data, so a check
 * instance holds state between those calls and validate.
 */
package kd.fi.bcm.business.adjust.validator;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * A check that {@link AdjustValidatorExecute} runs over the data of an adjustment operation. The
 * executor hands in the context, the shared result and log, then the data, and runs
 * {@link #validate()} while {@link #isContinueValidate(Object)} allows.
 *
 * @param <T> the checked data
 */
public interface IValidator<T> {

    void setCheckData(T checkData);

    void setCtx(AdjustOperationContext ctx);

    void setValidateResult(OperationResult validateResult);

    void setAdjLog(AdjRecordLog log);

    void setOnlyWarning(Boolean isOnlyWarning);

    Boolean isOnlyWarning();

    void validate();

    /** Whether this check still has data to run on. */
    default Boolean isContinueValidate(T checkData) {
        // With this default, a check runs whenever its data is non-null; an implementation can
        // narrow this.
        return checkData != null;
    }
}
