/*
 * Runs one organisation node through consolidation and keeps its merge control records in step
 * with the work. executeService refreshes the scene version, opens a trace span and hands off to
 * the base flow, then runs afterProcessRecord. The before hook can wait until related
 * organisations in the same share group stop running. The after hook writes skip statuses, saves
 * the records and, in the entry context, clears progress and caches. In between, helper methods
 * build run scripts of the form run(SCOPE_4_AllInOne,"v('...')=v('...')+...") and run them over a
 * scope that has non-merge members filtered out; subclasses supply the base scope through
 * genRunScriptScope. ecData and pcData are loaded by initMergeControlData, changed in memory by
 * the status updaters and persisted by updateMergeControlData or
 * updateCalculateStatusForSameControl.
 */
package kd.fi.bcm.business.allinone.service.csl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.AbstractExecuteService;
import kd.fi.bcm.business.allinone.service.IAggSpecialScopeAdd;
import kd.fi.bcm.business.allinone.service.ProgressCacheHelper;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.BcmTransferException;
import kd.fi.bcm.computing.ScopeInfo;

import org.apache.commons.collections.CollectionUtils;

/**
 * Abstract per-node consolidation service; a subclass must implement genRunScriptScope, which
 * every run script scope starts from.
 */
public abstract class AbstractCslExecuteService extends AbstractExecuteService {

	/**
	 * Set by willSkipExecuteService when a leaf node has no rows for the context's year, period
	 * and scenario; only this flag makes afterExecuteService write a skip status.
	 */
	protected boolean willBeSkipExecute = false;
	/**
	 * Set by willSkipExecuteService when the base skip applies, the PC flow is submitted, data is
	 * archived, the EC flow is submitted while EC equals PC, or the period is not open.
	 */
	protected boolean willBeSkipExecuteNotUpdateStatus = false;
	/**
	 * Merge control record tied to the node's EC; null when mergeData is null, so every updater
	 * checks it first.
	 */
	protected DynamicObject ecData;
	/**
	 * Merge control record tied to the node's PC; like ecData it is changed in memory and only
	 * written by updateMergeControlData.
	 */
	protected DynamicObject pcData;
	// 为true时强制执行折算步骤
	protected boolean needDoCvt;
	// 多币种合并维度
	private static Set<String> setMergeDimNumberSet = new HashSet<>(Arrays.asList(PresetConstant.ACCOUNT_DIM, PresetConstant.CHANGETYPE_DIM,
			PresetConstant.RULE_DIM, PresetConstant.DATASORT_DIM));

	/**
	 * Stores the node; leaf flag, level, EC, PC and relation member are all read from it later.
	 */
	protected AbstractCslExecuteService(OrgNode orgNode) {
		super();
		this.orgNode = orgNode;
	}

	/**
	 * Reads the latest scene version before anything else, so the trace key and the base flow work
	 * on current data.
	 */
	@Override
	public void executeService(ExecuteContext ctx) {
		// 取最新的版本号
		checkSceneVersion(ctx);
		// Trace key joins the number of year, period, scenario and organisation with '|', e.g.
		// "AllMerge:FY1|P1|S1|O1".
		String traceKey = String.format("AllMerge:%s|%s|%s|%s", ctx.getFy().getNumber(), ctx.getPeriod().getNumber(),
				ctx.getScenario().getNumber(), ctx.getOrg().getNumber());
		TraceSpan span = Tracer.create(traceKey, "AllMerge");
		if (span != null) {
			span.close();
		}
		// afterProcessRecord runs only after the base flow returns normally.
		super.executeService(ctx);
		afterProcessRecord(ctx);
	}

	/**
	 * Copies both currency records after the base class loads mergeData; when mergeData is null
	 * the fields keep their current values.
	 */
	@Override
	protected void initMergeControlData() {
		super.initMergeControlData();
		if (mergeData != null) {
			ecData = mergeData.getEcData();
			pcData = mergeData.getPcData();
		}
	}

	/**
	 * 合并前状态修改
	 */
	@Override
	protected void beforeExecuteService() {

		// 新调度方式，等待不放在这儿执行
		if (_ctx.isMergeAll() && !ConfigServiceHelper.getBoolParam((Long) _ctx.getModel().getId(), "isNewDispatcher")) {
			// 判断是否有相同控制组包含的组织正在执行，等待其处理完成后再执行
			try {
				// Reached only for merge-all runs when isNewDispatcher is off; any failure is
				// logged and the merge continues without waiting.
				wait4Processing();
			} catch (Exception ex) {
				logger.error("wait4Processing error: ", ex);
			}
		}
	}

