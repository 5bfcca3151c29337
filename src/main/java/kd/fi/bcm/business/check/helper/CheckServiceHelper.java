/*
 * Runs consolidation checks and reports which organizations already have check records. The first
 * `check` builds a `CheckContext` and runs `CheckService` on it. The per-entity `check` reads two
 * model flags and collects the entity's templates. It splits them into one or several
 * `CheckParam`s, runs those as thread-pool tasks under a distributed lock, and merges any failures
 * into one shared result. `batchQueryCheckRecordStatus` resolves organization numbers and
 * currencies, narrows them to dispensed and effective templates, and flags organizations that have
 * a matching active check record.
 */
package kd.fi.bcm.business.check.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.CheckService;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.sum.CheckSumService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * @Description 检查帮助服务
 */
public class CheckServiceHelper {

	/**
	 * 检查入口
	 */
	public static CheckResult check(CheckParam param) {
		ICheckContext ctx = new CheckContext(param);
		new CheckService(ctx).execute();
		return ctx.getCheckResult();
	}

	/**
	 * 检查单个实体数据
	 */
	public static CheckResult check(Pair<Long, String> model, Pair<Long, String> scene, Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> entity, Pair<Long, String> currency) {
		// Starts as success and is shared by every task; each failing task overwrites the message,
		// so with several failures the last one to write wins.
		CheckResult result = CheckResult.success("");
		boolean isGenerateElim = ConfigServiceHelper.getBoolParam(model.p1, "CM022");    // 是否开启生成抵消
		boolean isMulCheck = ConfigServiceHelper.getBoolParam(model.p1, "isSupportMultipleCheck"); // 是否支持多模板分别检查
		CheckParam param = new CheckParam(model, scene, year, period, entity, currency, true, isGenerateElim, null, null,
				null, isGenerateElim ? CheckCreateTypeEnum.CHECKADJUST_CREATE : CheckCreateTypeEnum.CHECK_CREATE);
		ICheckContext ctx = new CheckContext(param);
		// A null template map is treated as no templates, so nothing runs and success is returned;
		// collecting into a set removes templates repeated across map entries.
		Set<CheckTmpl> checkTmpls = ctx.getCheckTmplMap() != null ?
				ctx.getCheckTmplMap().values().stream().flatMap(Collection::stream).collect(Collectors.toSet()) : new HashSet<>(16);
		if (!checkTmpls.isEmpty()) {
			// 待执行的检查参数集合
			List<CheckParam> checkParamList = new ArrayList<>(16);
			// 多模板检查启用时，每个模板单独生成检查参数，放入多线程队列处理
			if (isMulCheck && checkTmpls.size() > 1) {
				checkTmpls.forEach(checkTmpl -> checkParamList.add(new CheckParam(model, scene, year, period, entity, currency, true, isGenerateElim, null, null,
						Pair.onePair(new Long[]{checkTmpl.getId()}, null), isGenerateElim ? CheckCreateTypeEnum.CHECKADJUST_CREATE : CheckCreateTypeEnum.CHECK_CREATE)));
			} else {
				// 所有模板合并为一个检查参数
				param.setCheckTmpl(Pair.onePair(checkTmpls.stream().map(CheckTmpl::getId).collect(Collectors.toSet()).toArray(new Long[0]), null));
				checkParamList.add(param);
			}
			// 生成抵消时加锁，防止重复生成抵消记录
			String lockKey = CheckUtil.getMergeEntityForCheckRecordKey(param, entity);
			// The lock is always created and closed by try-with-resources, but it is only acquired
			// when eliminations are generated; otherwise tasks run without holding it.
			try (DLock lock = DLock.create(lockKey)) {
				// 生成抵消时尝试获取锁，拿不到直接提示正在对账，跳过检查
				if (isGenerateElim && !lock.tryLock(10000L)) {
					// Waits up to 10000 ms for the lock; on timeout it returns a failure naming
					// the entity before any task is built.
					return CheckResult.fail(String.format(ResManager.loadKDString("“%s”正在进行对账，请稍后重试。", "CheckService_2", "fi-bcm-business", new Object[0]), entity.p2));
				}
				List<IRunner> taskList = new ArrayList<>(16);
				// One id is generated per call and put on every param of this run when
				// reconciling, so all its tasks carry the same thread key.
				String adjustThreadKey = GlobalIdUtil.genStringId();
				checkParamList.forEach(checkParam -> {
					checkParam.setCheckExecuteType("1");
					if (isGenerateElim) { // 当前为对账，设置线程标识key
						checkParam.put("adjust_node_thread", adjustThreadKey);
					}
					// Each task calls the check service for its own param and only touches the
					// shared result when the returned error code is "fail".
					taskList.add(() -> {
						CheckResult checkResult = CheckMsServiceHelper.invokeCheckService(checkParam);
						// 设置检查结果
						if (checkResult != null && "fail".equals(checkResult.getErrorCode())) {
							result.setSuccess(false);
							result.setMessage(checkResult.getMessage());
						}
					});
				});
				if (!taskList.isEmpty()) {
					ThreadPoolService.runInWaitingCheckThread(taskList.toArray(new IRunner[0]));
					taskList.clear();
				}
			}
			// 检查完成之后，更新智能合并检查状态
			if (!checkParamList.isEmpty()) {
				// Updates the status from the outer param's model, scene, year and period, and
				// only for this one entity id.
				CheckUtil.updateSmartMergeCheckStatus(param.getModel().p1, param.getScene().p1, param.getYear().p1, param.getPeriod().p1, Sets.newHashSet(entity.p1));
			}
		}
		return result;
	}


