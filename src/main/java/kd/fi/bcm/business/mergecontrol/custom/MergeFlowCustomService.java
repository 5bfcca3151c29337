package kd.fi.bcm.business.mergecontrol.custom;

import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.model.ResultBox;

/**
 * 流程业务定制
 */
public interface MergeFlowCustomService {

    /**
     * 提交校验
     * @param modelId 模型ID
     * @param scenarioId 场景ID
     * @param fyId 财年ID
     * @param periodId 期间ID
     * @param orgIds 组织ID
     * @param stepId 流程步骤ID
     * @param includeson 是否包含下级
     */
    Map<Long, ResultBox> customSubmitCheckFlow(long modelId, long scenarioId, long fyId, long periodId, Set<Long> orgIds,
                                                      long stepId, boolean includeson);

    /**
     * 驳回校验
     * @param modelId 模型ID
     * @param scenarioId 场景ID
     * @param fyId 财年ID
     * @param periodId 期间ID
     * @param orgIds 组织ID
     * @param stepId 流程步骤ID
     * @param includeson 是否包含下级
     */
    Map<Long, ResultBox> customBackCheckFlow(long modelId, long scenarioId, long fyId, long periodId, Set<Long> orgIds,
                                                    long stepId, boolean includeson);
}
