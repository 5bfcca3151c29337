/*
 * Static helpers for merge-progress records: they update their status with direct SQL, read
 * progress, and check for merge tasks that are still running. checkOnProcessing loads the running
 * task-type '1' records for one model, scenario, year and period. It then compares their
 * organisations with the requested organisation's subtree, with its direct parents, and with all
 * of its ancestors. The time window for "still running" comes from
 * getCurrentTimeBeforeDayByConfig. checkOrgExecuteStatus uses a separate window in minutes and
 * caches its answer per thread.
 */
package kd.fi.bcm.business.allinone.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;

@SdkDeprecated
public class MergeProgressHelper {

	/**
	 * The constructor always throws, so every member is used statically.
	 */
	private MergeProgressHelper() {
		throw new IllegalStateException("Illegal Class Constructor");
	}

	/**
	 * Binds the status as a parameter and writes each id into the SQL text as a literal; for
	 * example, ids [5, 7] give "where fid in (5,7)".
	 */
	public static void updateStatus(String status, List<Long> ids) {
		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<>();
		sql.append("update t_bcm_mergeprogress set fstatus = ?");
		params.add(status);
		// A termination also stores the same localised message in both the failed log and the
		// business-rule log.
		if (ProgressStatusEnum.TERMINATION.getCode().equals(status)) {
			String errmsg = ResManager.loadKDString("程序意外终止，请重试。", "PlatformPermUpgradeService_8",
					"fi-bcm-business");
			sql.append(",ffailedlog = ?");
			params.add(errmsg);
			sql.append(",fbizrulelog = ?");
			params.add(errmsg);
		}
		sql.append(" where fid in (");
		for (Long id : ids) {
			sql.append(id).append(',');
		}
		// Removes the trailing comma left by the loop.
		sql.deleteCharAt(sql.length() - 1);
		sql.append(')');
		DB.update(DBRoute.of("bcm"), sql.toString(), params.toArray());
	}

	public static Pair<Integer, Integer> getFinishedCount(Long progressId) {
		return ProgressCacheHelper.getProcess(progressId);
	}

	/**
	 * Each call gives a box with one overlap message; checkOnProcessing appends these boxes and
	 * then tests isNotSuccess to decide whether to stop.
	 */
	public static ResultBox checkTipsUser(String userName, String orgNumber, String orgName) {
		ResultBox result = ResultBox.of();
		result.add(String.format(ResManager.loadKDString(
				"%1$s正在执行“ %2$s: %3$s”组织的合并任务，与当前合并任务重叠无法执行", "MergeProgressHelper_0",
				"fi-bcm-business"), userName, orgNumber, orgName));
		return result;
	}

	public static DynamicObjectCollection queryProgress(String select, QFBuilder qf) {
		return QueryServiceHelper.query("bcm_mergeprogressentity", select, qf.toArray());
	}

	/**
	 * True when any one-key merge in the model is processing or terminating, is not deleted, and
	 * began inside the configured day window.
	 */
	public static boolean hasMergeExecute(long modelId) {
		QFilter qf = new QFilter("issueid", "=", modelId);
		qf.and("fstatus", "in", Arrays.asList(ProgressStatusEnum.PROCESSING.getCode(), ProgressStatusEnum.TERMING.getCode()));
		qf.and("deletestatus", "!=", 1);
		qf.and("tasktype", "=", MergeTaskTypeEnum.OneKeyMerge.getCode());
		qf.and("begintime", ">=", getCurrentTimeBeforeDayByConfig());
		return QueryServiceHelper.exists("bcm_mergeprogressentity", new QFilter[] { qf });
	}

