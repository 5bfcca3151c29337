/*
 * Chooses a merge-flow executor from the operation code and two flags, then runs it after loading
 * the flow step, and for stages the stage, into the context. The batch flag takes precedence over
 * the stage flag, and stage executors are used only when that flag is set. COMMIT and APPR share
 * an approve executor but set different step types, while BACK gets a back executor. Unknown codes
 * throw a KDBizException.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.mergecontrol.IMergeExecutor;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 阶段策略执行器
 */
public class FlowOpService {
    String opType;
    McContext mcContext;
    IMergeExecutor stageOp;
    FlowStepTypeEnum stepType;
    Boolean isStage = Boolean.FALSE;
    Boolean isBatchDealFlow = Boolean.FALSE;

    public FlowOpService(McContext mcContext, String opType) {
        this.opType = opType;
        this.mcContext = mcContext;
        this.stageOp = getStageOp(opType);
    }

    /**
     * The flags are assigned before getStageOp because it reads them to pick the executor. A null
     * isStage fails on unboxing there unless isBatchDealFlow is true.
     */
    public FlowOpService(McContext mcContext, String opType, Boolean isStage) {
        this.opType = opType;
        this.mcContext = mcContext;
        this.isStage = isStage;
        this.stageOp = getStageOp(opType);
    }

    public FlowOpService(McContext mcContext, String opType, Boolean isStage, Boolean isBatchDealFlow) {
        this.opType = opType;
        this.mcContext = mcContext;
        this.isStage = isStage;
        this.isBatchDealFlow = isBatchDealFlow;
        this.stageOp = getStageOp(opType);
    }

    /**
     * Sets stepType as a side effect. doSubmit then uses it to look up the flow step for COMMIT
     * and BACK.
     */
    private IMergeExecutor getStageOp(String opType) {
        if (isBatchDealFlow) {
            if (Objects.equals(opType, StageOpTypeEnum.COMMIT.getCode())) {
                this.stepType = FlowStepTypeEnum.COMMIT;
                return new BatchMergeFlowApproveExecutor();
            } else if (Objects.equals(opType, StageOpTypeEnum.APPR.getCode())) {
                this.stepType = FlowStepTypeEnum.NOMAL;
                return new BatchMergeFlowApproveExecutor();
            } else if (Objects.equals(opType, StageOpTypeEnum.BACK.getCode())) {
                this.stepType = FlowStepTypeEnum.REJECT;
                return new BatchMergeFlowBackExecutor();
            }
        } else {

            if (isStage) {
                if (Objects.equals(opType, StageOpTypeEnum.COMMIT.getCode())) {
                    this.stepType = FlowStepTypeEnum.COMMIT;
                    return new MergeStageApproveExecutor();
                } else if (Objects.equals(opType, StageOpTypeEnum.APPR.getCode())) {
                    this.stepType = FlowStepTypeEnum.NOMAL;
                    return new MergeStageApproveExecutor();
                } else if (Objects.equals(opType, StageOpTypeEnum.BACK.getCode())) {
                    this.stepType = FlowStepTypeEnum.REJECT;
                    return new MergeStageBackExecutor();
                }
            } else {
                if (Objects.equals(opType, StageOpTypeEnum.COMMIT.getCode())) {
                    this.stepType = FlowStepTypeEnum.COMMIT;
                    return new MergeApproveExecutor();
                } else if (Objects.equals(opType, StageOpTypeEnum.APPR.getCode())) {
                    this.stepType = FlowStepTypeEnum.NOMAL;
                    return new MergeApproveExecutor();
                } else if (Objects.equals(opType, StageOpTypeEnum.BACK.getCode())) {
                    this.stepType = FlowStepTypeEnum.REJECT;
                    return new MergeBackExecutor();
                }
            }
        }
        throw new KDBizException("Error StageOpType");
    }

    /**
     * For APPR the step comes from the "stepid" entry in the data map. For the other codes it is
     * looked up by model and stepType. Both the step and, when isStage is set, the stage from the
     * "stageId" entry are stored in the context before the executor runs, so the executor can read
     * them.
     */
    public ResultBox doSubmit() {
        DynamicObject step;
        if (Objects.equals(opType, StageOpTypeEnum.APPR.getCode())) {
            Object stepId = mcContext.getDataMap().get("stepid");
            step = FlowStepServiceHelper.getFlowStepById(LongUtil.toLong(stepId));
        } else {
            step = FlowStepServiceHelper.getFlowStep(mcContext.getModelId(), this.stepType);
        }
        mcContext.setFlowStep(step);

        if (isStage) {
            Object stageId = mcContext.getDataMap().get("stageId");
            DynamicObject stage = StageServiceHelper.getStageById(LongUtil.toLong(stageId));
            mcContext.setStage(stage);
        }

        return stageOp.doSubmit(mcContext);
    }

}
