/*
 * Runs one organisation's step in the smart merge and times each sub-step through WatchLoggerUtil.
 * When the context is csl, it only runs the parent-child business rules, and only if the model
 * enables isContribution. Otherwise it may run the calculation, then always runs the
 * extension-dimension conversion, and runs the regular conversion unless the PC flow is submitted
 * or approved.
 */
package kd.fi.bcm.business.allinone.service.csl;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class DetailOrgCslExecuteService extends AbstractCslExecuteService {

	protected WatchLogger detailOrgLog = BcmLogFactory.getWatchLogInstance(DetailOrgCslExecuteService.class);

	public DetailOrgCslExecuteService(OrgNode orgNode) {
		super(orgNode);
	}

	@Override
	protected void doExecuteService() {
		detailOrgLog.startWatch();

		boolean isCsl = _ctx.isCsl();
		if (isCsl) {
			long modelId = (Long) _ctx.getModel().getId();
			boolean isContribution = ConfigServiceHelper.getBoolParam(modelId, "isContribution");
			if (isContribution) {
				WatchLoggerUtil.logTime(detailOrgLog, this::executeAdjAndElimBizRule,
						String.format(
								ResManager.loadKDString("智能合并：组织%s执行父_子业务规则耗时。", "DetailOrgCslExecuteService_2",
										"fi-bcm-business"),
								orgNode.getNumber()));
			}
		} else {
			// 非在审时：强制执行、不跳过抵消规则，或上次计算未成功时执行计算
			boolean needExecMerge = _ctx.isMergeAll() && !status.getFlow().isSubmitOrApproval()
					&& (_ctx.isForceExec() || !_ctx.isSkipEcRule() || (!_ctx.isForceExec() && !status.getCalculate().isSuccess()));
			// For example, with mergeAll set, the flow not submitted, forceExec false, skipEcRule
			// true and a failed last calculation, the calculation runs.
			if (needExecMerge) {
				try {
					// The status is set to "Z" before the business rules run, to "C" after the
					// back-calculation succeeds, and to "E" when any exception is caught.
					this.updateCalculateStatus("Z", true);
					doCalcBizRule();
					WatchLoggerUtil.logTime(detailOrgLog, this::generateDataOfCurrPeriodOrYDT,
							String.format(
									ResManager.loadKDString("智能合并：组织%s执行倒挤耗时。", "DetailOrgCslExecuteService_1",
											"fi-bcm-business"),
									orgNode.getNumber()));
					this.updateCalculateStatus("C", false);
				} catch (Exception e) {
					detailOrgLog.error(String.format(ResManager.loadKDString("智能合并：组织%s执行计算失败",
							"DetailOrgCslExecuteService_6",
							"fi-bcm-business"), orgNode.getNumber()), e);
					collectLog(e);
					this.updateCalculateStatus("E", false);
				} finally {
					// This is set in finally, so conversion is flagged whether the calculation
					// succeeded or failed.
					needDoCvt = true;
				}
			}
			// Runs whether or not the calculation block ran.
			WatchLoggerUtil.logTime(detailOrgLog, this::doExtDataConvert,//拓展维
					String.format(ResManager.loadKDString("智能合并：组织%s执行拓展维折算耗时。", "DetailOrgCslExecuteService_5",
							"fi-bcm-business"), orgNode.getNumber()));
			// 已提交或已审批时跳过折算
			if (!status.getPcFlow().isSubmitOrApproval()) {
				WatchLoggerUtil.logTime(detailOrgLog, this::doConvert,//折算
						String.format(ResManager.loadKDString("智能合并：组织%s执行折算耗时。", "DetailOrgCslExecuteService_3",
								"fi-bcm-business"), orgNode.getNumber()));
			}
		}
		detailOrgLog
				.infoEnd(String.format(
						ResManager.loadKDString("智能合并：组织%s执行[doExecuteService]总耗时。", "DetailOrgCslExecuteService_4",
								"fi-bcm-business"), orgNode.getNumber()));
	}

	/**
	 * Scopes scripts to the context's fiscal year, period and scenario and to the organisation's
	 * consolidation currency.
	 */
	@Override
	protected ScopeBuilder genRunScriptScope() {
		ScopeBuilder ss = new ScopeBuilder();
		ss.addDimensionScope(PresetConstant.FY_DIM, _ctx.getFy().number);
		ss.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
		ss.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
		ss.addDimensionScope(PresetConstant.CURRENCY_DIM, orgNode.getCslCurrency());
		return ss;
	}

}