	/**
	 * Runs three checks in order and returns at the first one that finds an overlap: the org
	 * itself and its subtree, then its direct parents, then all its ancestors.
	 */
	public static ResultBox checkOnProcessing(long modelId, long orgId, long scenarioId, long yearId, long periodId, int mergeScope) {
		ResultBox result = ResultBox.of();
		DynamicObjectCollection executeRecords = findExecuteRecord(modelId, scenarioId, yearId, periodId);
		if(CollectionUtils.isEmpty(executeRecords)) {
			return result;
		}
		// The maps are keyed by org number, so a later record with the same number replaces an
		// earlier one; mergescope "2" counts as direct level and any other value as all levels.
		Map<String,DynamicObject> executeInfoMap = new HashMap<>(16);
		Map<String,DynamicObject> directLevelInfoMap = new HashMap<>(16);
		Map<String,DynamicObject> allLevelInfoMap = new HashMap<>(16);
		for(DynamicObject executeRecord : executeRecords) {
			executeInfoMap.put(executeRecord.getString("orgid.number"),executeRecord);
			if("2".equals(executeRecord.getString("mergescope"))) {
				directLevelInfoMap.put(executeRecord.getString("orgid.number"),executeRecord);
			} else {
				allLevelInfoMap.put(executeRecord.getString("orgid.number"),executeRecord);
			}
		}
		
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(orgId));

		// Under the all-levels scope every descendant is checked, otherwise only the direct
		// children; leaf nodes are dropped and the org itself is added.
		List<IDNumberTreeNode> allChildren = mergeScope == MergeCondition.MERGE_SCOPE_ALL ? orgNode.getAllChildren(1) : orgNode.getChildren();
		Set<String> checkOrgNumberSet = allChildren.stream().filter(r -> !r.isLeaf()).map(r -> r.getNumber())
				.collect(Collectors.toSet());
		checkOrgNumberSet.add(orgNode.getNumber());
		Set<String> executeOrgNumber = executeInfoMap.keySet();
		// Keeps only the org numbers that have a running record.
		checkOrgNumberSet.retainAll(executeOrgNumber);
		for(String orgNumber : checkOrgNumberSet) {
			DynamicObject execLog = executeInfoMap.get(orgNumber);
			if(execLog != null) {
				result.append(checkTipsUser(execLog.getString("userid.name"), execLog.getString("orgid.number"),
						execLog.getString("orgid.name")));
			}
		}
		if(result.isNotSuccess()) {
			return result;
		}
		// Gathers the base node and all of its share nodes, so that the parents of every placement
		// of the org are checked.
		List<IDNumberTreeNode> orgWhitShareNode = new ArrayList<IDNumberTreeNode>(10);
		if(orgNode.isShare()) {
			IDNumberTreeNode baseTreeNode = orgNode.getBaseTreeNode();
			orgWhitShareNode.add(baseTreeNode);
			orgWhitShareNode.addAll(baseTreeNode.getShareNodes());
		} else {
			orgWhitShareNode.add(orgNode);
			orgWhitShareNode.addAll(orgNode.getShareNodes());
		}
		
		// The direct parents, leaving out the root "Entity", count only against records run at
		// direct level.
		Set<String> checkDirectParentOrgNumberSet = orgWhitShareNode.stream()
				.filter(r -> r.getParent() != null && !"Entity".equals(r.getParent().getNumber()))
				.map(r -> r.getParent().getNumber())
				.collect(Collectors.toSet());
		
		
		checkDirectParentOrgNumberSet.retainAll(directLevelInfoMap.keySet());
		
		for(String orgNumber : checkDirectParentOrgNumberSet) {
			DynamicObject execLog = executeInfoMap.get(orgNumber);
			if(execLog != null) {
				result.append(checkTipsUser(execLog.getString("userid.name"), execLog.getString("orgid.number"),
						execLog.getString("orgid.name")));
			}
		}
		if(result.isNotSuccess()) {
			return result;
		}
		// Collects every ancestor below "Entity" for each placement; these count only against
		// records run at all levels.
		Set<String> allParentOrgNumberSet = new HashSet<String>(16);
		for(IDNumberTreeNode node : orgWhitShareNode) {
			if(node != IDNumberTreeNode.NotFoundTreeNode && node.getParent() != null) {
				findParentNumberFormCacheNode(node.getParent(), allParentOrgNumberSet);
			}
		}
		
		allParentOrgNumberSet.retainAll(allLevelInfoMap.keySet());
		
