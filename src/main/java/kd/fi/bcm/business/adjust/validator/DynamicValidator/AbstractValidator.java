/*
 * Validates a batch of adjustment documents and records the outcome in a shared OperationResult.
 * setCheckData takes the documents and their detail rows keyed by document id, marks every
 * document id as successful, and reads scenario, year and period from the first document. validate
 * then runs beforeValidate and calls the subclass's validateSingle for each document with its
 * rows. It turns any row messages collected during that call into one document-level error.
 * Finally afterValidate removes documents whose ids are no longer successful. setValidateResult
 * must be called before setCheckData, and setCtx before validate, because the result and the
 * operation key are read from them.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjConsumer;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.validator.IValidator;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DynUtils;

public abstract class AbstractValidator implements IValidator<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AbstractValidator.class);
    /**
     * When true, addErrorMessage downgrades errors to warnings and leaves the document id in the
     * success set.
     */
    private Boolean isOnlyWarning = false;
    /**
     * Scene, year and period are filled only from the first document in setCheckData, and stay
     * null if the batch is empty.
     */
    private Long scene = null;
    private Long year = null;
    private Long period = null;
    private AdjustOperationContext ctx;
    private OperationResult validateResult;
    private AdjRecordLog adjLog;
    // 调整单
    private List<DynamicObject> adjustDys;
    // 调整数据
    private Map<Long, List<DynamicObject>> adjustDatas;
    // 错误缓存器
    private final StringBuilder rowErrorCacher = new StringBuilder();

    /**
     * 执行校验
     */
    @Override
    public void validate() {
        this.startWatch();
        beforeValidate();
        // 循环调整单校验
        iterator((singleAdjust, singleAdjustDatas) -> {
            // 校验单张调整
            validateSingle(singleAdjust, singleAdjustDatas);
            // A non-empty buffer means addRowErrorMsg was called for this document; all its row
            // messages become one error, and setLength(0) clears the buffer for the next document.
            if (rowErrorCacher.length() > 0) {
                addErrorMessage(singleAdjust, rowErrorCacher.toString());
                rowErrorCacher.setLength(0);
            }
        });
        afterValidate();
        this.endWatch();
    }


    /**
     * 初始化校验结果
     * @param adjustDys 所有调整单
     */
    private void initValidateResult(List<DynamicObject> adjustDys) {
        // Merges the ids already marked successful with every id in the batch, letting the set
        // collapse duplicates, then replaces the collection's contents; for example, prior {5} and
        // batch ids 5 and 7 give {5, 7}.
        Set<Long> successPkId = new HashSet<>(adjustDys.size());
        // 取原成功id
        this.getValidateResult().getSuccessPkIds().forEach(succ -> successPkId.add((Long) succ));
        // 追加所有id
        for (DynamicObject dy : adjustDys) {
            successPkId.add(dy.getLong("id"));
        }
        // 清空成功id集合 并且加入上面结果
        this.getValidateResult().getSuccessPkIds().clear();
        this.getValidateResult().getSuccessPkIds().addAll(successPkId);
    }

    /**
     * 设置检验数据
     * @param checkData 待检验数据
     */
    @Override
    public void setCheckData(Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> checkData) {
        this.adjustDys = checkData.p1;
        this.adjustDatas = checkData.p2;
        // A null or empty batch returns before the result is touched, so scene, year and period
        // stay null.
        if (CollectionUtils.isEmpty(adjustDys)) {
            return;
        }
        initValidateResult(adjustDys);
        DynamicObject adjust = adjustDys.get(0);
        this.scene = AdjustmentServiceHelper.transformDimid(adjust, "scenario");
        this.year = AdjustmentServiceHelper.transformDimid(adjust, "year");
        this.period = AdjustmentServiceHelper.transformDimid(adjust, "period");
    }

    protected void beforeValidate() {

    }

    protected abstract void validateSingle(DynamicObject singleAdjust, List<DynamicObject> singleAdjustDatas);


    protected void afterValidate() {
        // 移除不符合的单据 从所有数据 调整单中移除
        Set<Object> successPkIds = new HashSet<>(this.getValidateResult().getSuccessPkIds());
        this.getAdjustDys().removeIf(adjustDy -> {
            Long adjId = adjustDy.getLong("id");
            if (successPkIds.contains(adjId)) {
                return false;
            } else {
                this.getAdjustDatas().remove(adjId);
                return true;
            }
        });
        // 清空调整单据，以免使用者再次使用
        adjustDys = null;
        adjustDatas = null;
    }

    /**
     * 循环调整单据校验
     * @param adjConsumer 校验单张调整
     */
    protected void iterator(AdjConsumer adjConsumer){
        this.getAdjustDys().forEach(adjustDy -> {
            // A document with no entry in the row map gets an empty list, so validateSingle always
            // receives a non-null list.
            adjConsumer.accept(adjustDy, this.getAdjustDatas().getOrDefault(adjustDy.getLong("id"), Collections.emptyList()));
        });
    }

    protected void addWarningMessage(DynamicObject adjust, String content) {
        addMessage(adjust, content, ErrorLevel.Warning);
    }
    protected void addErrorMessage(DynamicObject adjust, String content) {
        // In only-warning mode the message is logged as a warning and the document stays in the
        // success set, so afterValidate keeps it.
        if (isOnlyWarning()) {
            addWarningMessage(adjust, content);
        } else {
            addMessage(adjust, content, ErrorLevel.Error);
            // 出现错误时移除操作集合中的id
            getValidateResult().getSuccessPkIds().remove(Long.valueOf(adjust.getLong("id")));
        }
    }

    /**
     * 检查分录是否需要校验 联查分录和非终审分录跳过检查
     * @param rowData 单个分录
     */
    protected boolean needCheck(DynamicObject rowData) {
        // Rows are skipped only for two operations: btn_createlinkage skips rows whose entrysource
        // is in the linked-source list, and btn_adddiffentry skips rows whose entryrowtype is "2".
        // Every other operation checks all rows.
        if ("btn_createlinkage".equals(this.getOperationKey())
            && EntrySourceEnum.getLinkListToString().contains(rowData.getString("entrysource"))) {
            // 联查分录不处理
            return false;
        }
        if ("btn_adddiffentry".equals(this.getOperationKey()) && "2".equals(rowData.getString("entryrowtype"))) {
            // 非终审分录不处理
            return false;
        }
        return true;
    }

    private void startWatch() {
        // Timing runs only in debug mode; endWatch logs the elapsed time under the validator's
        // class name.
        if (DebugServiceHelper.isDebugModel()) {
            LOG.startWatch();
        }
    }

    private void endWatch() {
        if (DebugServiceHelper.isDebugModel()) {
            LOG.infoEnd(String.format("校验[%s]执行耗时", getValidatorKey()));
        }
    }

    protected void addMessage(DynamicObject adjust, String content, ErrorLevel errorLevel) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setErrorLevel(errorLevel.name());
        info.setEntityKey(getEntityKey());
        info.setTitle(getOperationKey());
        // The message is the document number, a colon, then the content, for example
        // "number:content".
        info.setMessage(DynUtils.getProperty(adjust, "number") + ":".concat(content));
        // 警告写入警告日志，否则写入错误日志
        if (ErrorLevel.Warning == errorLevel) {
            // Warnings go to the warning log without a pkValue; only errors carry the document id
            // and go to the error log.
            getAdjLog().addWarningMsg(info.getMessage());
        } else {
            info.setPkValue(DynUtils.getProperty(adjust, "id"));
            getAdjLog().addErrorMsg(info.getMessage());
        }
        this.validateResult.addErrorInfo(info);
    }

    public AdjRecordLog getAdjLog() {
        // Creates an empty log lazily when none was injected through setAdjLog.
        if (this.adjLog == null) {
            this.adjLog = new AdjRecordLog();
        }
        return this.adjLog;
    }

    protected void addRowErrorMsg(DynamicObject rowData, String content) {
        // Each row message is prefixed with the row's group number and dseq and appended with no
        // separator, so the text of one document's rows is joined together.
        rowErrorCacher.append(String.format(ResManager.loadKDString("分组号为%1$s序号为%2$s的明细分录%3$s", "AbstractValidator_1", "fi-bcm-business", new Object[0]),
                DynUtils.getProperty(rowData, "groupnum"), DynUtils.getProperty(rowData, "dseq"), content));
    }

    protected boolean isZero(BigDecimal value) {
        // A null value counts as zero, and compareTo ignores scale, so 0.00 and 0 are both zero.
        return (value == null) || BigDecimal.ZERO.compareTo(value) == 0;
    }

    @Override
    public void setValidateResult(OperationResult validateResult) {
        this.validateResult = validateResult;
    }

    public OperationResult getValidateResult() {
        return this.validateResult;
    }

    protected String getOperationKey() {
        // Read from the context on every call, so it throws a NullPointerException if setCtx has
        // not been called.
        return (String)this.ctx.getProperty("OperationKey");
    }
    protected String getValidatorKey() {
        return this.getClass().getName();
    }
    public String getEntityKey() {
        return "bcm_rptadjust";
    }

    protected long getModelId() {
        return getSctx().getModel();
    }

    protected String getModelNum() {
        return getSctx().getModelNumber();
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    protected SchemeContext getSctx() {
        return getCtx().getSctx();
    }

    @Override
	public void setCtx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }
    public List<DynamicObject> getAdjustDys() {
        return adjustDys;
    }

    public Map<Long, List<DynamicObject>> getAdjustDatas() {
        return adjustDatas;
    }

    public Long getScene() {
        return scene;
    }

    public Long getYear() {
        return year;
    }

    public Long getPeriod() {
        return period;
    }

    @Override
    public void setAdjLog(AdjRecordLog adjLog) {
        this.adjLog = adjLog;
    }

    @Override
	public Boolean isOnlyWarning() {
        return this.isOnlyWarning;
    }

    @Override
	public void setOnlyWarning(Boolean onlyWarning) {
        isOnlyWarning = onlyWarning;
    }

    protected AdjustOperTypeEnum getOperationType() {
        return getCtx().getOperTypeEnum();
    }

    @Override
    public Boolean isContinueValidate(Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> checkData) {
        // Validation continues only when the data is present and holds at least one document.
        return checkData != null && checkData.p1 != null && checkData.p1.size() >= 1;
    }
}
