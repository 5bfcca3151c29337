/*
 * Starts business-rule runs and keeps their run records in bcm_brexecuteinfoentity. execBizRule
 * takes rule ids and hands the loaded rules to a BizRuleExecutor, either in this thread or on the
 * rule thread pool. execBizRuleNew and execBizRuleNewByScheme instead collect the rules that have
 * script content for an execution object, put them on the parameter and run them through the OLAP
 * script service. createExecRecord saves one EXECUTING record per rule id before a run starts, and
 * execRuleScript later overwrites status, reason and times. ThreadCache carries the executing
 * user, per-rule debug logs and timings, and the failure flag between these steps.
 */
package kd.fi.bcm.business.computing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecMethodEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

import org.apache.commons.collections.CollectionUtils;

public class BizRuleExecStarter {

	/**
	 * 通过模板id获取规则
	 * 
	 * @param templateIds
	 * @return 按执行顺序排列的已启用规则id
	 */
	public static List<Long> getRuleByTmp(List<Long> templateIds) {
		// Rules flagged as deleted are excluded by comparing deletestatus with this false value.
		boolean isFalse = false;
		List<Long> bizRuleIdList = new ArrayList(1);
		DynamicObjectCollection tmp = QueryServiceHelper.query("bcm_templateentity", "number, model.id",
				new QFBuilder("id", "in", templateIds).toArray());
		if (tmp != null && !tmp.isEmpty()) {
			// The model is taken from the first template row only, so all given templates are
			// expected to share one model. Rules are then matched by template number within that
			// model, not by template id.
			long modelId = tmp.get(0).getLong("model.id");
			Set<String> numbers = tmp.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
			QFilter filter = new QFilter("model.id", "=", modelId);
			filter.and("template.number", "in", numbers);
			List<Object> bizRuleIdListTemp = new ArrayList(1);
			// A rule allocated to several templates is added more than once here, but the later
			// id-in query returns each rule only once.
			QueryServiceHelper.query("bcm_brallocateentity", "bizrule.id", new QFilter[] { filter })
					.forEach(e -> bizRuleIdListTemp.add(e.getLong("bizrule.id")));
			if (!bizRuleIdListTemp.isEmpty()) {
				QFilter filter11 = new QFilter("id", "in", bizRuleIdListTemp.toArray());
				filter11.and(new QFilter("deletestatus", "=", Boolean.valueOf(isFalse)));
				filter11.and(new QFilter("status", "=", "1"));
				// Only enabled (status 1) and undeleted rules remain, ordered by executeseq so
				// callers get them in execution order.
				QueryServiceHelper.query("bcm_bizruleentity", "id", new QFilter[] { filter11 }, "executeseq")
						.forEach(e -> bizRuleIdList.add(e.getLong("id")));
			}
			return bizRuleIdList;
		}
		// When no template matches, an empty list is returned.
		return new ArrayList(1);
	}

	/**
	 * 手动规则触发。
	 * 
	 * @param ids            指定待执行规则id
	 * @param param          规则运行参数对象
	 * @param isSync         是否同步执行 true：同步执行 false：异步执行
	 * @param isDebug        是否采用调试模式
	 * 
	 */
	public static void execBizRule(List<Long> ids,  BizRuleExecParam param, boolean isSync,boolean isDebug) {
		// Debug mode loads the debug field in place of content, so the executor receives the debug
		// script for the same rules.
		String properties = isDebug ? "id, name, number, debug, model.id, processcatalog"
				: "id, name, number, content, model.id, processcatalog";
		DynamicObject[] rules = QueryServiceHelper.query("bcm_bizruleentity", properties,
				new QFilter[] { new QFilter("id", "in", ids.toArray()) }).toArray(new DynamicObject[] {});
		// If none of the ids matches a rule, nothing runs and no run record is written.
		if (rules.length == 0) {
			return;
		}
		// Records are created from the requested ids, not from the rows found, and the model comes
		// from the first loaded rule. They are saved before the executor starts, so the run
		// already shows as EXECUTING.
		DynamicObject[] records = createExecRecord(ids, param,rules[0].getLong("model.id"));
		if (!isSync) {
			// In asynchronous mode this returns at once, and the executor runs on the rule thread
			// pool with the same rules, records and param.
			ThreadPoolService.runRulesAsyncThread(() -> new BizRuleExecutor(rules, records, param,isDebug).run());
		} else {
			new BizRuleExecutor(rules, records, param,isDebug).run();
		}
	}
	