	/**
	 * 合并后状态修改
	 */
	@Override
	protected void afterExecuteService() {
		// Starts the timer that the infoEnd call at the end of this method reports.
		logger.startWatch();
		try {
			// willSkipExecuteService is evaluated again here, so the data query and period check
			// run once more; skip status is "C" when no log was collected and "E" otherwise.
			if (willSkipExecuteService() && willBeSkipExecute) {
				if (logCollector.length() == 0) {
					updateStatusWhenSkill("C");
				} else {
					updateStatusWhenSkill("E");
				}
			}
			// Saves the records whether or not the run was skipped; failures go to the log
			// collector instead of being thrown.
			updateMergeControlData();
		} catch (Exception ex) {
			logger.error("All_in_One updateStatus Exception.-" + _ctx.getOrg().number, ex);
			collectLog(ex);
		} finally {
			// Progress is set here only under the old dispatcher, and only for leaf nodes or
			// non-csl contexts.
			if (!ConfigServiceHelper.getBoolParam((Long) _ctx.getModel().getId(), "isNewDispatcher")) {
				if (orgNode.isLeaf() || !_ctx.isCsl()) {
					ProgressCacheHelper.setProcess(_ctx.getProgressId(), orgNode.isLeaf());
				}
			}
		}
		// Only the entry context cleans up: drops progress and its shutdown monitor, invalidates
		// outline caches locally and by broadcast, optionally runs checkUp when CM029 is on, then
		// sends the calculation message. Errors are logged and collected, not rethrown.
		if (_ctx.isEntryCtx()) {
			try {
				ProgressCacheHelper.removeProcess(_ctx.getProgressId());
				JVMShutdownHook.removeMonitorProgress(_ctx.getProgressId());
				// 通知调度之前做的次方成员缓存失效
				MsServiceHelper.invalidateAllCurrOutlineCache(String.valueOf(_ctx.getProgressId()));
				// 广播通知slave失效本地缓存
				MsServiceHelper.invokeInvalidateOutlineCache(String.valueOf(_ctx.getProgressId()));
				if (ConfigServiceHelper.getBoolParam((Long) _ctx.getModel().getId(), "CM029")) {
					checkUp();
				}
				sendMessageByCalc();
			} catch (Exception ex) {
				logger.error(ex);
				collectLog(ex);
			}
		}
		logger.infoEnd(String.format(ResManager.loadKDString("智能合并：组织[%s]执行[afterExecuteService]耗时", "AbstractCslExecuteService_11", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
	}

	/**
	 * 跳过执行逻辑：
	 * 1、 明细组织不存在数据
	 * 2、 折算币流程已提交或已归档
	 * 3、 本币流程已提交且本位币与折算币相同
	 * 4、 期间未开启
	 */
	@Override
	protected boolean willSkipExecuteService() {
		// Computed first and kept apart from the other flag, since only a missing-data skip
		// changes status in afterExecuteService.
		willBeSkipExecute = !isExistsData4DetailEntity();
		willBeSkipExecuteNotUpdateStatus = super.willSkipExecuteService()
				|| status.getPcFlow().isSubmit() || status.getArchive().isArchive()
				|| (status.getFlow().isSubmit() && orgNode.getEC().equals(orgNode.getPC()))
				|| !OlapDataVerifyServiceHelper.checkPeriodOpenStatus((Long) _ctx.getModel().getId(),
				_ctx.getModel().getNumber(), _ctx.getOrg().getNumber(),
				(Long) _ctx.getScenario().getId(), (Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId());

		// True when either flag is set; callers read the fields to tell which case applied.
		return willBeSkipExecute || willBeSkipExecuteNotUpdateStatus;
	}

	/**
	 * Returns a method reference, so addCslCommonScope runs against whatever AggScriptBuilder the
	 * caller passes.
	 */
	protected IAggSpecialScopeAdd addSpecialDimensionScope() {
		return this::addCslCommonScope;
	}

	/**
	 * A leaf always scopes to its csl currency and its relation member; a non-leaf picks those in
	 * a csl context and otherwise its EC and its own number.
	 */
	protected void addCslCommonScope(AggScriptBuilder ss) {
		// 	汇总运行公式所有的P取源的维度
		if (orgNode.isLeaf()) {
			ss.addDimensionScope(PresetConstant.CURRENCY_DIM, orgNode.getCslCurrency());
			ss.addDimensionScope(PresetConstant.ENTITY_DIM, orgNode.getRelaWithParent());
		} else {
			ss.addDimensionScope(PresetConstant.CURRENCY_DIM, _ctx.isCsl() ? orgNode.getCslCurrency() : orgNode.getEC());
			ss.addDimensionScope(PresetConstant.ENTITY_DIM, _ctx.isCsl() ? orgNode.getRelaWithParent() : orgNode.getNumber());
		}
	}

	/**
	 * Computes ARPT first because the ARPT branch below reads it. With relation member R the
	 * script is v('E@R,P@CC')=v('E@R,P@EJE')+v('E@R,P@ARPT')+v('E@R,P@CADJ'), where E and P are
	 * the entity and process dimension numbers; without an ARPT member, PC and ADJ replace ARPT
	 * and CADJ.
	 */
	protected void calculateContribution() {
		calculateARpt();
		// A dynamically stored CC member is not written, though ARPT has already been computed by
		// then.
		if (MemberReader.isDynamicStorageType(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "CC")) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		String relaWithParent = orgNode.getRelaWithParent();
		PairList<String, String> left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "CC"), relaWithParent);
		List<PairList<String, String>> combine = new ArrayList<>(3);
		List<PairList<String, String>> eje = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "EJE"), relaWithParent);
		combine.addAll(eje);
		// The member lookup decides which two process members join EJE on the right side.
		if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "ARPT") == IDNumberTreeNode.NotFoundTreeNode) {
			List<PairList<String, String>> pc = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "PC"), relaWithParent);
			List<PairList<String, String>> adj = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ADJ"), relaWithParent);
			combine.addAll(pc);
			combine.addAll(adj);
		} else {
			List<PairList<String, String>> arpt = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ARPT"), relaWithParent);
			List<PairList<String, String>> cadj = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "CADJ"), relaWithParent);
			combine.addAll(arpt);
			combine.addAll(cadj);
		}
		// Each statement ends with ';' before the whole script goes to the engine.
		sb.append(wrapRunFunction(buildEquation(left, combine))).append(';');
		executeTheRunScript(sb.toString());
	}

	/**
	 * Runs the aggregation rule for the Rpt process member with an empty extra-scope action;
	 * nothing happens if Rpt is dynamic or missing.
	 */
	protected void calculateRpt() {
		if (MemberReader.isDynamicStorageType(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "Rpt")) {
			// 动态存储数据类型不进行后续处理
			return;
		}
		if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "Rpt") != IDNumberTreeNode.NotFoundTreeNode) {
			executeAggRule(PairList.newWithParam(PresetConstant.PROCESS_DIM, "Rpt"), ss -> {
			});
		}
	}

	/**
	 * Computes ARPT on the relation member as ADJ on the relation member plus Rpt on the node's
	 * own number, so the right side mixes two entity members.
	 */
	private void calculateARpt() {
		if (MemberReader.isDynamicStorageType(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "ARPT")) {
			return;
		}
		if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "ARPT") != IDNumberTreeNode.NotFoundTreeNode) {
			String relaWithParent = orgNode.getRelaWithParent();
			PairList<String, String> left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ARPT"), relaWithParent);
			List<PairList<String, String>> adj = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ADJ"), relaWithParent);
			List<PairList<String, String>> rpt = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "Rpt"), orgNode.getNumber());
			List<PairList<String, String>> combine = new ArrayList<>(2);
			combine.addAll(adj);
			combine.addAll(rpt);
			executeTheRunScript(wrapRunFunction(buildEquation(left, combine)) + ';');
		}
	}

	/**
	 * 下级展开明细是否存在合并数据，中间节点默认为存在数据
	 *
	 * @return true:存在，false:不存在
	 */
	private boolean isExistsData4DetailEntity() {
		// The global notSkipNoDataOrg parameter forces true, so no leaf is skipped for missing
		// data.
		if (ConfigServiceHelper.getGlobalBoolParam("notSkipNoDataOrg")) {
			return true;
		}
		// Only leaves are checked; intermediate nodes are treated as having data.
		if (!orgNode.isLeaf()) {
			return true;
		}
		// Asks for at most one row filtered by entity, year, period and scenario; any row returned
		// means data exists.
		SQLBuilder sql = new SQLBuilder(_ctx.getModel().number);
		sql.addFilter(PresetConstant.ENTITY_DIM, orgNode.getNumber());
		sql.addFilter(PresetConstant.FY_DIM, _ctx.getFy().number);
		sql.addFilter(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
		sql.addFilter(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
		sql.setIncludeNull(true);
		sql.setTop(1);
		sql.addSelectField(PresetConstant.ENTITY_DIM);
		return OlapServiceHelper.queryData(sql).getFetchSize() > 0;
	}

	// 执行报表计算规则
	protected void doCalcBizRule() {
		// Runs the EIRpt and ERAdj rules on EC only when the EC status check allows, times them,
		// and saves the org cache only after they ran.
		if (willExecByStatus(true, _ctx.isSkipEcRule())) {
			WatchLoggerUtil.logTime(logger,
					() -> getBizRuleExecuteService().executeRule(Lists.newArrayList("EIRpt", "ERAdj"), orgNode.getEC()),
					String.format(ResManager.loadKDString("组织[%s]合并执行[报表计算]耗时", "AbstractCslExecuteService_12", "fi-bcm-business", new Object[0]),
							orgNode.getNumber()));
			// 保存组织缓存
			saveOrgCacheByCalc();
		}
	}

	//执行折算
	protected void doConvert() {
		// 逻辑跳过为true 标识跳过，所以优先判断是否是needDoCvt为true
		if (needDoCvt || !_ctx.isSkipPcRule() || willExecByStatus(false, _ctx.isSkipPcRule())) {
			// needDoCvt forces conversion; otherwise it runs when PC rules are not skipped, or
			// when the PC status check allows.
			executeConvert();
			// With isPeriodOrYDT on, after conversion it generates current-period or YTD data for
			// PC, but only when PC differs from EC, the PC flow is needed and the org converts
			// automatically; the early return ends the method.
			if (ConfigServiceHelper.getBoolParam((Long) _ctx.getModel().getId(), "isPeriodOrYDT")) {
				if (orgNode.getPC() != null && !orgNode.getEC().equals(orgNode.getPC())) {
					if (!status.getPcFlow().isNeeded()) {
						return;
					}
					//如果组织是自动折算的，则生成数据
					BaseData baseData = new BaseData((Long) _ctx.getModel().getId(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod());
					boolean isAutoConvert = ExchangeQueryHelper.getAutoConvertByOrg(baseData, SimpleVo.newOne(_ctx.getOrg()));
					if (isAutoConvert) {
						ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(SimpleItem.toPair(_ctx.getModel()),
								SimpleItem.toPair(_ctx.getOrg()), SimpleItem.toPair(_ctx.getFy()),
								SimpleItem.toPair(_ctx.getPeriod()), SimpleItem.toPair(_ctx.getScenario()),
								Pair.onePair(null, orgNode.getPC()), false);
					}
				}
			}
		}
	}

	/**
	 * Wraps a statement, e.g. "A=B" becomes run(SCOPE_4_AllInOne,"A=B"); the scope name matches
	 * the key put into the params in executeTheRunScript.
	 */
	protected String wrapRunFunction(String script) {
		return "run(SCOPE_4_AllInOne,\"" + script + "\")";
	}

	/**
	 * 生成列表等式右边的列表
	 */
	protected List<PairList<String, String>> buildRight(PairList<String, String> vs, String... orgs) {
		// Returns one term per org, in the order the orgs are given.
		return buildV(vs, orgs);
	}

	/**
	 * 生成等式左边
	 */
	protected PairList<String, String> buildLeft(PairList<String, String> vs, String... orgs) {
		// Uses only the first term, so at least one org is needed; with none, get(0) throws
		// IndexOutOfBoundsException.
		return buildV(vs, orgs).get(0);
	}

	/**
	 * Each term starts with the entity pair, followed by every pair of vs in order; vs is only
	 * read, so one list can serve many orgs.
	 */
	protected List<PairList<String, String>> buildV(PairList<String, String> vs, String... orgs) {
		List<PairList<String, String>> pairs = new ArrayList<>(orgs.length);
		for (String org : orgs) {
			PairList<String, String> p = new PairList<>();
			p.addPair(PresetConstant.ENTITY_DIM, org);
			vs.forEach(e -> p.addPair(e.p1, e.p2));
			pairs.add(p);
		}
		return pairs;
	}

	/**
	 * Joins the left term, '=' and the right terms separated by '+'; deleteCharAt drops the
	 * trailing '+'. With an empty right list it drops the '=' instead, leaving only the left term.
	 */
	protected String buildEquation(PairList<String, String> left, List<PairList<String, String>> right) {
		StringBuilder sb = new StringBuilder();
		sb.append(buildVParameter(left));
		sb.append('=');
		for (PairList<String, String> v : right) {
			sb.append(buildVParameter(v));
			sb.append('+');
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Scope is recomputed on every call through getFullScopeInfo; sourceType is set from
	 * OlapSourceEnum.C1.
	 */
	protected void executeTheRunScript(String script) {
		Map<String, Object> params = new HashMap<>(16);
		params.put("SCOPE_4_AllInOne", getFullScopeInfo());
		params.put("sourceType", OlapSourceEnum.C1.getType());
		OlapServiceHelper.excuteScript(_ctx.getModel().number, script, params);
	}

	/**
	 * Starts from the subclass scope and filters non-merge members from it, then adds merge
	 * members for dimensions the scope lacks. Report-driven runs with non-merge members handle
	 * only the change type dimension and return early.
	 */
	protected ScopeInfo getFullScopeInfo() {
		ScopeBuilder ss = genRunScriptScope();
		Long modelId = (Long) _ctx.getModel().getId();
		/* 获取该模型下多币种相关维度数据 */
		// 合并科目、合并变动类型、合并准则、数据排序四个维度为系统预置维度，自定义维度为多币种辅助核算时创建的辅助维度
		Set<String> allDimNumberSet = getAllDimNumberByModel(modelId);
		// Each recorder starts true, meaning its dimension is absent from the scope; finding the
		// dimension in the loop sets it false.
		Recorder<Boolean> changeTypeRecorder = new Recorder<>(Boolean.TRUE);
		List<String> mergeChangeTypes = new ArrayList<>(MergeControlHelper.getMergeChangeType(modelId));
		// 自定义维度集合
		List<String> allUserDefineDimNumList = MergeControlHelper.getUserDefineDimensionNumListByModel(modelId);
		// retainAll keeps members in both the scope and the merge change types: scope [A,B,X] with
		// merge types [A,B,C] gives [A,B]. The list itself shrinks, so a later change type scope
		// intersects with the reduced list.
		if (_ctx.isFromRpt() && _ctx.isContainNotMergeMember()) {
			// 只需要处理变动类型维度，剔除其中的非合并成员
			ss.getScopes().forEach(scope -> {
				if (scope.getDimNum().equals(PresetConstant.CHANGETYPE_DIM)) {
					changeTypeRecorder.setRecord(Boolean.FALSE);
					mergeChangeTypes.retainAll(Arrays.asList(scope.getScope()));
					scope.setScope(mergeChangeTypes.toArray(new String[0]));
				}
			});
			// 变动类型维度存在非合并成员，增加可归集变动类型到变动类型维度
			if (allDimNumberSet.contains(PresetConstant.CHANGETYPE_DIM) && changeTypeRecorder.getRecord()) {
				ss.addDimensionScope(PresetConstant.CHANGETYPE_DIM, mergeChangeTypes.toArray(new String[0]));
			}
			// 剔除空的维度
			removeEmptyScopeDim(ss, allUserDefineDimNumList);
			return ss.genScopeInfo();
		}
		List<String> mergeAccounts = new ArrayList<>(MergeControlHelper.getMergeAccounts(modelId));

		//科目
		Recorder<Boolean> accountRecorder = new Recorder<>(Boolean.TRUE);

		// 剔除合并准则和数据排序中的非合并成员
		Recorder<Boolean> mgRecorder = new Recorder<>(Boolean.TRUE);
		Recorder<Boolean> dsRecorder = new Recorder<>(Boolean.TRUE);
		//合并多币种自定义维度
		Set<String> hasDealUserDefineDimSet = new HashSet<>(6);
		//科目维度，变动类型维度始终剔除非合并成员
		ss.getScopes().forEach(scope -> {
			if (scope.getDimNum().equals(PresetConstant.ACCOUNT_DIM)) {
				accountRecorder.setRecord(Boolean.FALSE);
				// 科目维度，剔除其中的非合并成员
				List<String> accountMembers = Lists.newArrayList(scope.getScope());
				accountMembers.removeAll(
						MergeControlHelper.getNoMergeMembersNew(_ctx.getModel().getNumber(), scope.getDimNum()));
				scope.setScope(accountMembers.toArray(new String[0]));
			}
			if (scope.getDimNum().equals(PresetConstant.CHANGETYPE_DIM)) {
				changeTypeRecorder.setRecord(Boolean.FALSE);
				// 变动类型维度，剔除其中的非合并成员
				List<String> changeTypeMembers = Lists.newArrayList(scope.getScope());
				changeTypeMembers.removeAll(
						MergeControlHelper.getNoMergeMembersNew(_ctx.getModel().getNumber(), scope.getDimNum()));
				scope.setScope(changeTypeMembers.toArray(new String[0]));
			}
			// 是否合并多币种四个维度非合并成员参数
			boolean isNotFilterMember1 = ConfigServiceHelper.getBoolParam(modelId, "isNotFilterMember");
			if (!isNotFilterMember1) {
				// 合并准则非合并成员剔除
				if (scope.getDimNum().equals(PresetConstant.RULE_DIM)) {
					mgRecorder.setRecord(Boolean.FALSE);
					List<String> multiGAAPMembers = Lists.newArrayList(scope.getScope());
					multiGAAPMembers.removeAll(
							MergeControlHelper.getNoMergeMembersNew(_ctx.getModel().getNumber(), scope.getDimNum()));
					scope.setScope(multiGAAPMembers.toArray(new String[0]));
				}
				// 数据排序非合并成员剔除
				if (scope.getDimNum().equals(PresetConstant.DATASORT_DIM)) {
					dsRecorder.setRecord(Boolean.FALSE);
					List<String> dataSortMembers = Lists.newArrayList(scope.getScope());
					dataSortMembers.removeAll(
							MergeControlHelper.getNoMergeMembersNew(_ctx.getModel().getNumber(), scope.getDimNum()));
					scope.setScope(dataSortMembers.toArray(new String[0]));
				}
				// Records handled user-defined dimensions so the loop further down does not add a
				// second scope for them.
				if (allUserDefineDimNumList.contains(scope.getDimNum())) {
					hasDealUserDefineDimSet.add(scope.getDimNum());
					List<String> userDefineMembers = Lists.newArrayList(scope.getScope());
					userDefineMembers.removeAll(
							MergeControlHelper.getNoMergeMembersNew(_ctx.getModel().getNumber(), scope.getDimNum()));
					scope.setScope(userDefineMembers.toArray(new String[0]));
				}
			}
		});

		// 科目维度存在非合并成员，增加可归集科目到科目维度
		if (accountRecorder.getRecord() && checkDimExistNoMergeMember(_ctx.getModel().getNumber(), PresetConstant.ACCOUNT_DIM)) {
			ss.addDimensionScope(PresetConstant.ACCOUNT_DIM, mergeAccounts.toArray(new String[0]));
		}

		// 变动类型维度存在非合并成员，增加可归集变动类型到变动类型维度
		if (allDimNumberSet.contains(PresetConstant.CHANGETYPE_DIM) && changeTypeRecorder.getRecord()) {
			ss.addDimensionScope(PresetConstant.CHANGETYPE_DIM, mergeChangeTypes.toArray(new String[0]));
		}
		// 是否合并多币种四个维度非合并成员参数
		boolean isNotFilterMember = ConfigServiceHelper.getBoolParam(modelId, "isNotFilterMember");
		// Rule, data sort and user-defined additions all depend on the same parameter as the
		// filtering above.
		if (!isNotFilterMember) {

			// 合并准则维度存在非合并成员，增加可归集合并准则到合并准则维度
			if (allDimNumberSet.contains(PresetConstant.RULE_DIM) && mgRecorder.getRecord() && checkDimExistNoMergeMember(_ctx.getModel().getNumber(), PresetConstant.RULE_DIM)) {
				List<String> ruleMergeMembers = new ArrayList<>(MergeControlHelper.getMergeMembers(_ctx.getModel().getNumber(), PresetConstant.RULE_DIM));
				if (!ruleMergeMembers.isEmpty()) {
					ss.addDimensionScope(PresetConstant.RULE_DIM, ruleMergeMembers.toArray(new String[0]));
				}
			}

			// 数据排序维度存在非合并成员，增加可归集数据排序到数据排序维度
			if (allDimNumberSet.contains(PresetConstant.DATASORT_DIM) && dsRecorder.getRecord() && checkDimExistNoMergeMember(_ctx.getModel().getNumber(), PresetConstant.DATASORT_DIM)) {
				List<String> dataSortMergeMembers = new ArrayList<>(MergeControlHelper.getMergeMembers(_ctx.getModel().getNumber(), PresetConstant.DATASORT_DIM));
				if (!dataSortMergeMembers.isEmpty()) {
					ss.addDimensionScope(PresetConstant.DATASORT_DIM, dataSortMergeMembers.toArray(new String[0]));
				}
			}

			//自定义维度增加可归集成员
			for (String userDefineDim : allUserDefineDimNumList) {
				if (hasDealUserDefineDimSet.contains(userDefineDim)) {
					continue;
				}
				if (checkDimExistNoMergeMember(_ctx.getModel().getNumber(), userDefineDim)) {
					List<String> userDefineMergeMembers = new ArrayList<>(MergeControlHelper.getMergeMembers(_ctx.getModel().getNumber(), userDefineDim));
					if (!userDefineMergeMembers.isEmpty()) {
						ss.addDimensionScope(userDefineDim, userDefineMergeMembers.toArray(new String[0]));
					}
				}
			}
		}
		// Empty dimensions are removed only for report-driven runs.
		if (_ctx.isFromRpt()) {
			removeEmptyScopeDim(ss, allUserDefineDimNumList);
		}
		return ss.genScopeInfo();
	}

	/**
	 * 剔除范围为空的维度，合并多币种维度及自定义维度除外
	 *
	 * @param scopeBuilder           ScopeBuilder
	 * @param allUserDefineDimNumList 自定义维度集合
	 */
	private void removeEmptyScopeDim(ScopeBuilder scopeBuilder, List<String> allUserDefineDimNumList) {
		// Removes through the iterator so the scope list can shrink during the walk; rule, data
		// sort, account, change type and user-defined dimensions stay even when empty.
		Iterator<ScopeBuilder.DimensionScopeInfo> iterator = scopeBuilder.getScopes().iterator();
		while (iterator.hasNext()) {
			ScopeBuilder.DimensionScopeInfo scope = iterator.next();
			if (!setMergeDimNumberSet.contains(scope.getDimNum())
					&& !allUserDefineDimNumList.contains(scope.getDimNum())) {
				int scopeCount = scope.getScope().length;
				if (scopeCount == 0) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * 获取该模型下所有的维度
	 *
	 * @param modelId 模型ID
	 * @return Set<String> 所有维度number
	 */
	private Set<String> getAllDimNumberByModel(long modelId) {
		// Only the id-to-number map is used; its values give the dimension numbers.
		Pair<Map<Long, String>, Map<String, Long>> modelDimIDAndNumberMapPair = MemberReader.getModelDimIDAndNumberMap(modelId);
		Map<Long, String> idToNumberMap = modelDimIDAndNumberMapPair.p1;
		return new HashSet<>(idToNumberMap.values());
	}


	/**
	 * 检查该维度是否存在非合并成员
	 *
	 * @param modelNumber ModelNumber
	 * @param dimNumber   DimNumber
	 */
	private boolean checkDimExistNoMergeMember(String modelNumber, String dimNumber) {
		// Uses the all-in-one variant of the non-merge lookup, not getNoMergeMembersNew used for
		// filtering.
		List<String> noMergeMembers = MergeControlHelper.getNoMergeMembersForAllInOneMerge(modelNumber, dimNumber);
		return !noMergeMembers.isEmpty();
	}

	/**
	 * 生成运行公式的Scope范围
	 */
	protected abstract ScopeBuilder genRunScriptScope();

	/**
	 * A leaf always aggregates on EJE; a non-leaf uses EJE in a csl context and CT otherwise.
	 */
	protected PairList<String, String> getAggDims(String modelNumber) {
		PairList<String, String> aggDims = getNormalAggDims(true, modelNumber);
		if (orgNode.isLeaf()) {
			aggDims.addPair(PresetConstant.PROCESS_DIM, "EJE");
		} else {
			aggDims.addPair(PresetConstant.PROCESS_DIM, _ctx.isCsl() ? "EJE" : "CT");
		}
		return aggDims;
	}

	/**
	 * 执行调整抵消公式
	 */
	protected void executeAdjAndElimBizRule() {
		// Skipped when the node's parent is "Entity"; otherwise runs the model's unit process
		// rules on PC.
		if(!"Entity".equals(orgNode.getParent())) {
			executeBizRule(MergeControlHelper.getUnitProcess((Long) _ctx.getModel().getId()), orgNode.getPC());
		}
	}

	/**
	 * Returns false when the flow is submitted or approved; true when it is open and calculation
	 * or conversion is needed; otherwise the inverse of isSkipExec. Example: open EC flow,
	 * calculation not needed, skip flag true gives false.
	 */
	private boolean willExecByStatus(boolean isEC, boolean isSkipExec) {
		boolean isFlowNeed, isCalcNeed;
		if (isEC) {
			isFlowNeed = !status.getFlow().isSubmitOrApproval();
			isCalcNeed = status.getCalculate().isNeeded();
		} else {
			isFlowNeed = !status.getPcFlow().isSubmitOrApproval();
			isCalcNeed = status.getConvert().isNeeded();
		}

		logger.info(String.format("org[%s] willExecByStatus params: isEC=%s,isFlowNeed=%s,isCalcNeed=%s,isSkipExec=%s", orgNode.getNumber(),
				isEC, isFlowNeed, isCalcNeed, isSkipExec));

		//流程未提交、审批
		if (isFlowNeed) {
			//计算或折算状态需要执行
			if (isCalcNeed) {
				return true;
			}
			//取反， false不执行，true继续执行
			return !isSkipExec;
		}
		return false;
	}


	/**
	 * Pairs (E,R),(P,CC) give v('E@R,P@CC'); buildV always puts the entity pair first, so the
	 * last-comma removal always hits a comma.
	 */
	private String buildVParameter(PairList<String, String> p) {
		StringBuilder str = new StringBuilder();
		str.append("v('");
		p.forEach(e -> str.append(String.format("%s%s%s,", e.p1, "@", e.p2)));
		str.deleteCharAt(str.length() - 1);
		str.append("')");
		return str.toString();
	}

	private void executeConvert() {
		// Nodes at level 2 or above and nodes whose EC equals PC return before any convert status
		// is written.
		if (orgNode.getLevel() <= 2) {// 组织层级<=2，不折算
			logger.info(String.format(ResManager.loadKDString("组织“%s”顶级节点不折算。", "AbstractCslExecuteService_14", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
			return;
		}
		if (orgNode.getEC().equals(orgNode.getPC())) {// 相同币种不折算
			logger.info(String.format(ResManager.loadKDString("组织[%s]相同币种不折算", "AbstractCslExecuteService_15", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
			return;
		}
		// Marks conversion begun, with a fresh begin time and cleared end time, before the paths
		// are read.
		updateConvertStatus("Z", true);
		// 查询该组织的折算路径
		BaseData baseData = new BaseData((Long) _ctx.getModel().getId(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod());
		PairList<Long, String> cvtPaths = ConvertServiceHelper.getOrgConvertPath(baseData, SimpleVo.newOne(_ctx.getOrg()));
		// Stores the paths on the context so other steps in the same run can read them.
		_ctx.setNowPaths(cvtPaths.toList());

		try {
			// With no conversion path only the IRpt and RAdj rules run on PC.
			if (CollectionUtils.isEmpty(cvtPaths.toList())) {
				logger.info(String.format(ResManager.loadKDString("组织[%s]合并不存在折算路径，只执行规则", "AbstractCslExecuteService_17", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
				// 折算路径为空，只执行规则
				getBizRuleExecuteService().executeRule(Arrays.asList("IRpt", "RAdj"), orgNode.getPC());
			} else {
				Pair<Long, String> model = SimpleItem.toPair(_ctx.getModel());
				Pair<Long, String> entity = SimpleItem.toPair(_ctx.getOrg());
				Pair<Long, String> fy = SimpleItem.toPair(_ctx.getFy());
				Pair<Long, String> period = SimpleItem.toPair(_ctx.getPeriod());
				Pair<Long, String> scenario = SimpleItem.toPair(_ctx.getScenario());
				// With template ids, conversion runs once per template and each message set is
				// added to the context; otherwise one call passes the forceExec flag.
				if (CollectionUtils.isNotEmpty(_ctx.getTempids())) {
					for (long tmplId : _ctx.getTempids()) {
						Set<String> msg = ConvertServiceHelper.convertByPath(tmplId, cvtPaths.toList(), model, entity, fy, period, scenario);
						_ctx.appendErrorMsg(msg);
					}
				} else {
					Set<String> msg = ConvertServiceHelper.convertByPath(cvtPaths.toList(), model, entity, fy, period, scenario, false, _ctx.isForceExec());
					_ctx.appendErrorMsg(msg);
				}
			}
			// Ends as "C" on success; in the catch the error is collected and the status set to
			// "E", with nothing rethrown.
			updateConvertStatus("C", false);
		} catch (Exception e) {
			collectLog(e);
			logger.error(e.getMessage(), e);
			updateConvertStatus("E", false);
		}
	}

	/**
	 * Runs only when no log was collected and the process was not aborted; the check runs on the
	 * merge-check pool, so this method does not wait for it.
	 */
	private void checkUp() {
		if (logCollector.length() == 0 && !AbortThreadHelper.isAbortMergerProcess(_ctx.getProgressId())) {
			ThreadPoolService.runInThreadForMergeChk(() -> {
				// 调用MergeControlService的数据核对方法，设置合并标识为0
				FixedItem fixedItem = FixedItem.newOne(_ctx.getModel(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod());
				MergeControlService.getInstance().checkUpChk(fixedItem, _ctx.getOrg(), true, "0", _ctx.isMergeAll());
			});
		}
	}

	/**
	 * 生成本位币的当期或累计数据
	 */
	protected void generateDataOfCurrPeriodOrYDT() {
		// Needs an EC and a needed EC flow; mirrors the PC step in doConvert.
		if (orgNode.getEC() != null && status.getFlow().isNeeded()) {
			ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(SimpleItem.toPair(_ctx.getModel()),
					SimpleItem.toPair(_ctx.getOrg()), SimpleItem.toPair(_ctx.getFy()), SimpleItem.toPair(_ctx.getPeriod()),
					SimpleItem.toPair(_ctx.getScenario()), Pair.onePair(null, orgNode.getEC()), false);
		}
	}

	/**
	 * Changes ecData in memory only. mergestatus is set on non-leaf nodes; a begin call sets
	 * begintime and clears endtime, an end call sets chkstatus "B" and endtime.
	 */
	protected void updateCalculateStatus(String status, boolean isBegin) {
		if (ecData != null) {
			if (!orgNode.isLeaf()) {
				ecData.set("mergestatus", status);
			}
			ecData.set("calculatestatus", status);
			if (isBegin) {
				ecData.set("begintime", TimeServiceHelper.now());
				ecData.set("endtime", null);
			} else {
				ecData.set("chkstatus", "B");
				ecData.set("endtime", TimeServiceHelper.now());
			}
			ecData.set("progressid", _ctx.getProgressId());
		}
	}

	/**
	 * Same rules as updateCalculateStatus, applied to pcData.
	 */
	protected void updateConvertStatus(String status, boolean isBegin) {
		if (pcData != null) {
			if (!orgNode.isLeaf()) {
				pcData.set("mergestatus", status);
			}
			pcData.set("calculatestatus", status);
			if (isBegin) {
				pcData.set("begintime", TimeServiceHelper.now());
				pcData.set("endtime", null);
			} else {
				pcData.set("chkstatus", "B");
				pcData.set("endtime", TimeServiceHelper.now());
			}
			pcData.set("progressid", _ctx.getProgressId());
		}
	}

	/**
	 * EC fields change only when needUpdateCalStatus allows, and EC mergestatus only for non-leaf
	 * nodes with status "C"; PC mergestatus changes for any non-leaf. No times are written.
	 */
	private void updateStatusWhenSkill(String status) {
		// 合并准则控制，智能合并和单点异步合并允许更新合并状态
		if (ecData != null && needUpdateCalStatus()) {
			if (!orgNode.isLeaf() && "C".equals(status)) {
				ecData.set("mergestatus", status);
			}
			ecData.set("calculatestatus", status);
			ecData.set("progressid", _ctx.getProgressId());
		}

		if (pcData != null) {
			if (!orgNode.isLeaf()) {
				pcData.set("mergestatus", status);
			}
			pcData.set("calculatestatus", status);
			pcData.set("progressid", _ctx.getProgressId());
		}
	}

	/**
	 * Saves in one call only the records whose flow is not submitted or approved; when both are
	 * excluded nothing is written.
	 */
	private void updateMergeControlData() {
		List<DynamicObject> updateList = new ArrayList<>(2);

		boolean isNeedEc = !status.getFlow().isSubmitOrApproval();
		// 流程未提交、审批
		if (ecData != null && isNeedEc) {
			updateList.add(ecData);
		}

		boolean isNeedPc = !status.getPcFlow().isSubmitOrApproval();
		// 流程未提交、审批
		if (pcData != null && isNeedPc) {
			updateList.add(pcData);
		}

		if (!updateList.isEmpty()) {
			SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 将本位币的计算状态更新为Z并保存
	 */
	private void updateCalculateStatusForSameControl() {
		// Unlike the other updaters it saves at once, so the record is stored before
		// wait4Processing reloads status.
		if (ecData != null) {
			List<DynamicObject> updateList = new ArrayList<>(2);
			if (!orgNode.isLeaf()) {
				ecData.set("mergestatus", "Z");
			}
			ecData.set("calculatestatus", "Z");
			ecData.set("progressid", _ctx.getProgressId());
			updateList.add(ecData);
			SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
		}

	}

	/**
	 * @Description 针对模型的拓展维度进行折算
	 */
	protected void doExtDataConvert() {
		// Needs both the isConvertExtend parameter and an extension dimension; a failed result
		// becomes a BcmTransferException in the log and is not thrown.
		long modelId = (long) _ctx.getModel().getId();
		// 判断是否折算拓展维度
		boolean isConvertExtend = ConfigServiceHelper.getBoolParam(modelId, "isConvertExtend");
		if (!isConvertExtend || !isExistExtDimension) {
			return;
		}
		ResultBox resultBox = ExtConvertServiceHelper.convertExtModelsForMerge(_ctx);
		if (resultBox.isNotSuccess()) {
			String errorExtMsg = String.format(ResManager.loadKDString("组织[%s]合并执行拓展维折算异常:", "AbstractCslExecuteService_16", "fi-bcm-business", new Object[0]),
					orgNode.getNumber());
			collectLog(new BcmTransferException(errorExtMsg + resultBox.getMessageText()));
		}
	}

	private void wait4Processing() {
		// Without forceExec, a leaf with calculation success or a non-leaf with both merge and
		// calculation success skips waiting.
		if (!_ctx.isForceExec()) {
			if ((!orgNode.isLeaf() && status.getMergeStatus().isSuccess() && status.getCalculate().isSuccess())
					|| (orgNode.isLeaf() && status.getCalculate().isSuccess())) {
				return;
			}
		}

		long modelId = (long) _ctx.getModel().getId();
		long scenarioId = (long) _ctx.getScenario().getId();
		long fyId = (long) _ctx.getFy().getId();
		long periodId = (long) _ctx.getPeriod().getId();
		long entryOrgId = _ctx.getEntryOrgId();
		long orgId = (long) _ctx.getOrg().getId();
		long progressId = _ctx.getProgressId();
		String orgNumber = _ctx.getOrg().getNumber();
		Set<String> allShareNumbers = MergeControlHelper.getAllShareNumbers(modelId, entryOrgId, scenarioId, fyId, periodId);
		// Orgs outside the share group never wait.
		if (!allShareNumbers.contains(orgNumber)) {
			// 当前组织不在共享组织范围内，不需要等待
			return;
		}
		IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
		// The watched set holds the org, the parent of every share node and of its base node, and
		// its direct children.
		List<IDNumberTreeNode> shareNodes = new ArrayList<>(org.getBaseTreeNode().getShareNodes());
		shareNodes.add(org.getBaseTreeNode());
		Set<String> parentNumbers = shareNodes.stream().map(o -> o.getParent().getNumber()).collect(Collectors.toSet());
		Set<String> childrenNumbers = org.getChildren().stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
		Set<String> allNumbers = new HashSet<>(16);
		allNumbers.add(orgNumber);
		allNumbers.addAll(parentNumbers);
		allNumbers.addAll(childrenNumbers);

		int i = 0;
		// At most 50 rounds; each can wait up to 10 s for the lock and then sleep 10 s, so the
		// total can exceed 500 s.
		int maxTimes = 50; // 最多等待500秒
		long millis = 10 * 1000L; // 每次等待10秒
		while (i++ < maxTimes) {
			boolean isAbort = AbortThreadHelper.isAbortMergerProcess(progressId);
			if (isAbort) {
				return;
			}
			Set<String> onNumbers = new HashSet<>(16);
			// 判断当前组织的相关组织是否在执行
			try (DLock lock = DLock.create("MergeControlWait4Processing-" + progressId + modelId + scenarioId + fyId + periodId + orgNumber)) {
				// When the lock is not got in time, onNumbers stays empty and the round only logs
				// and sleeps.
				if (lock.tryLock(millis)) {
					try {
						// 查询相关组织是否在执行
						onNumbers = MergeControlHelper.batchGetMcDataInProgress(modelId, scenarioId, fyId, periodId, allNumbers, progressId);
						// No related org running: mark and save the EC record, reload status, stop
						// waiting.
						if (onNumbers.isEmpty()) {
							updateCalculateStatusForSameControl();
							status = getStatus();
							return;
						}
					} finally {
						lock.unlock();
					}
				}
			}
			String msg = String.format("Org [%s-%d] waiting for [%s] has on processing %d times",
					orgNumber, orgNode.getId(), Joiner.on(",").join(onNumbers), i);
			// Puts the latest waiting message in the app cache under this org's key.
			AppCacheServiceHelper.put(packCacheKey(orgNumber), "\n###############" + msg + "##############\n");
			logger.info(msg);
			// An interrupted sleep is logged and the loop goes on; after the last round the method
			// returns and the merge proceeds.
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Saves the org cache for this progress, org number and model.
	 */
	protected void saveOrgCacheByCalc() {
		MergeControlService.getInstance().saveOrgCacheByCalc(_ctx.getProgressId(), _ctx.getOrg().getNumber(), (Long) _ctx.getModel().getId());
	}

	/**
	 * Sends the message keyed by progress and entry org for the context's model, scenario, year
	 * and period.
	 */
	private void sendMessageByCalc() {
		MergeControlService.getInstance().sendMessageByCalc(_ctx.getProgressId(), _ctx.getEntryOrgId(),
				FixedItem.newOne(_ctx.getModel(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod()));
	}

	/**
	 * 根据合并准则控制合并状态更新
	 *
	 * @return true:控制更新合并状态，false:不控制更新合并状态
	 */
	protected boolean needUpdateCalStatus() {
		// True for merge-all runs and for the entry context of other runs.
		return _ctx.isMergeAll() || (!_ctx.isMergeAll() && _ctx.isEntryCtx());
	}
}
