/*
 * Base for validators that check adjustment documents, each held as a head with entry rows and
 * keyed by adjustment id. After the result, context and check data are set, validate runs
 * beforeValidate, passes each head and its rows to validateSingle, then runs afterValidate. Every
 * incoming adjustment id starts in the result's success list. An error-level message takes the id
 * out, and afterValidate then drops those adjustments from the check-data map. Row problems are
 * buffered as text and flushed as one message per adjustment.
 */
package kd.fi.bcm.business.adjust.validator.DynamicRowValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.operation.AdjDynamicModelConsumer;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.IValidator;
import kd.fi.bcm.common.adjust.AdjustDataBean;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public abstract class AbstractDynamicRowValidator implements IValidator<Map<Long, AdjustDataBean<IDynamicObjectModel>>> {
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AbstractValidator.class);

    private Boolean isOnlyWarning = false;
    private AdjustOperationContext ctx;
    private OperationResult validateResult;
    private AdjRecordLog adjLog;
    private Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustBeans;     // 调整数据
    /**
     * Filled by addRowErrorMsg during one validateSingle call and emptied by validate after that
     * adjustment.
     */
    private final StringBuilder rowErrorCacher = new StringBuilder();

    /**
     * 初始化检查数据
     *
     * @param adjustBeans
     */
    @Override
    public void setCheckData(Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustBeans) {
        // Kept by reference, so the pruning in afterValidate also changes the caller's map.
        this.adjustBeans = adjustBeans;
        if (CollectionUtils.isEmpty(adjustBeans)){
            return;
        }
        // 合并已有的成功id与当前调整单id, 并去重
        Set<Long> successPkId = new HashSet<>(adjustBeans.size());
        // The validate result must already be set, because its success ids are read here and
        // written back below, each cast to Long.
        getValidateResult().getSuccessPkIds().forEach(succ -> successPkId.add((Long) succ));
        for (AdjustDataBean<IDynamicObjectModel> dy : adjustBeans.values()) {
            successPkId.add(dy.getHead().getLong("id"));
        }
        // Clearing and re-adding keeps each id once: existing id 5 plus adjustments 5 and 7 leaves
        // 5 and 7.
        getValidateResult().getSuccessPkIds().clear();
        getValidateResult().getSuccessPkIds().addAll(successPkId);
    }


    /**
     * 校验
     */
    @Override
    public void validate() {
        this.startWatch();
        this.beforeValidate();
        this.iterator((singleAdjust, singleAdjustDatas) -> {
            this.validateSingle(singleAdjust, singleAdjustDatas);
            // Buffered row errors go through addErrorMessage, so any one of them fails the whole
            // adjustment unless only warnings are wanted.
            if (rowErrorCacher.length() > 0) {
                this.addErrorMessage(singleAdjust, rowErrorCacher.toString()); //如果有错误的行信息,添加至单据
                rowErrorCacher.setLength(0); // 每次调用完成清空,防止出现错误叠加
            }
        });
        this.afterValidate();
        this.endWatch();
    }


    /**
     * Hook run once before any adjustment is visited, so a subclass can gather data for all of
     * them together.
     */
    protected void beforeValidate() {

    }

    /**
     * 单个调整事务校验,里面可以迭代条目
     *
     * @param adjust       调整单头实体
     * @param adjustDatas  调整单条目实体
     */
    protected abstract void validateSingle(IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDatas);

    /**
     * Overrides should call this, since it prunes failed adjustments and then drops the map;
     * getAdjustBeans returns null afterwards until setCheckData is called again.
     */
    protected void afterValidate() {
        // 只保留通过校验的数据,方便后续构建真实数据
        getAdjustBeans().entrySet()
                .removeIf(adjustDy -> !getValidateResult().getSuccessPkIds().contains(adjustDy.getKey()));
        this.adjustBeans = null;  //置空,便于GC回收
    }


    /**
     * Visits beans in the map's iteration order; subclasses can reuse it in beforeValidate to walk
     * the same data.
     */
    protected void iterator(AdjDynamicModelConsumer adjConsumer) {
        getAdjustBeans()
                .values()
                .forEach(adjustDy -> adjConsumer.accept(adjustDy.getHead(), adjustDy.getEntries()));
    }

    public Map<Long, AdjustDataBean<IDynamicObjectModel>> getAdjustBeans() {
        return adjustBeans;
    }


    /**
     * 设置操作上下文
     * @param ctx
     */
    @Override
    public void setCtx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    /**
     * 设置运行日志载体
     * @param log
     */
    @Override
    public void setAdjLog(AdjRecordLog log) {
        this.adjLog = log;
    }

    /**
     * 当前是否仅校验实体级别校验
     * @param isOnlyWarning
     */
    @Override
    public void setOnlyWarning(Boolean isOnlyWarning) {
        this.isOnlyWarning = isOnlyWarning;
    }


    /**
     * 当前数据是否仅实体级别校验
     * @return
     */
    @Override
    public Boolean isOnlyWarning() {
        return isOnlyWarning;
    }


    /**
     *  设置校验结果承载的返回值
     * @param op
     */
    @Override
    public void setValidateResult(OperationResult op) {
        this.validateResult = op;
    }

    /**
     * 当前校验结果
     * @return
     */
    public OperationResult getValidateResult() {
        return validateResult;
    }

    protected String getOperationKey() {
        // Needs setCtx first; the key decides needCheck and becomes each message title.
        return (String) this.ctx.getProperty("OperationKey");
    }

    /**
     * 添加行错误信息,会被处理成相关格式
     * 只有手工填写数据才存在实际意义
     * 系统生成的,出现异常即是错误,只需要简单提示即可
     * @param rowData 当前行实体
     * @param content 错误展示内容
     */
    protected void addRowErrorMsg(IDynamicObjectModel rowData, String content) {
        // Messages are appended with no separator, so several bad rows of one adjustment join into
        // one string.
        String rowValidResult =
                String.format(
                        ResManager.loadKDString("分组号为%1$s序号为%2$s的明细分录%3$s",
                                "AbstractValidator_1",
                                "fi-bcm-business",
                                new Object[0]),
                        rowData.getString("groupnum"),
                        rowData.getString("dseq"),
                        content);
        this.rowErrorCacher.append(rowValidResult);
    }

    /**
     * 添加警告信息到数据校验结果里.
     * @param adjust         审计调整单实体
     * @param content        显示内容
     */
    protected void addWarningMessage(IDynamicObjectModel adjust,  String content) {
        this.addMessage(adjust, content, ErrorLevel.Warning);
    }


    /**
     * 添加错误信息到数据校验结果里.处理事务不允许继续
     * @param adjust         审计调整单实体
     * @param content        显示内容
     */
    protected void addErrorMessage(IDynamicObjectModel adjust, String content) {
        // In warning-only mode the text is kept as a warning and the adjustment stays in the
        // success list.
        if (this.isOnlyWarning()) {
            this.addWarningMessage(adjust, content);
        } else {
            this.addMessage(adjust, content, ErrorLevel.Error);
            getValidateResult().getSuccessPkIds().remove(adjust.getLong("id"));
        }
    }


    /**
     * 添加校验信息到数据校验结果里
     * @param adjust         审计调整单实体
     * @param content        显示内容
     * @param errorLevel     错误等级
     */
    protected void addMessage(IDynamicObjectModel adjust, String content, ErrorLevel errorLevel) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setErrorLevel(errorLevel.name());
        info.setEntityKey(this.getEntityKey());
        info.setTitle(this.getOperationKey());
        // Concatenation gives the adjustment number, a colon and the content, such as A01:content.
        info.setMessage(adjust.getString("number") + ":".concat(content));
        // Only errors get the adjustment id as pk value; both levels are also written to the run
        // log.
        if (ErrorLevel.Warning == errorLevel) {
            this.getAdjLog().addWarningMsg(info.getMessage());
        } else {
            info.setPkValue(adjust.getLong("id"));
            this.getAdjLog().addErrorMsg(info.getMessage());
        }
        this.validateResult.addErrorInfo(info);
    }

    /**
     * 当前分录行是否需要进行后续校验
     * @param rowData
     * @return
     */
    protected boolean needCheck(IDynamicObjectModel rowData) {
        //联动生成的数据, 无需进行其它校验
        if ("btn_createlinkage".equals(getOperationKey())
                && EntrySourceEnum.getLinkListToString().contains(rowData.getString("entrysource"))) {
            return false;
        }
        //新增差异数据, 无需进行其它校验
        if ("btn_adddiffentry".equals(getOperationKey())
                && "2".equals(rowData.getString("entryrowtype"))) {
            return false;
        }
        // A row is skipped only when both the operation key and its row field match one of the two
        // cases above.
        return true;
    }

    public AdjRecordLog getAdjLog() {
        // Created on first use when no log was set, so messages still have a log to go to.
        if (this.adjLog == null) {
            this.adjLog = new AdjRecordLog();
        }
        return this.adjLog;
    }


    private void startWatch() {
    }

    private void endWatch() {
    }

    protected String getValidatorKey() {
        return this.getClass().getName();
    }


    public String getEntityKey() {
        // Fixed entity key set on every message built here.
        return "bcm_rptadjust";
    }

    @Override
    public Boolean isContinueValidate(Map<Long, AdjustDataBean<IDynamicObjectModel>> checkData) {
        return IValidator.super.isContinueValidate(checkData);
    }

    public AdjustOperationContext _ctx() {
        return this.ctx;
    }
}