	/**
	 * This overload always runs asynchronously; its third argument is the debug flag, not the sync
	 * flag.
	 */
	public static void execBizRule(List<Long> bizRuleIds,  BizRuleExecParam param,boolean isDebug) {
		execBizRule(bizRuleIds,param,false,isDebug);
		
	}

	/**
	 * 按执行对象加载已分配的规则并执行脚本，执行结果写入运行记录。
	 * 参数中需带有流程维度成员。
	 * 
	 * @return 是否执行了规则
	 */
	public static boolean execBizRuleNew(BizRuleExecuteTypeEnum objectType, Long objectId,
			BizRuleExecMethodEnum execMethodEnum, BizRuleExecParam param) {
		if (objectType == null || param == null) {
			return false;
		}
		Pair<Long, String> dimMemberPair = param.getCommonParam().getDimMemberPair(SysDimensionEnum.Process.getNumber());
		long modelId = param.getModelId();
		// Without a process member in the common parameters, or with model id 0, the method
		// returns false and writes no record.
		if (dimMemberPair == null || modelId==0) {
			return false;
		}
		List<Pair<Long ,String>> bizRuleList=new ArrayList<>();
		List<Long> bizRuleIds= new ArrayList<>();
		if (objectId!=null) {
			// With an object id, the rules assigned to that object, exec method and process member
			// id are loaded. Rules with empty content are skipped, so the id list and the
			// id/content list stay aligned.
			List<DynamicObject> loads = BizRuleServiceHelper.getAmountedBizRules(param.getModelId(),objectId, objectType, execMethodEnum, dimMemberPair.p1);
			for (DynamicObject ruleDyn : loads) {
				String content = ruleDyn.getString("entryentity.bizrule.content");
				if (StringUtils.isNotEmpty(content)) {
					bizRuleIds.add(ruleDyn.getLong("entryentity.bizrule.id"));
					bizRuleList.add(Pair.onePair( ruleDyn.getLong("entryentity.bizrule.id"), content));
				}
			} 
		}else {
			// Without an object id, the model's default rules are used, limited to execute type
			// ALL and queried with the process number and the report-only code.
			Collection<DynamicObject> bizRules = BizRuleServiceHelper.getDefaultBizRules(param.getModelNum(),e->e.add(new QFilter("bizrule.executetype","=",BizRuleExecuteTypeEnum.ALL.getCode())), new String[] {param.getProcessNumber() ,BizRuleExecuteTypeEnum.RPT_ONLY.getCode()});
			for (DynamicObject bizRule : bizRules) {
				String content = bizRule.getString("bizrule.content");
				if (StringUtils.isNotEmpty(content)) {
					bizRuleIds.add(bizRule.getLong("bizrule.id"));
					bizRuleList.add(Pair.onePair(bizRule.getLong("bizrule.id"), content));
				}
			}
		}
		// Returns false when no rule has script content, so callers can tell that nothing ran.
		if (bizRuleIds.isEmpty()) {
			return false;
		}
		DynamicObject[] records = createExecRecord(bizRuleIds, param, param.getModelId());
		// The rule list is set on param after the records are saved, and execRuleScript then runs
		// synchronously in this thread.
		param.setBizRuleList(bizRuleList);
		execRuleScript(param, records);
		return true;
	}

	public static boolean execBizRuleNewByScheme(BizRuleExecuteTypeEnum objectType, Long objectId,
			BizRuleExecMethodEnum execMethodEnum, BizRuleExecParam param) {
		return execBizRuleNewByScheme(objectType, objectId, execMethodEnum, param, 0);
	}

