/*
 * Wraps the base execute pipeline for multi-currency runs. executeService first checks the
 * scenario version, runs the subclass pre-step and records the task start under getOpTaskType. It
 * then either runs the inherited execute and the post steps, or marks this run's progress entry
 * SKIP when checkOrgTaskIsProcessing reports the org busy. afterExecuteService writes one
 * operation log entry, whose wording is chosen by whether logCollector holds any text.
 */
package kd.fi.bcm.business.allinone.service.mc;

import com.google.common.collect.Lists;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.AbstractExecuteService;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;

/**
 * 抽象多币种AIO执行服务
 *
 */
public abstract class AbstractMcExecuteService extends AbstractExecuteService {

    @Override
    public void executeService(ExecuteContext ctx) {
        checkSceneVersion(ctx);
        beforeOperate(ctx);
        beforeProcessRecord(ctx, getOpTaskType());
        // The default checkOrgTaskIsProcessing returns false, so a subclass that does not override
        // it always takes the full path.
        if (!checkOrgTaskIsProcessing(ctx)) {
            super.executeService(ctx);
            afterProcessRecord(ctx);
            afterOperate(ctx);
        } else {
            // A skipped run calls neither afterProcessRecord nor afterOperate; only the progress
            // entry for ctx.getProgressId() changes state.
            MergeProgressHelper.updateStatus(ProgressStatusEnum.SKIP.getCode(), Lists.newArrayList(ctx.getProgressId()));
        }
    }

    /**
     * execute前预处理
     *
     * @param ctx
     */
    protected abstract void beforeOperate(ExecuteContext ctx);

    /**
     * execute后处理
     *
     * @param ctx
     */
    protected abstract void afterOperate(ExecuteContext ctx);

    @Override
    protected void afterExecuteService(){
        Long model = (Long) _ctx.getModel().getId();
        String orgNumber = _ctx.getOrg().getNumber();
        // The org name is read from the member cache by model id and org id, while the org number
        // comes straight from the context.
        IDNumberTreeNode org = MemberReader.findEntityMemberById(model, (Long) _ctx.getOrg().getId());
        String orgName = org.getName();
        String opDescription;
        // Any text in logCollector selects the failure message and is appended to it after the org
        // number and name.
        if(logCollector.length() > 0){
            opDescription = String.format(ResManager.loadKDString("%1$s %2$s 操作失败:%3$s", "AbstractMcExecuteService_0", "fi-bcm-business"), orgNumber, orgName,logCollector.toString());
        }else{
            opDescription = String.format(ResManager.loadKDString("%1$s %2$s 操作成功", "AbstractMcExecuteService_1", "fi-bcm-business"), orgNumber, orgName);
        }

        OperationLogUtil.writeOperationLog(operateType(), opDescription, model,"bcm_mergecontrollist");
    }

    protected abstract String operateType();


    /**
     * The default NULL task type is what beforeProcessRecord receives unless a subclass overrides
     * this.
     */
    protected String getOpTaskType(){
        return MergeTaskTypeEnum.NULL.getCode();
    }

    /**
     * 更新父节点合并状态
     *
     * @param currencyNum
     */
    protected void updateParentStatus(String currencyNum) {
        // Parent merge status is keyed by the context's model, scenario, year, period and org
        // number plus the given currency number.
        MergeStatusService.getInstance()
                .updateParentMergeStatusByCurrencyNum((Long) _ctx.getModel().getId(), (Long) _ctx.getScenario().getId(),
                        (Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId(), _ctx.getOrg().getNumber(), currencyNum);
    }

    protected boolean checkOrgTaskIsProcessing(ExecuteContext ctx) {
        return false;
    }
}
