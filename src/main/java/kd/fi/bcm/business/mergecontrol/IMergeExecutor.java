/*
 * The contract of one merge control operation: it receives the merge control context and reports
 * its outcome as a ResultBox.
 */
package kd.fi.bcm.business.mergecontrol;

import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.common.model.ResultBox;

/**
 * 合并控制操作（流程提交/驳回、归档、版本化、审核完成...）
 */
public interface IMergeExecutor {

    ResultBox doSubmit(McContext mcContext);
}
