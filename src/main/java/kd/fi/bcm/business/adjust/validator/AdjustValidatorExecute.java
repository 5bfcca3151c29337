/*
 * Chains checks over one piece of data: a caller adds checks, may set the operation key, log and
 * result, then calls excute. Each check gets the same context, the same result and, when one is
 * set, the same log before it runs, so all messages gather in the one OperationResult that excute
 * returns. The list overload loads adjustments and their entries itself and passes them on as a
 * Pair.
 */
package kd.fi.bcm.business.adjust.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Runs the checks of an adjustment operation in the order they were added, over the same data and
 * into one result: each check removes the ids it rejects from the result's success ids and drops
 * the rejected data, so later checks only see what passed.
 *
 * @param <T> the checked data
 */
public class AdjustValidatorExecute<T> {

    private final AdjustOperationContext ctx;
    private final List<IValidator<T>> validators = new ArrayList<>(10);
    /**
     * Shared by every check of a run and kept across calls, so a second excute adds to the same
     * result unless setValidateResult supplies a new one.
     */
    private OperationResult validateResult = new OperationResult();
    /**
     * Stays null unless set; then each check keeps whatever log it has, such as the one
     * AbstractValidator creates on demand.
     */
    private AdjRecordLog adjLog;

    public AdjustValidatorExecute(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    public AdjustValidatorExecute(long modelId) {
        this(new AdjustOperationContext(modelId));
    }

    public AdjustValidatorExecute<T> addValidator(IValidator<T> validator) {
        validators.add(validator);
        return this;
    }

    /** Adds a check whose errors only warn: the data stays valid. */
    public AdjustValidatorExecute<T> addOnlyWarningValidator(IValidator<T> validator) {
        // Marks the check itself, so the flag stays on it even if it is added to another runner.
        validator.setOnlyWarning(Boolean.TRUE);
        return addValidator(validator);
    }

    public OperationResult excute(T checkData) {
        for (IValidator<T> validator : validators) {
            validator.setCtx(ctx);
            validator.setValidateResult(validateResult);
            if (adjLog != null) {
                validator.setAdjLog(adjLog);
            }
            validator.setCheckData(checkData);
            // A check that declines to continue, or answers null, stops the whole chain: neither
            // it nor any later check runs.
            if (!Boolean.TRUE.equals(validator.isContinueValidate(checkData))) {
                break;
            }
            validator.validate();
        }
        return validateResult;
    }

    /**
     * Checks the adjustments with these ids: they are loaded (bcm_rptadjust) with their entries
     * (bcm_rptadjustdata) as the pair of heads and entries by head id that the adjustment checks
     * take.
     */
    @SuppressWarnings("unchecked")
    public OperationResult excute(List<Object> pkIds) {
        List<DynamicObject> heads = new ArrayList<>(pkIds.size());
        // With no ids nothing is loaded and the entry map stays empty, so the checks receive an
        // empty list and an empty map.
        if (!pkIds.isEmpty()) {
            heads.addAll(Arrays.asList(BusinessDataServiceHelper.load(pkIds.toArray(),
                    EntityMetadataCache.getDataEntityType("bcm_rptadjust"))));
        }
        // Entries are queried with every field of bcm_rptadjustdata, sorted by showseq, groupnum
        // and dseq. groupingBy keeps that order inside each head's list, keyed by the adjust id.
        Map<Long, List<DynamicObject>> datas = heads.isEmpty() ? new java.util.HashMap<>(0)
                : Arrays.stream(BusinessDataServiceHelper.load("bcm_rptadjustdata",
                        String.join(",", EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getAllFields().keySet()),
                        new QFilter("adjust", "in", pkIds).toArray(), "showseq,groupnum,dseq"))
                .collect(Collectors.groupingBy(p -> DynUtils.getBaseId(p, "adjust")));
        // The cast is unchecked, so this overload works only when T is the Pair of the head list
        // and that map.
        return excute((T) Pair.onePair(heads, datas));
    }

    public List<IValidator<T>> getValidators() {
        return validators;
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    /** The key of the operation the checks run for, read by the checks from the context. */
    public void setOperationKey(String operationKey) {
        // Earlier values under the key are removed first, so the key holds only this operation
        // key.
        ctx.getUserObject().removeAll("OperationKey");
        ctx.addUserObject("OperationKey", operationKey);
    }

    public OperationResult getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(OperationResult validateResult) {
        this.validateResult = validateResult;
    }

    public void setAdjLog(AdjRecordLog adjLog) {
        this.adjLog = adjLog;
    }
}