	/**
	 * 参数中带有流程维度成员时按该流程执行，否则按流程分组逐个执行已分配的规则。
	 * 
	 * @param execUser 执行人id，为0时取当前用户
	 */
	public static boolean execBizRuleNewByScheme(BizRuleExecuteTypeEnum objectType, Long objectId,
			BizRuleExecMethodEnum execMethodEnum, BizRuleExecParam param, long execUser) {
		if (objectType == null || param == null) {
			return false;
		}
		long modelId = param.getModelId();
		if (modelId == 0) {
			return false;
		}
		Pair<Long, String> dimMemberPair = param.getCommonParam().getDimMemberPair(SysDimensionEnum.Process.getNumber());
		// A process already present in the parameters means a single-process run handled by
		// execBizRuleNew; the execUser argument is not applied on that path.
		if (dimMemberPair != null) {
			return execBizRuleNew(objectType, objectId, execMethodEnum, param);
		}
		// With a null object id nothing runs, yet the method still returns true.
		if (objectId != null) {
			Map<Long, List<DynamicObject>> processBizRules = BizRuleServiceHelper.getAmountedProcessBizRules(param.getModelId(), objectId, objectType, execMethodEnum);
			for (Map.Entry<Long, List<DynamicObject>> entry : processBizRules.entrySet()) {
				Long process = entry.getKey();
				List<Pair<Long, String>> bizRuleList = new ArrayList<>();
				List<Long> bizRuleIds = new ArrayList<>();
				for (DynamicObject ruleDyn : entry.getValue()) {
					String content = ruleDyn.getString("entryentity.bizrule.content");
					if (StringUtils.isNotEmpty(content)) {
						bizRuleIds.add(ruleDyn.getLong("entryentity.bizrule.id"));
						bizRuleList.add(Pair.onePair(ruleDyn.getLong("entryentity.bizrule.id"), content));
					}
				}
				if (bizRuleIds.isEmpty()) {
					continue;
				}
				// The same param object is reused for every process: its rule list is replaced and
				// the process pair is added again on each pass, so each script run receives that
				// process's rules.
				param.setBizRuleList(bizRuleList);
				param.getCommonParam().addCommonParamPair(DimTypesEnum.PROCESS.getNumber(), Pair.onePair(process,MemberReader.findProcessMemberById(MemberReader.findModelNumberById(modelId), process).getNumber()));
				if (execUser != 0) {
					// execUser sits in ThreadCache only around createExecRecord, so setExecRecord
					// stores it as executor. It is removed right after, and later records in this
					// thread fall back to the request user.
					ThreadCache.put("execUser", Long.valueOf(execUser));
				}
				DynamicObject[] records = createExecRecord(bizRuleIds, param, param.getModelId());
				ThreadCache.remove("execUser");
				execRuleScript(param, records);
			}
		}
		return true;
	}

