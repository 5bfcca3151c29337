/*
 * Runs one organization node through a consolidation pass. In the consolidation context it only
 * runs adjustment and elimination business rules, and only when the model parameter
 * "isContribution" is on and the node is not skipped. Otherwise, when the calculation needs
 * updating, it sums the children's Rpt into SRPT and generates entries for each process group
 * under a distributed lock. It then sums the children's journal contributions, handles DADJ and
 * DEJE, builds IRpt and runs the report rules, and finally converts data outside entry contexts.
 * The script builders return equation text that the inherited executeTheRunScript evaluates. Most
 * generation failures are logged and passed to collectLog instead of being thrown, so later steps
 * still run.
 */
package kd.fi.bcm.business.allinone.service.csl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustBatchCreateCommonEntryOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.helper.UnitOrgTextDataServiceHelper;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.innertrade.adjust.AdjustRecordHelper;
import kd.fi.bcm.business.innertrade.report.IntrMergeHelper;
import kd.fi.bcm.business.invest.changecase.InvChangeHandleServiceHelper;
import kd.fi.bcm.business.invest.elimination.InvElimGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.script.MultiDimAggCommandBuilder;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.common.encrypt.Encrypt;
import kd.fi.bcm.common.encrypt.EncryptFactory;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BcmTransferException;
import kd.fi.bcm.common.util.OlapCommandUtil;

/**
 * summary:组织合并执行器-services
 */
public class UnitOrgCslExecuteService extends AbstractCslExecuteService {
	/**
	 * Watch logger started at the beginning of doExecuteService and closed by its infoEnd call, so
	 * the total time covers every step between them.
	 */
	protected WatchLogger unitOrgLog = BcmLogFactory.getWatchLogInstance(UnitOrgCslExecuteService.class);

	/**
	 * The node passed in becomes the inherited orgNode that every step below reads for its number,
	 * children and currencies.
	 */
	public UnitOrgCslExecuteService(OrgNode orgNode) {
		super(orgNode);
	}