	/**
	 * Runs the check step for the given diff mode and method on an already built context, then
	 * returns that context's result.
	 */
	public static CheckResult check(CheckContext ctx, Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
		new CheckService(ctx).check(diffPair);
		return ctx.getCheckResult();
	}

	public static CheckResult sumCheckRecord(CheckParam param) {
		new CheckSumService(param).execute();
		// The result is read back from the param map under key "CheckResult" rather than returned
		// by the service.
		return (CheckResult) param.get("CheckResult");
	}

	/**
	 * 批量校验组织在对应模型下是否存在有效模板对应的检查报告。
	 *
	 * @param orgIds     组织
	 * @return Map<Long, Boolean>  k-组织id，v-是否不存在检查报告（存在时为 false）
	 */
	public static Map<Long, Boolean> batchQueryCheckRecordStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Set<Long> orgIds) {
		// Any missing dimension id or an empty organization set yields an empty map, not one
		// filled with true values.
		if (modelId == null || scenarioId == null || yearId == null || periodId == null || orgIds == null || orgIds.isEmpty()) {
			return new HashMap<>(16);
		}
		// 组织结果集，默认均为 true，存在检查报告的组织置为 false
		Map<Long, Boolean> result = orgIds.stream().collect(Collectors.toMap(k -> k, v -> Boolean.TRUE));
		// key-组织id，value-组织编码
		Map<Long, String> orgIdNumMap = new HashMap<>(16);
		// key-组织编码，value-对应的币别的编码
		Map<String, String> orgCurrencyMap = new HashMap<>(16);
		orgIds.forEach(id -> {
			IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelId, id);
			// Members not found and the member numbered "Entity" are skipped; their ids keep true
			// because no record can match them.
			if (entityNode != IDNumberTreeNode.NotFoundTreeNode && !"Entity".equals(entityNode.getNumber())) {
				orgIdNumMap.put(id, entityNode.getNumber());
				orgCurrencyMap.put(entityNode.getNumber(), entityNode.getCurrency());
			}
		});
		// 获取组织下发的检查模板
		Map<String, Set<Long>> orgTmplMap = CheckUtil.queryDispensedTmplsForOrgs(modelId, scenarioId, null, null, new HashSet<>(orgIdNumMap.values()));
		// 获取所选年、期间下有效的模板集合
		Set<Long> effectiveTmpls = CheckUtil.queryEffectiveTmpls(modelId, yearId, periodId, orgTmplMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
		// 组织对应的所有检查报告
		QFBuilder qf = new QFBuilder("model", "=", modelId);
		qf.and(new QFilter("scene", "=", scenarioId));
		qf.and(new QFilter("year", "=", yearId));
		qf.and(new QFilter("period", "=", periodId));
		// Only records with status "1" created by reconciliation adjustment are considered.
		qf.and(new QFilter("status", "=", "1"));
		qf.and(new QFilter("createtype", "=", CheckCreateTypeEnum.CHECKADJUST_CREATE.value));
		qf.and(new QFilter("entity.number", "in", new HashSet<>(orgIdNumMap.values())));
		qf.and(new QFilter("checktmpl", "in", effectiveTmpls));

		try (DataSet ds = QueryServiceHelper.queryDataSet("batchQueryCheckRecordStatus", "bcm_checkrecord", "id,entity.number,currency.number,checktmpl.id", qf.toArray(), null)) {
			Set<String> orgNums = new HashSet<>(orgIds.size());
			// `orgNums` holds organizations already marked, so later rows for the same
			// organization are skipped.
			ds.forEach(row -> {
				String orgNum = row.getString("entity.number");
				if (!orgNums.contains(orgNum)) {
					String curNum = row.getString("currency.number");
					Long tmplId = row.getLong("checktmpl.id");
					Set<Long> tmpls = orgTmplMap.get(orgNum);
					// 校验币别，且模板须在当前组织的模板集合中，且当前组织尚未处理
					if (!Objects.equals(curNum, orgCurrencyMap.get(orgNum)) || tmpls == null || !tmpls.contains(tmplId) || !orgNums.add(orgNum)) {
						return;
					}
					// Maps the number back to every id carrying it, e.g. id 101 with number E01,
					// currency CNY and template 5 in E01's set becomes false.
					orgIdNumMap.entrySet().stream()
							.filter(e -> Objects.equals(e.getValue(), orgNum))
							.filter(e -> result.get(e.getKey()))
							.forEach(e -> result.put(e.getKey(), Boolean.FALSE));
				}
			});
		}
		return result;
	}

}