		for(String orgNumber : allParentOrgNumberSet) {
			DynamicObject execLog = executeInfoMap.get(orgNumber);
			if(execLog != null) {
				result.append(checkTipsUser(execLog.getString("userid.name"), execLog.getString("orgid.number"),
					execLog.getString("orgid.name")));	
			}
		}
		return result;
	}
	
	/**
	 * Climbs recursively, adding each number, and stops at a node with id 0 or less or at
	 * "Entity".
	 */
	private static void findParentNumberFormCacheNode(IDNumberTreeNode orgNode, Set<String> orgNumberSet) {
		if(orgNode.getId() > 0L && !"Entity".equals(orgNode.getNumber())) {
			orgNumberSet.add(orgNode.getNumber());
			if(orgNode.getParent() != null) {
				findParentNumberFormCacheNode(orgNode.getParent(), orgNumberSet);
			}
		}
	}

	/**
	 * Same filter as hasMergeExecute, but also narrowed by scenario, year and period, and with
	 * task type '1' instead of the one-key merge code.
	 */
	private static DynamicObjectCollection findExecuteRecord(long modelId, long scenarioId, long yearId, long periodId) {
		QFilter filter = new QFilter("issueid", "=", modelId);
		filter.and("scenarioid", "=", scenarioId);
		filter.and("yearid", "=", yearId);
		filter.and("periodid", "=", periodId);
		filter.and("fstatus", "in", Arrays.asList(ProgressStatusEnum.PROCESSING.getCode(), ProgressStatusEnum.TERMING.getCode()));
		filter.and("tasktype", "=", '1');
		filter.and("deletestatus", "!=", 1);
		filter.and("begintime", ">=", getCurrentTimeBeforeDayByConfig());
		return QueryServiceHelper.query("bcm_mergeprogressentity",
				"id,orgid.id,orgid.number,orgid.longnumber,orgid.name,userid.id,userid.name,mergescope", filter.toArray());
	}

	public static DynamicObject getMergeProgress(long progressId) {
		QFBuilder qf = new QFBuilder("id", "=", progressId);
		return QueryServiceHelper.queryOne("bcm_mergeprogressentity",
				"id,failedlog,fstatus,begintime,endtime", qf.toArray());
	}
	
	/**
	 * For example, checkBeforeDay "3" gives now minus 3 days; an empty value gives now minus 1
	 * day, and a non-numeric value makes parseInt throw.
	 */
	public static Date getCurrentTimeBeforeDayByConfig() {
		Date now = TimeServiceHelper.now();
		String days = ConfigServiceHelper.getStringParamNoModel("checkBeforeDay");
		if (StringUtils.isEmpty(days)) {
			return DateTimeUtils.getDayAround(now, -1);
		}
		return DateTimeUtils.getDayAround(now, -Integer.parseInt(days));
	}

	/**
	 * The cache key leaves out processId, so within one thread the first answer for a given model,
	 * org, scenario, year, period and task type is returned again to later calls.
	 */
	public static boolean checkOrgExecuteStatus(Long modelId, Long orgId, Long scenarioId, Long yearId, Long periodId,
			MergeTaskTypeEnum taskTypeEnum,final Long processId) {
		return (Boolean) ThreadCache.get(
				"check" + modelId + "_" + orgId + "_" + scenarioId + "_" + yearId + "_" + periodId + "_" + taskTypeEnum.getCode(),
				() -> {
					QFilter filter = new QFilter("issueid", "=", modelId);
					filter.and("orgid", "=", orgId);
					filter.and("scenarioid", "=", scenarioId);
					filter.and("yearid", "=", yearId);
					filter.and("periodid", "=", periodId);
					filter.and("fstatus", "=", ProgressStatusEnum.PROCESSING.getCode());
					filter.and("tasktype", "=", taskTypeEnum.getCode());
					filter.and("deletestatus", "=", 0);
					// Leaves out the caller's own progress record.
					filter.and("id", "!=",processId);
					// isCalculateMutualTime is read in minutes; for example, 10 matches records
					// begun in the last 10 minutes, while null or a value of 0 or less falls back
					// to 5.
					Long beforeMinutes = ParamSettingServiceHelper.getInt(modelId,"isCalculateMutualTime");
					if(beforeMinutes != null && beforeMinutes > 0L) {
						filter.and("begintime", ">=", DateTimeUtils.getBeforeMinutes(beforeMinutes.intValue()));	
					}else {
						filter.and("begintime", ">=", DateTimeUtils.getBeforeMinutes(5)); //缺省5分钟内不允许重复
					}
					return QueryServiceHelper.exists("bcm_mergeprogressentity", filter.toArray());
				});

	}
}
