/*
 * Base for a batch task over adjustment entries. doJob builds a validator bound to the record log,
 * then runs the hook methods in a fixed order around loading the entries for the assigned ids, and
 * hands the validated map to the subclass's dispose. Subclasses report per-entry errors, warnings
 * and successes through the helper methods. Those helpers write into a log that the scheduler may
 * share across several tasks, so this task's successes are also counted separately.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.invest.sheet.GlobalIdDistributer;
import kd.fi.bcm.common.adjust.AdjustDataBean;
import kd.fi.bcm.common.adjust.AdjustQueryParam;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

public abstract class AbstractBatchNewOperationTask implements IBatchOperationTask {
	/**
	 * Successes counted by this instance alone. doJob uses them on failure to take exactly this
	 * task's share back out of the shared log's success total.
	 */
	private final AtomicInteger successCount=new AtomicInteger(0);

	private GlobalIdDistributer idDistributor;
    private AdjRecordLog log = new AdjRecordLog();
    private AdjustOperationContext _ctx;
	private AdjustOperTypeEnum operTypeEnum;
    private Map<String, Object> userDefineParam;
    private List<Long> pkIds;
    /**
     * Starts with model id 0; doJob overwrites the model id from the context before
     * onPrepareQueryParam sees it.
     */
    private final AdjustQueryParam queryParam = new AdjustQueryParam(0L);


	private AdjustValidatorExecute<Map<Long, AdjustDataBean<IDynamicObjectModel>>> validatorExecute;

	@Override
    public void doJob() {
        // The context must be set through set_ctx before doJob runs. The validator is built anew
        // on each run and writes its findings to the same record log.
        validatorExecute = new AdjustValidatorExecute<>(_ctx());
		validatorExecute.setAdjLog(getRecordLog());
        try {
            //初始化任务
            beforeDispose();
            // 添加校验逻辑
            this.onAddValidators(validatorExecute);
            // 处理查询参数
            this.onPrepareQueryParam(queryParam.setModelId(_ctx().getModelId()));
            // Loads only the entries for this task's pkIds, using the prepared query parameter.
            // The map is keyed by entry id, and the same map passes through validation, the after
            // hook and dispose.
            Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustBeans = AdjustQueryServiceHelper.loadAdjustDataBeans(
					queryParam, this.getPkIds(), false, true);
            // 处理校验
            this.beforeValidatorData(adjustBeans);
            // 执行校验逻辑
            validatorExecute.excute(adjustBeans);
            this.afterValidatorData(adjustBeans);
            // 实际任务处理
            dispose(adjustBeans);
		} catch (Throwable t) {
			getRecordLog().addErrorMsg(AdjustmentServiceHelper.toString_Adj(t));
			// Subtracts this task's successes from the shared log. For example, with 3 counted
			// here and 10 in the log, the log drops to 7, so a failed group leaves none of its
			// partial successes in the total.
			getRecordLog().getSuccessConut().addAndGet(successCount.get()*-1);
		}
    }

    void beforeValidatorData(Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustBeans) {
        //do nothing
    }

    void onAddValidators(AdjustValidatorExecute validator) {
        //do nothing
    }

    void beforeDispose() {
        //do nothing
    }

    void onPrepareQueryParam(AdjustQueryParam queryParam) {
        //do nothing
    }

    void afterValidatorData(Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustBeans) {
        //do nothing
    }

    abstract void dispose(Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustBeans);

    void addErrorOper(long pkId, String msg) {
		getRecordLog().addErrorMsg(pkId, msg);
	}

	protected void addWarnOper(long pkId, String msg) {
		getRecordLog().addWarningMsg(pkId, msg);
	}


	/**
	 * Both counters move together, which the rollback in doJob relies on.
	 */
	protected void addSuccessCount() {
		successCount.incrementAndGet();
		getRecordLog().addSuccessCount();
	}


	public List<Long> getPkIds() {
		return this.pkIds;
	}

	public AdjRecordLog getRecordLog() {
		return log;
	}

	@Override
	public void setLog(AdjRecordLog log) {
		this.log = log;
	}

    public AdjustOperationContext _ctx() {
        return _ctx;
    }

    @Override
    public void set_ctx(AdjustOperationContext _ctx) {
        this._ctx = _ctx;
    }

    @Override
    public void setPkIds(List<Long> pkIds) {
        this.pkIds = pkIds;
    }

    @Override
    public void setUserDefineParam(Map<String, Object> userDefineParam) {
        this.userDefineParam = userDefineParam;
    }

    <T> T getUserDefineParam(String key) {
        return getUserDefineParam(key, null);
    }

    @SuppressWarnings("unchecked")
    <T> T getUserDefineParam(String key, T defaultVal) {
        // Returns defaultVal when no map was set or the key is absent. The cast is unchecked, so a
        // mismatched T surfaces as a ClassCastException where the caller assigns the result.
        return this.userDefineParam == null ? defaultVal : (T) this.userDefineParam.getOrDefault(key, defaultVal);
    }

    public AdjustQueryParam getQueryParam() {
        return queryParam;
    }

    public GlobalIdDistributer getIdDistributor() {
        if (this.idDistributor == null) {
            // Created lazily with room for at least 20 ids: 5 pkIds give 20 and 50 give 50. pkIds
            // must already be set.
            idDistributor = new GlobalIdDistributer(Math.max(this.getPkIds().size(), 20), 1);
        }
        return idDistributor;
    }

	@Override
	public void setAdjustOperTypeEnum(AdjustOperTypeEnum operTypeEnum) {
		this.operTypeEnum =operTypeEnum;
	}
	public AdjustOperTypeEnum getOperTypeEnum(){
		return operTypeEnum;
	}


}