	/**
	 * Chooses between the consolidation branch and the local-currency pipeline, timing each step
	 * through WatchLoggerUtil.logTime.
	 */
	@Override
	protected void doExecuteService() {
		unitOrgLog.startWatch();
		// In the consolidation context only the rule step below can run; calculation, status
		// updates and conversion are all skipped.
		boolean isCsl = _ctx.isCsl();
		if (isCsl) {
			long modelId = (Long) _ctx.getModel().getId();
			boolean isContribution = ConfigServiceHelper.getBoolParam(modelId, "isContribution");
			if (isContribution && !orgNode.isSkipMerge()) {
				WatchLoggerUtil.logTime(unitOrgLog, this::executeAdjAndElimBizRule,
						String.format(ResManager.loadKDString("智能合并：组织%s执行折算耗时。", "UnitOrgCslExecuteService_32", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
			}
		} else {
			// The whole calculation is skipped once the flow is submitted or approved, but
			// conversion further down can still run.
			if (!status.getFlow().isSubmitOrApproval() && needUpdateCalStatus()) { //未提交/审批且需要更新计算状态时，执行本位币计算
				try {
					boolean isExecMerge = false; //是否执行合并
					// The right-hand operand already implies not forced, so the test amounts to
					// forced execution or a merge status that is not yet successful.
					if (_ctx.isForceExec()//强制执行合并
							|| (!_ctx.isForceExec() && !status.getMergeStatus().isSuccess())) {//非强制执行，但是合并状态未完成
						// The code passes "Z" before the work starts, "C" after the rule block
						// succeeds and "E" from the catch below.
						updateCalculateStatus("Z", true);
						WatchLoggerUtil.logTime(unitOrgLog, this::doSum,
								String.format(ResManager.loadKDString("智能合并：组织%s执行计算报表汇耗时。", "UnitOrgCslExecuteService_22", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
						// The key joins the model, scenario, year, period and organization
						// numbers, so concurrent runs for the same organization and period contend
						// for one lock.
						Encrypt encrypt = EncryptFactory.getInstance("Encrypt_Five");
						String encryptKey = encrypt.ecode(String.format("/UnitOrgCslExecuteService/%s/%s/%s/%s/%s", _ctx.getModel().getNumber(), _ctx.getScenario().getNumber(),
								_ctx.getFy().getNumber(), _ctx.getPeriod().getNumber(), orgNode.getNumber()));
						try (DLock lock = DLock.create(encryptKey)) {
							// If the lock is not obtained within the given wait, doElim is skipped
							// and the pipeline goes on to the contribution step.
							if (lock.tryLock(36000)) {
								try {
									WatchLoggerUtil.logTime(unitOrgLog, this::doElim,
											String.format(ResManager.loadKDString("智能合并：组织%s生成调整抵销分录耗时。", "UnitOrgCslExecuteService_23", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
								} finally {
									lock.unlock();
								}
							}
						}
						WatchLoggerUtil.logTime(unitOrgLog, this::doJournalContribution,
								String.format(ResManager.loadKDString("智能合并：组织%s计算分录贡献耗时。", "UnitOrgCslExecuteService_24", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
						WatchLoggerUtil.logTime(unitOrgLog, this::doDAdjAndDeje,
								String.format(ResManager.loadKDString("智能合并：组织%s过程DADJ和DEJE调整抵销耗时。", "UnitOrgCslExecuteService_25", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
						WatchLoggerUtil.logTime(unitOrgLog, this::doCsl,
								String.format(ResManager.loadKDString("智能合并：组织%s计算合并报表耗时。", "UnitOrgCslExecuteService_26", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
						WatchLoggerUtil.logTime(unitOrgLog, this::dealTextData,
								String.format(ResManager.loadKDString("智能合并：组织%s执行调整抵销规则耗时。", "UnitOrgCslExecuteService_50", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
						// Setting isExecMerge forces the report-rule block below to run, so a
						// fresh merge is always followed by EIRpt/ERAdj rules.
						isExecMerge = true;
						needDoCvt = true;
					}
					// Any one condition is enough; for example, an unforced run with skipEcRule
					// false runs the rules even when nothing was merged above.
					if (_ctx.isForceExec()//强制执行合并报表规则
							|| isExecMerge //执行了合并，需执行合并报表规则
							|| !_ctx.isSkipEcRule()//未跳过本位币规则
							|| (!_ctx.isForceExec() && !status.getCalculate().isSuccess())) { //非强制执行，且本位币计算状态非成功
						// Avoids setting "Z" a second time when the merge block already did.
						if (!isExecMerge) {
							updateCalculateStatus("Z", true);
						}
						WatchLoggerUtil.logTime(unitOrgLog, this::doExecuteCsRptRule,
								String.format(ResManager.loadKDString("智能合并：组织%s执行合并报表规则耗时。", "UnitOrgCslExecuteService_27", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
						WatchLoggerUtil.logTime(unitOrgLog, this::generateDataOfCurrPeriodOrYDT,
								String.format(ResManager.loadKDString("智能合并：组织%s执行默认币倒挤耗时。", "UnitOrgCslExecuteService_29", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
						updateCalculateStatus("C", false);
						needDoCvt = true;
					}
				} catch (Exception e) {
					unitOrgLog.error(String
							.format(ResManager.loadKDString("合并组织%s执行本位币计算失败。", "UnitOrgCslExecuteService_43", "fi-bcm-business", new Object[0]), orgNode.getNumber()),
							e);
					collectLog(e);
					updateCalculateStatus("E", false);
				}
			}
			// Conversion runs whether the calculation above ran, was skipped or failed, as long as
			// this is not an entry context.
			if (!_ctx.isEntryCtx()) { //非入口上下文时执行折算
				WatchLoggerUtil.logTime(unitOrgLog, this::doExtDataConvert,
						String.format(ResManager.loadKDString("智能合并：组织%s执行拓展维折算耗时。", "UnitOrgCslExecuteService_30", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
				WatchLoggerUtil.logTime(unitOrgLog, this::doConvert,
						String.format(ResManager.loadKDString("智能合并：组织%s处理文本数据耗时。", "UnitOrgCslExecuteService_31", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
			}
		}
		unitOrgLog.infoEnd(String.format(ResManager.loadKDString("智能合并：组织[%s]执行[doExecuteService]总耗时", "UnitOrgCslExecuteService_17", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
	}

	@Override
	protected ScopeBuilder genRunScriptScope() {
		ScopeBuilder ss = new ScopeBuilder();
		ss.addDimensionScope(PresetConstant.FY_DIM, _ctx.getFy().number);
		ss.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
		ss.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
		ss.addDimensionScope(PresetConstant.CURRENCY_DIM, _ctx.isCsl() ? orgNode.getCslCurrency() : orgNode.getEC());
		// When started from a report, every dimension in the temporary scope adds its member list,
		// narrowing the run to that report's cells.
		if (_ctx.isFromRpt()) {
			for (String k : _ctx.getTmpscope().keySet()) {
				ss.addDimensionScope(k, _ctx.getTmpscope().get(k).toArray(new String[0]));
			}
		}
		return ss;
	}

	/**
	 * 执行‘直接工商汇总’
	 */
	protected void doSum() {
		// A CSTE node takes its data from the CSTE process, so SRPT is not touched; only the CSTE
		// rule runs, and not for report-started or merge-sum runs.
		if (orgNode.getMergeType() == MergeDataSourceEnum.CSTE) {
			//合并方式为CSTE时，仅执行CSTE过程的规则
			if (!_ctx.isFromRpt() && !_ctx.isMergeSum()) {
				executeBizRule("CSTE", orgNode.getEC());
			}
			return;
		}
		String[] childrenNums = orgNode.getNoSkipAggOprtChildrenNums();
		// With children A and B that are not skipped, SRPT of this node becomes Rpt(A) + Rpt(B)
		// through the aggregation command.
		if (childrenNums.length > 0) {
			//SRPT汇总：合并组织的SRPT = 下级组织的Rpt之和
			executeSumCommand();
		} else {
			//无下级组织时将SRPT置空
			RunScriptBuilder runs = new RunScriptBuilder(_ctx.getModel().getNumber());
			// Only SRPT is cleared here, so stale SRPT values from earlier runs do not feed IRpt
			// once a node has no children.
			List<String> processes = new ArrayList<>(6);
			processes.add("SRPT");
			processes.forEach(p -> buildEqualsNullRunScript(runs, p));
			// Each full-scope filter limits the null assignment to the current context's cells.
			getFullScopeInfo().getFilters().forEach(f -> runs.addDimensionScope(f.getName(), f.getValues().toArray(new String[0])));
			runs.setSourceEnum(OlapSourceEnum.C1);
			runs.runScript();
		}
	}

	/**
	 * 执行‘分录贡献汇总’
	 */
	protected void doJournalContribution() {
		// Sets this node's S-processes from the children's entries, or clears them when no
		// children take part.
		if (orgNode.getMergeType() == MergeDataSourceEnum.CSTE) {
			//合并方式为CSTE时不做分录贡献汇总
			return;
		}
		String[] childrenNums = orgNode.getNoSkipAggOprtChildrenNums();
		if (childrenNums.length > 0) {
			//分录贡献汇总:
			//SEJE=下级EJE（或SECF/SEIC/SEIT/SEOE/SEOther分别汇总）
			//SADJ=下级ADJ，SCADJ=下级CADJ，SCCADJ=下级CCADJ
			StringBuilder script = new StringBuilder();
			// Each builder returns complete statements ending in ';' or an empty string, so
			// concatenation gives one script run in a single call.
			script.append(buildEliminationScript());
			script.append(buildAdjustScript());
			script.append(buildSCADJScript());
			script.append(buildSCCADJScript());
			executeTheRunScript(script.toString());
		} else {
			//无下级组织时将分录贡献过程置空
			RunScriptBuilder runs = new RunScriptBuilder(_ctx.getModel().getNumber());
			List<String> processes = new ArrayList<>(6);
			// A CM02 model keeps one SEJE process; other models clear the five detail processes
			// that buildEliminationScript fills.
			if (DimensionServiceHelper.isCM02Model((Long) _ctx.getModel().getId())) {
				processes.add("SEJE");
			} else {
				processes.add("SECF");
				processes.add("SEIC");
				processes.add("SEIT");
				processes.add("SEOE");
				processes.add("SEOther");
			}
			processes.add("SADJ");
			processes.add("SCADJ");
			processes.add("SCCADJ");
			// Clears exactly the processes the child branch would otherwise write, so both
			// branches leave the same set of processes defined.
			processes.forEach(p -> buildEqualsNullRunScript(runs, p));
			getFullScopeInfo().getFilters().forEach(f -> runs.addDimensionScope(f.getName(), f.getValues().toArray(new String[0])));
			runs.setSourceEnum(OlapSourceEnum.C1);
			runs.runScript();
		}
	}

	/**
	 * Delegates to doCslRpt; in the pipeline it runs after doJournalContribution and
	 * doDAdjAndDeje.
	 */
	protected void doCsl() {
		doCslRpt();
	}

	/**
	 * 获取组织本身的调整过程（合并），顺序：ADJ，CADJ，EJE，CCADJ
	 */
	private List<List<String>> getUnitProcessForMerge(long modelId) {
		// Each inner list is one step of doElim's loop; the EJE list of a non-CM02 model also
		// carries its detail processes, so callers test with contains("EJE").
		List<List<String>> elimProcess = new ArrayList<>(16);
		elimProcess.add(Collections.singletonList("ADJ"));
		elimProcess.add(Collections.singletonList("CADJ"));
		if (DimensionServiceHelper.isCM02Model(modelId)) {
			elimProcess.add(Collections.singletonList("EJE"));
		} else {
			//EJE及其明细抵销过程
			elimProcess.add(Arrays.asList("EJE", "EICA", "EIT",
					"EOE", "ECF", "EOther"));
		}
		elimProcess.add(Collections.singletonList("CCADJ"));
		return elimProcess;
	}

	/**
	 * 获取DADJ、DEJE过程
	 */
	private List<List<String>> getUnitDADJAndDEJEProcesses() {
		// Two single-process groups, DADJ and then DEJE, handled in that order by doDAdjAndDeje.
		List<List<String>> DADJAndDEJEProcess = new ArrayList<>(16);
		DADJAndDEJEProcess.add(Collections.singletonList("DADJ"));
		DADJAndDEJEProcess.add(Collections.singletonList("DEJE"));
		return DADJAndDEJEProcess;
	}

	/**
	 * Recalculates the report, builds the intra-trade sheets once, and then runs generation,
	 * checking and rules for each process group in order.
	 */
	private void doElim() {
		//抵销的必然要重新计算
		calculateRpt();
		if (!_ctx.isSkipIntrElim()) {
			WatchLoggerUtil.logTime(unitOrgLog, this::doGenIntrElim,
					String.format(ResManager.loadKDString("智能合并执行调整抵销：组织%s生成内部交易底稿耗时。",
							"UnitOrgCslExecuteService_33", "fi-bcm-business", new Object[0]),
							orgNode.getNumber()));
		}
		long modelId = (Long) _ctx.getModel().getId();
		// The child relation pairs are read once and reused by the rule call of every group.
		PairList<Long, String> MergeChildrenRelaWithParent = orgNode.getMergeChildrenRelaWithParentPair();
		//获取抵销过程（ADJ CADJ EJE CCADJ）
		List<List<String>> elimProcess = getUnitProcessForMerge(modelId);
		// Groups run in the order ADJ, CADJ, EJE, CCADJ, so rules of a later group see entries
		// already written for earlier ones.
		elimProcess.forEach(p -> {
			//组织变动处理
			WatchLoggerUtil.logTime(unitOrgLog, () -> {
				InvChangeHandleServiceHelper.handleAfterMerge(_ctx, p);
			}, String.format(ResManager.loadKDString("智能合并执行调整抵销：组织%1$s、过程%2$s组织变动数据处理耗时。",
					"UnitOrgCslExecuteService_34", "fi-bcm-business", new Object[0]),
					orgNode.getNumber(), p));

			if (!_ctx.isSkipCommPaperElim()) {
				//生成普通分录底稿
				WatchLoggerUtil.logTime(unitOrgLog, () -> {
					doGenCommonPaperTmp(1, p);
				}, String.format(ResManager.loadKDString("智能合并执行调整抵销：组织%1$s、过程%2$s通用分录耗时。",
						"UnitOrgCslExecuteService_35", "fi-bcm-business", new Object[0]),
						orgNode.getNumber(), p));
			}
			//对账
			if (p.contains("EJE") && !_ctx.isSkipCheck()) { //包含EJE要做对账
				WatchLoggerUtil.logTime(unitOrgLog, this::doChecking,
						String.format(ResManager.loadKDString("智能合并执行调整抵销：组织%1$s过程%2$s对账耗时。",
								"UnitOrgCslExecuteService_36", "fi-bcm-business", new Object[0]),
								orgNode.getNumber(), p));
			}
			if (!_ctx.isSkipIntrElim()) {
				//根据内部交易生成分录(ADJ\CADJ\EJE\CCADJ)
				WatchLoggerUtil.logTime(unitOrgLog, () -> {
					doGenInnerTransaction(p);
				}, String.format(ResManager.loadKDString("智能合并执行调整抵销：组织%1$s过程%2$s内部交易生成分录耗时。",
						"UnitOrgCslExecuteService_37", "fi-bcm-business", new Object[0]),
						orgNode.getNumber(), p));
			}

			//生成权益抵销分录
			if (!_ctx.isSkipInvElim()) {

				WatchLoggerUtil.logTime(unitOrgLog, () -> {
					doGenInvElim(1, p);
				}, String.format(ResManager.loadKDString("智能合并执行调整抵销：组织%1$s过程%2$s权益老底稿生成分录耗时。",
						"UnitOrgCslExecuteService_38", "fi-bcm-business", new Object[0]),
						orgNode.getNumber(), p));
				//生成权益底稿数据
				WatchLoggerUtil.logTime(unitOrgLog, () -> {
					doGenInvSheet(p);
				}, String.format(ResManager.loadKDString("智能合并执行调整抵销：组织%1$s过程%2$s权益底稿数据生成耗时。",
						"UnitOrgCslExecuteService_39", "fi-bcm-business", new Object[0]),
						orgNode.getNumber(), p));
				//生成权益底稿分录
				WatchLoggerUtil.logTime(unitOrgLog, () -> {
					doGenInvSheetElim(p);
				}, String.format(ResManager.loadKDString("智能合并执行调整抵销：组织%1$s过程%2$s权益底稿分录生成耗时。",
						"UnitOrgCslExecuteService_40", "fi-bcm-business", new Object[0]),
						orgNode.getNumber(), p));
			}
			// Every group built by getUnitProcessForMerge contains one of these four processes, so
			// the rule step runs for each of them.
			if (p.contains("ADJ")
					|| p.contains("CADJ")
					|| p.contains("EJE")
					|| p.contains("CCADJ")) {
				// Non-CM02 models aggregate the EJE detail processes first, so the rules read a
				// current EJE total.
				if (p.contains("EJE") && !DimensionServiceHelper.isCM02Model((Long) _ctx.getModel().getId())) { //包含EJE要做聚合
					WatchLoggerUtil.logTime(unitOrgLog, this::doCalcEJE,
							String.format(ResManager.loadKDString("智能合并执行调整抵销：组织%1$s执行抵销聚合耗时。",
									"UnitOrgCslExecuteService_42", "fi-bcm-business", new Object[0]),
									orgNode.getNumber()));
				}
				//执行智能合并规则
				WatchLoggerUtil.logTime(unitOrgLog, () -> executeMultiOrgBizRule(p, orgNode.getEC(), MergeChildrenRelaWithParent),
						String.format(ResManager.loadKDString("智能合并执行调整抵销：组织%1$s过程%2$s执行规则耗时。",
								"UnitOrgCslExecuteService_41", "fi-bcm-business", new Object[0]),
								orgNode.getNumber(), p));
			}
		});
	}

	/**
	 * 执行DADJ、DEJE过程
	 */
	private void doDAdjAndDeje() {
		//获取过程（DADJ DEJE）
		List<List<String>> DADJAndDEJEProcess = getUnitDADJAndDEJEProcesses();
		// For DADJ then DEJE: handle organization changes, optionally build common papers, then
		// run the rule unless started from a report or merge-sum.
		DADJAndDEJEProcess.forEach(p -> {
			//组织变动处理
			InvChangeHandleServiceHelper.handleAfterMerge(_ctx, p);
			//生成普通分录底稿
			if (!_ctx.isSkipCommPaperElim()) {
				doGenCommonPaperTmp(1, p);
			}
			//执行智能合并规则
			if (!_ctx.isFromRpt() && !_ctx.isMergeSum()) {
				executeBizRule(p, orgNode.getEC());
			}
		});
	}

	/**
	 * 生成聚合过程的数据 (抵销)
	 */
	private void doCalcEJE() {
		// Aggregates along the process dimension into EJE, restricted to the node's EC and its
		// child relation members.
		PairList<String, String> aggList = new PairList<>();
		aggList.addPair(PresetConstant.PROCESS_DIM, "EJE");
		executeAggRule(aggList,
				ss -> {
					ss.addDimensionScope(PresetConstant.CURRENCY_DIM, orgNode.getEC());
					ss.addDimensionScope(PresetConstant.ENTITY_DIM, orgNode.getChildrenRelaWithParent());
				});
	}

	/**
	 * 执行‘对账’
	 */
	private void doChecking() {
		// Checks the node in its EC; the currency pair carries id 0L with the EC number.
		try {
			CheckResult checkResult = CheckServiceHelper.check(SimpleItem.toPair(_ctx.getModel()),
					SimpleItem.toPair(_ctx.getScenario()),
					SimpleItem.toPair(_ctx.getFy()),
					SimpleItem.toPair(_ctx.getPeriod()),
					Pair.onePair(orgNode.getId(), orgNode.getNumber()),
					Pair.onePair(0L, orgNode.getEC()));
			// An unsuccessful result is collected with the result message but does not stop the
			// run.
			if (!checkResult.getSuccess()) {
				collectLog(new BcmTransferException(String.format(ResManager.loadKDString("组织“%1$s”对账发生异常：%2$s。",
						"UnitOrgCslExecuteService_12", "fi-bcm-business", new Object[0]),
						orgNode.getNumber(), checkResult.getMessage())));
			}
		} catch (Exception e) {
			String errmsg = String.format(ResManager.loadKDString("组织%1$s对账发生异常:", "UnitOrgCslExecuteService_11", "fi-bcm-business", new Object[0]), orgNode.getNumber());
			unitOrgLog.error(errmsg, e);
			// A KDBizException whose error code is "inner_chk_100" is only logged; any other
			// exception is also collected.
			if (e instanceof KDBizException) {
				String code = ((KDBizException)e).getErrorCode().getCode();
				if (!"inner_chk_100".equals(code)) {//忽略inner_chk_100异常
					collectLog(new BcmTransferException(errmsg, e));
				}
			} else {
				collectLog(new BcmTransferException(errmsg, e));
			}
		}
	}

	/**
	 * 执行‘合并报表汇总’
	 */
	private void doCslRpt() {
		//IRpt = SRPT + ADJT + EJET，或合并方式为CSTE时IRpt = CSTE
		executeTheRunScript(buildCslScript());
	}

	/**
	 * Appends one statement setting this node's value for the given process to null; the caller
	 * adds the scope filters before running.
	 */
	private void buildEqualsNullRunScript(RunScriptBuilder runs, String process) {
		runs.appendV(PairList.newWithParam(PresetConstant.PROCESS_DIM, process).addPair(PresetConstant.ENTITY_DIM, orgNode.getNumber()));
		runs.appendEqualSign();
		runs.appendStr("null");
		runs.endRunExpress();
	}

	/**
	 * 执行合并报表规则（EIRpt、ERAdj）
	 */
	private void doExecuteCsRptRule() {
		// Runs EIRpt and ERAdj in the node's EC and then refreshes the organization cache from the
		// calculation.
		getBizRuleExecuteService().executeRule(Lists.newArrayList("EIRpt", "ERAdj"), orgNode.getEC());
		saveOrgCacheByCalc();
	}

	/**
	 * Builds the IRpt equation; the audit-trail member is EntityInput on the left and ATTotal on
	 * the right, and only when the model has that dimension.
	 */
	private String buildCslScript() {
		StringBuilder script = new StringBuilder();
		PairList<String, String> dimpairList = PairList.newWithParam(PresetConstant.PROCESS_DIM, "IRpt");
		if (MemberReader.isExistAuditTrailDimension(_ctx.getModel().number)) {
			dimpairList.addPair(PresetConstant.AUDITTRIAL_DIM, "EntityInput");
		}
		PairList<String, String> left = buildLeft(dimpairList, orgNode.getNumber());
		List<PairList<String, String>> rightList = new ArrayList<>(10);
		Pair<String, String> atPair = Pair.onePair(PresetConstant.AUDITTRIAL_DIM, "ATTotal");
		MergeDataSourceEnum mergeType = orgNode.getMergeType();
		// For SIRpt the right side has three terms, e.g. IRpt(org) = SRPT(org) + ADJT(org) +
		// EJET(org); CSTE has a single CSTE term; any other merge type throws.
		switch (mergeType) {
			case SIRpt:
				PairList<String, String> tempPair1 = new PairList<>();
				PairList<String, String> tempPair2 = new PairList<>();
				PairList<String, String> tempPair3 = new PairList<>();
				tempPair1.addPair(PresetConstant.PROCESS_DIM, "SRPT");
				tempPair2.addPair(PresetConstant.PROCESS_DIM, "ADJT");
				tempPair3.addPair(PresetConstant.PROCESS_DIM, "EJET");
				if (MemberReader.isExistAuditTrailDimension(_ctx.getModel().number)) {
					tempPair1.add(atPair);
					tempPair2.add(atPair);
					tempPair3.add(atPair);
				}
				rightList.add(buildLeft(tempPair1, orgNode.getNumber()));
				rightList.add(buildLeft(tempPair2, orgNode.getNumber()));
				rightList.add(buildLeft(tempPair3, orgNode.getNumber()));
				break;
			case CSTE:
				PairList<String, String> tempPair4 = new PairList<>();
				tempPair4.addPair(PresetConstant.PROCESS_DIM, "CSTE");
				if (MemberReader.isExistAuditTrailDimension(_ctx.getModel().number)) {
					tempPair4.add(atPair);
				}
				rightList.add(buildLeft(tempPair4, orgNode.getNumber()));
				break;
			default:
				throw new KDBizException("Invalidata MergeType:" + mergeType);
		}
		script.append(wrapRunFunction(buildEquation(left, rightList))).append(';');
		return script.toString();
	}

	/**
	 * 执行‘直接工商汇总’的命令
	 */
	private void executeSumCommand() {
		// The command combines two axes: the entity axis sums the children into this node and the
		// process axis maps Rpt onto SRPT.
		MultiDimAggCommandBuilder builder = new MultiDimAggCommandBuilder(_ctx.getModel().number, OlapSourceEnum.C1);
		builder.builtAggAxis()
				.setMainDimensionName(PresetConstant.ENTITY_DIM)
				.setLeftAggExpressionItem(orgNode.getNumber())
				.setRightAggExpressionItemsByDefaultAddOprt(orgNode.getNoSkipAggOprtChildrenNums())
				.endBuilt();
		builder.builtAggAxis()
				.setMainDimensionName(PresetConstant.PROCESS_DIM)
				.setLeftAggExpressionItem("SRPT")
				.setRightAggExpressionItemsByDefaultAddOprt("Rpt")
				.endBuilt();
		// Filters are copied into a new list before being handed to the builder, under the current
		// full scope.
		builder.builtFilter().setDimensionFilter(new ArrayList<>(getFullScopeInfo().getFilters())).endBuilt();
		builder.postCommand();
	}

	/**
	 * SADJ of this node is built from ADJ over the child relations that are not skipped.
	 */
	private String buildAdjustScript() {
		StringBuilder script = new StringBuilder();
		PairList<String, String> left = buildLeft(
				PairList.newWithParam(PresetConstant.PROCESS_DIM, "SADJ"),
				orgNode.getNumber());
		List<PairList<String, String>> right = buildRight(
				PairList.newWithParam(PresetConstant.PROCESS_DIM, "ADJ"),
				orgNode.getNoSkipAggOprtChildrenRelaWithParent());
		script.append(wrapRunFunction(buildEquation(left, right))).append(';');
		return script.toString();
	}

	/**
	 *  获取参与调整抵销
	 *  SCADJ=CADJ
	 */
	private String buildSCADJScript() {
		// Models without an SCADJ member get an empty string, which leaves the concatenated script
		// in doJournalContribution unchanged.
		if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "SCADJ") == IDNumberTreeNode.NotFoundTreeNode) {
			return "";
		}
		StringBuilder script = new StringBuilder();
		PairList<String, String> left = buildLeft(
				PairList.newWithParam(PresetConstant.PROCESS_DIM, "SCADJ"),
				orgNode.getNumber());
		List<PairList<String, String>> right = buildRight(
				PairList.newWithParam(PresetConstant.PROCESS_DIM, "CADJ"),
				orgNode.getNoSkipAggOprtChildrenRelaWithParent());
		script.append(wrapRunFunction(buildEquation(left, right))).append(';');
		return script.toString();
	}

	/**
	 * SCCADJ=CCADJ
	 */
	private String buildSCCADJScript() {
		// Same guard as for SCADJ: no SCCADJ member in the model means no statement.
		if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "SCCADJ") == IDNumberTreeNode.NotFoundTreeNode) {
			return "";
		}
		StringBuilder script = new StringBuilder();
		PairList<String, String> left = buildLeft(
				PairList.newWithParam(PresetConstant.PROCESS_DIM, "SCCADJ"),
				orgNode.getNumber());
		List<PairList<String, String>> right = buildRight(
				PairList.newWithParam(PresetConstant.PROCESS_DIM, "CCADJ"),
				orgNode.getNoSkipAggOprtChildrenRelaWithParent());
		script.append(wrapRunFunction(buildEquation(left, right))).append(';');
		return script.toString();
	}

	/**
	 * The child relation array is read once and shared by every equation below.
	 */
	private String buildEliminationScript() {
		String[] orgRelaWithParent = orgNode.getNoSkipAggOprtChildrenRelaWithParent();
		StringBuilder script = new StringBuilder();
		// CM02 models write one SEJE equation; other models write five, one for each target
		// process.
		if (DimensionServiceHelper.isCM02Model((Long) _ctx.getModel().getId())) {
			PairList<String, String> left = buildLeft(
					PairList.newWithParam(PresetConstant.PROCESS_DIM, "SEJE"),
					orgNode.getNumber());
			List<PairList<String, String>> right = buildRight(
					PairList.newWithParam(PresetConstant.PROCESS_DIM, "EJE"),
					orgRelaWithParent);
			script.append(wrapRunFunction(buildEquation(left, right))).append(';');
		} else {
			PairList<String, String> left = buildLeft(
					PairList.newWithParam(PresetConstant.PROCESS_DIM, "SECF"),
					orgNode.getNumber());
			List<PairList<String, String>> right = buildRight(
					PairList.newWithParam(PresetConstant.PROCESS_DIM, "ECF"),
					orgRelaWithParent);
			script.append(wrapRunFunction(buildEquation(left, right))).append(';');

			left = buildLeft(
					PairList.newWithParam(PresetConstant.PROCESS_DIM, "SEIC"),
					orgNode.getNumber());
			// The source here is EICA, not EIC, so SEIC collects EICA entries.
			right = buildRight(
					PairList.newWithParam(PresetConstant.PROCESS_DIM, "EICA"),
					orgRelaWithParent);
			script.append(wrapRunFunction(buildEquation(left, right))).append(';');

			left = buildLeft(
					PairList.newWithParam(PresetConstant.PROCESS_DIM, "SEIT"),
					orgNode.getNumber());
			right = buildRight(
					PairList.newWithParam(PresetConstant.PROCESS_DIM, "EIT"),
					orgRelaWithParent);
			script.append(wrapRunFunction(buildEquation(left, right))).append(';');

			left = buildLeft(
					PairList.newWithParam(PresetConstant.PROCESS_DIM, "SEOE"),
					orgNode.getNumber());
			right = buildRight(
					PairList.newWithParam(PresetConstant.PROCESS_DIM, "EOE"),
					orgRelaWithParent);
			script.append(wrapRunFunction(buildEquation(left, right))).append(';');

			// 单元侧其它抵销分录
			left = buildLeft(
					PairList.newWithParam(PresetConstant.PROCESS_DIM, "SEOther"),
					orgNode.getNumber());
			right = buildRight(
					PairList.newWithParam(PresetConstant.PROCESS_DIM, "EOther"),
					orgRelaWithParent);
			script.append(wrapRunFunction(buildEquation(left, right))).append(';');
		}
		return script.toString();
	}

	/**
	 * 单元合并的文本属性处理
	 */
	protected void dealTextData() {
		// Resets the node's text data for the context scenario, year and period in its EC; runs
		// after doCsl in the pipeline.
		UnitOrgTextDataServiceHelper.resetTextDataByNumber((Long) _ctx.getModel().getId(), orgNode.getNumber(),
				_ctx.getScenario().getNumber(), _ctx.getFy().getNumber(), _ctx.getPeriod().getNumber(), orgNode.getEC());
	}

	/**
	 * 将IRpt/CWP下的文本数据写入IRpt/ATTotal，以“已删除”结尾的文本置空
	 */
	private void dealCwpText() {
		// Models without a CWP audit-trail member have nothing to copy.
		if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.AUDITTRIAL_DIM, "CWP") == IDNumberTreeNode.NotFoundTreeNode) {
			return;
		}

		SQLBuilder sql = new SQLBuilder(_ctx.getModel().number);
		sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
		sql.addFilter(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
		sql.addFilter(PresetConstant.FY_DIM, _ctx.getFy().number);
		sql.addFilter(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
		// The entity filter and the fixed entity below use the context organization, not orgNode.
		sql.addFilter(PresetConstant.ENTITY_DIM, _ctx.getOrg().number);
		sql.addFilter(PresetConstant.PROCESS_DIM, "IRpt");
		sql.addFilter(PresetConstant.AUDITTRIAL_DIM, "CWP");
		// Every model dimension is selected so each row carries a full cell key; the fixed ones
		// are removed later.
		List<String> dimNumList = new ArrayList<>(QueryDimensionServiceHelper.getDimensionNums((Long) _ctx.getModel().getId()));
		sql.addSelectField(dimNumList.toArray(new String[0]));
		MDResultSet set = OlapServiceHelper.queryData(sql);
		SaveCommandInfo info = new SaveCommandInfo();
		info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		info.addfixedDimension(new String[] {PresetConstant.SCENE_DIM, _ctx.getScenario().number});
		info.addfixedDimension(new String[] {PresetConstant.FY_DIM, _ctx.getFy().number});
		info.addfixedDimension(new String[] {PresetConstant.PERIOD_DIM, _ctx.getPeriod().number});
		info.addfixedDimension(new String[] {PresetConstant.ENTITY_DIM, _ctx.getOrg().number});
		info.addfixedDimension(new String[] {PresetConstant.PROCESS_DIM, "IRpt"});
		info.addfixedDimension(new String[] {PresetConstant.AUDITTRIAL_DIM, "ATTotal"});
		// These six dimensions are fixed in the save command, so only the remaining ones form the
		// cell key.
		List<String> fixDim = Arrays.asList(PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.ENTITY_DIM, PresetConstant.PROCESS_DIM,
				PresetConstant.AUDITTRIAL_DIM);
		dimNumList.removeAll(fixDim);
		info.addDimensions(dimNumList.toArray(new String[0]));
		CellSet cellSets = new CellSet(dimNumList.toArray(new String[0]), new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		cellSets.setFromQuery(false);
		// Numeric values are skipped, and text ending with the localized deleted marker is written
		// as null. Any other value, null included, is copied to ATTotal.
		while (set.next()) {
			Row row = set.getRow();
			Object value = row.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
			if (value instanceof Number) {//跳过数值字段
				continue;
			} else if (value != null && value.toString().endsWith(ResManager.loadKDString("已删除", "UnitOrgCslExecuteService_0", "fi-bcm-business", new Object[0]))) {//设置为空
				cellSets.set(buildKey(row, dimNumList), FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
			} else {
				cellSets.set(buildKey(row, dimNumList), FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
			}
		}
		// The source measure marks the written cells as coming from C1 before the save.
		OlapCommandUtil.addSourceMeasure(_ctx.getModel().number, info, OlapSourceEnum.C1);
		OlapServiceHelper.saveData(info, cellSets, _ctx.getModel().number, true, true);
	}

	/**
	 * Key positions follow the dimension list order, which must match the order given to the
	 * CellSet for the values to land in the right cells.
	 */
	private String[] buildKey(Row row, List<String> dim) {
		String[] key = new String[dim.size()];
		for (int i = 0; i < dim.size(); i++) {
			key[i] = row.getString(dim.get(i));
		}
		return key;
	}

	/**
	 * 生成权益底稿数据
	 *
	 * @param process 合并组织的过程成员列表
	 */
	private void doGenInvSheet(List<String> process) {
		// A leaf node uses its parent as the merge unit. Template type 1 and the given process
		// group limit what is generated, and any failure is collected.
		try {
			IDNumberTreeNode org = MemberReader.findEntityMemberById(_ctx.getModel().number, orgNode.getId());
			long unitId = org.getId();
			//如果当前节点为末级节点，则以父组织合并时的合并组织为上下文环境合并
			if (orgNode.isLeaf()) {
				IDNumberTreeNode parent = org.getParent();
				unitId = parent.getId();
			}
			InvElimPaperGenerateService paperGenService = new InvElimPaperGenerateService((Long) _ctx.getModel().getId(), (Long) _ctx.getScenario().getId(),
					(Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId(), unitId, InvLimSheetLogConstant.Operation.GENERATE_MERGE);
			paperGenService.setElimTemplateType(1);
			paperGenService.setSpecifiedProcess(process);
			paperGenService.generatePaper();
            // Messages gathered during generation are written to the log only.
            Set<String> errMsg = paperGenService.getErrMsg();
            unitOrgLog.error(String.format(ResManager.loadKDString("生成权益抵销底稿：%s。", "UnitOrgCslExecuteService_47", "fi-bcm-business", new Object[0])
				, errMsg));
		} catch (Exception e) {
			String msg = String.format(ResManager.loadKDString("组织%1$s生成权益抵销底稿发生异常。", "UnitOrgCslExecuteService_15", "fi-bcm-business", new Object[0]), orgNode.getNumber());
			unitOrgLog.error(msg, e);
			collectLog(new BcmTransferException(msg, e));
		}
	}

	/**
	 * Same unit choice as doGenInvSheet (parent for a leaf); generates entries from the equity
	 * sheets and logs the third element of the result.
	 */
	private void doGenInvSheetElim(List<String> process) {
		try {
			IDNumberTreeNode org = MemberReader.findEntityMemberById(_ctx.getModel().getNumber(), orgNode.getId());
			long unitId = org.getId();
			//如果当前节点为末级节点，则以父组织合并时的合并组织为上下文环境合并
			if (orgNode.isLeaf()) {
				IDNumberTreeNode parent = org.getParent();
				unitId = parent.getId();
			}
			InvElimSpreadGenerateService elimGenService = new InvElimSpreadGenerateService((Long) _ctx.getModel().getId(), (Long) _ctx.getScenario().getId(),
					(Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId(), unitId);
			elimGenService.setSpecifiedProcess(process);
			Tuple<Integer, Set<Long>, String> result = elimGenService.generate();
			unitOrgLog.error(String.format(ResManager.loadKDString("生成权益抵销底稿分录：%s。", "UnitOrgCslExecuteService_48", "fi-bcm-business", new Object[0])
					, result.p3));
		} catch (Exception e) {
			String msg = String.format(ResManager.loadKDString("组织%1$s生成权益抵销底稿分录发生异常。", "UnitOrgCslExecuteService_16", "fi-bcm-business", new Object[0]), orgNode.getNumber());
			unitOrgLog.error(msg, e);
			collectLog(new BcmTransferException(msg, e));
		}
	}

	/**
	 * 生成权益抵销分录
	 *
	 * @param genType 抵销模板类型
	 * @param processes 指定的过程成员列表
	 */
	private void doGenInvElim(int genType, List<String> processes) {
		// For a leaf, unitId becomes the parent while the detail entity and its EC are set to the
		// leaf itself.
		try {
			long unitId = orgNode.getId();
			IDNumberTreeNode unitNode = MemberReader.findEntityMemberById(_ctx.getModel().getNumber(), unitId);
			//如果当前节点为末级节点，则以父组织合并时的合并组织为上下文环境合并
			if (orgNode.isLeaf()) {
				IDNumberTreeNode parent = unitNode.getParent();
				unitId = parent.getId();
			}
			// The scheme id is read from the node's own member even when unitId has been switched
			// to the parent.
			long schemeId = (Long) unitNode.getProperty("cslscheme.id");
			InvElimGenerateService service = new InvElimGenerateService((Long) _ctx.getModel().getId(), (Long) _ctx.getScenario().getId(),
					(Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId(), unitId, schemeId,true);
			service.setElimTemplateType(genType);
			service.setSpecifiedProcess(processes);
			if (orgNode.isLeaf()) {
				service.setDetailEntity(Pair.onePair(orgNode.getId(),orgNode.getNumber()));
				service.setDetailEntityCurrency(Pair.onePair(
						MemberReader.findCurrencyMemberByNum(_ctx.getModel().getNumber(), orgNode.getEC()).getId(),orgNode.getEC()));
			}
			Pair<Integer, String> resultPair = service.generate();
			unitOrgLog.error(String.format(ResManager.loadKDString("生成权益抵销分录：%s。", "UnitOrgCslExecuteService_49", "fi-bcm-business", new Object[0])
					, resultPair.p2));
		} catch (Exception e) {
			String msg = String.format(ResManager.loadKDString("组织%1$s生成权益抵销分录发生异常。", "UnitOrgCslExecuteService_13", "fi-bcm-business", new Object[0]), orgNode.getNumber());
			unitOrgLog.error(msg, e);
			collectLog(new BcmTransferException(msg, e));
		}
	}

	/**
	 * Builds common elimination papers for this node; the process list is applied only with
	 * template type 1, which every caller here passes.
	 */
	private void doGenCommonPaperTmp(int genType, List<String> processes) {
		try {
			AdjustOperationContext actx = new AdjustOperationContext(
					(Long)_ctx.getModel().getId(),
					(Long)_ctx.getScenario().getId(),
					(Long)_ctx.getFy().getId(),
					(Long)_ctx.getPeriod().getId());
			AdjustBatchCreateCommonEntryOperation commonEntryOperation = new AdjustBatchCreateCommonEntryOperation(actx, orgNode.getId());
			commonEntryOperation.setElimTemplateType(genType);
			if (genType == 1) {
				commonEntryOperation.setSpecifiedProcess(processes);
			}
			commonEntryOperation.generate();
		} catch (Exception e) {
			String msg = String.format(ResManager.loadKDString("组织“%1$s”生成普通抵销底稿发生异常。", "UnitOrgCslExecuteService_14", "fi-bcm-business", new Object[0]), orgNode.getNumber());
			unitOrgLog.error(msg, e);
			collectLog(new BcmTransferException(msg, e));
		}
	}

	/**
	 * Generates intra-trade sheets for the current user and the context's model, scenario, year,
	 * period and this node.
	 */
	private void doGenIntrElim() {
		try {
			SimpleItem entity = SimpleItem.newOne(orgNode.getId(), orgNode.getNumber());
			IntrMergeHelper.generate4SmartMerge(UserServiceHelper.getCurrentUserId(), _ctx.getModel(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod(), entity);
		} catch (Exception e) {
			String errorMsg = String.format(ResManager.loadKDString("组织%1$s生成内部交易底稿发生异常。", "UnitOrgCslExecuteService_20", "fi-bcm-business", new Object[0]), orgNode.getNumber());
			unitOrgLog.error(errorMsg, e);
			collectLog(new BcmTransferException(errorMsg, e));
		}
	}

	/**
	 * Only the first process of a group is passed on; for the non-CM02 EJE group that is "EJE", so
	 * its detail processes are not sent separately.
	 */
	private void doGenInnerTransaction(List<String> processes) {
		if (processes.contains("ADJ") || processes.contains("CADJ") || processes.contains("EJE") || processes.contains("CCADJ")) {
			String processNumber = processes.get(0);
			try {
				long modelId = (Long)_ctx.getModel().getId();
				String modelNumber = _ctx.getModel().getNumber();
				long scenarioId = (Long)_ctx.getScenario().getId();
				long fyId = (Long)_ctx.getFy().getId();
				long periodId = (Long)_ctx.getPeriod().getId();
				long orgId = orgNode.getId();
				// Both the currency and the process member are looked up by number in the model
				// before generating entries.
				Long ecId = MemberReader.findCurrencyMemberByNum(modelNumber, orgNode.getEC()).getId();
				Long processId = MemberReader.findProcessMemberByNum(modelNumber, processNumber).getId();
				AdjustRecordHelper.generateAdj4SmartMerge(modelId, scenarioId, fyId, periodId, ecId, orgId, processId);
			} catch (Exception e) {
				String errorMsg = String.format(ResManager.loadKDString("组织%1$s在过程%2$s上生成内部交易分录发生异常。", "UnitOrgCslExecuteService_19", "fi-bcm-business", new Object[0]),
						orgNode.getNumber(), processNumber);
				unitOrgLog.error(errorMsg, e);
				collectLog(new BcmTransferException(errorMsg, e));
			}
		}
	}
}