	private static void execRuleScript(BizRuleExecParam param, DynamicObject[] records) {
		// The result maps a rule id to a failure message; an empty or absent entry counts as
		// success.
		Map<Long, String> result = OlapServiceHelper.excuteScript4ReportParams(param.getModelNum(), Collections.singletonList(param), ApplicationTypeEnum.CM);
		for (DynamicObject record : records) {
			long bizRuleId = record.getLong("bizrule");
			// Debug log entries are read from ThreadCache under the rule id, and only LOG-level
			// entries are joined with commas.
			List<BizRuleDebugLogInfo>  infolist = (List<BizRuleDebugLogInfo>)ThreadCache.get(String.valueOf(bizRuleId));
			String executeInfoMsg ="";
			if (CollectionUtils.isNotEmpty(infolist)) {
				executeInfoMsg  = infolist.stream().filter(log->log.getLevel()==BizRuleDebugLogInfoEnum.LOG)
				.map(BizRuleDebugLogInfo::getInfo).collect(Collectors.joining(","));
			}
			String reason = result.get(bizRuleId);
			// For example, reason "x" with logs "a" and "b" becomes "x", a line break, then "a,b".
			// A success keeps only "a,b".
			if (StringUtils.isNotEmpty(reason)) {
				record.set("execstatus", BRExecStatusEnum.FAILED.getIndex());
				record.set("reason", reason+System.lineSeparator()+executeInfoMsg);
			} else {
				record.set("execstatus", BRExecStatusEnum.SUCCESS.getIndex());
				record.set("reason", executeInfoMsg);
			}
			// Timings stored under ruleId+"startTime" and ruleId+"endTime" replace the record's
			// values. Without a cached start, the start set at record creation stays; without a
			// cached end, the current time is used.
			if (ThreadCache.get(bizRuleId+"startTime")!=null) {
				record.set("starttime", ThreadCache.get(bizRuleId+"startTime"));
			}
			if (ThreadCache.get(bizRuleId+"endTime")!=null) {
				record.set("endtime", ThreadCache.get(bizRuleId+"endTime"));
			}else {
				record.set("endtime",  System.currentTimeMillis());
			}
			// Any failing rule in the whole result sets ruleExecResult to false in ThreadCache;
			// this method never sets it to true.
			if (result.values().stream().anyMatch(StringUtils::isNotEmpty)) {
				ThreadCache.put("ruleExecResult", false);
			}
			// The whole records array is saved on each pass of the loop.
			SaveServiceHelper.save(records);
		}
	}

	/**
	 * 创建业务规则运行日志
	 * 
	 * @param bizRuleIds
	 * @param param
	 * @param modelId
	 * @return 已保存的运行记录
	 */
	public static DynamicObject[] createExecRecord(List<Long> bizRuleIds, BizRuleExecParam param,Object modelId) {
		// Creates one record per id, in list order and including duplicates, and all records share
		// the dimension ids read from param. An empty list saves and returns an empty array.
		DynamicObject[] execInfos = new DynamicObject[bizRuleIds.size()];
		long entityId = param.getEntityId();
		long fyId = param.getFyId();
		long periodId = param.getPeriodId();
		long currencyId = param.getCurrencyId();
		long scenarioId = param.getScenarioId();
		long processid = param.getProcessId();
		for (int i = 0; i < bizRuleIds.size(); i++) {
			execInfos[i] = BusinessDataServiceHelper.newDynamicObject("bcm_brexecuteinfoentity");
			setExecRecord(execInfos[i], modelId, bizRuleIds.get(i), entityId, scenarioId, fyId, periodId, currencyId,processid);
		}
		// Returns what SaveServiceHelper.save returns; callers update these records and save them
		// again after the run.
		return SaveServiceHelper.save(execInfos);
	}

	/**
	 * Sets the fields common to every record: status EXECUTING, start time now, and executor from
	 * ThreadCache execUser if present, else the current request user.
	 */
	private static void setExecRecord(DynamicObject execInfo, Object modelId, Object bizRuleId) {
		execInfo.set("bizrule", bizRuleId);
		execInfo.set("model", modelId);
		execInfo.set("starttime", Long.valueOf(System.currentTimeMillis()));
		execInfo.set("execstatus", BRExecStatusEnum.EXECUTING.getIndex());
		if (ThreadCache.get("execUser")!=null) {
			execInfo.set("executor", ThreadCache.get("execUser"));
		}else {
			execInfo.set("executor", RequestContext.get().getUserId());
		}
	}

	private static void setExecRecord(DynamicObject execInfo, Object modelId, Object bizRuleId, Long entity,
			Long scenario, Long year, Long period, Long currency,Long processid) {
		setExecRecord(execInfo, modelId, bizRuleId);
		execInfo.set("entity", entity);
		execInfo.set("scenario", scenario);
		execInfo.set("year", year);
		execInfo.set("period", period);
		execInfo.set("currency", currency);
		execInfo.set("process", processid);
	}

}
