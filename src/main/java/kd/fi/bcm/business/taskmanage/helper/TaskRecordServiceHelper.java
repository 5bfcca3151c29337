/*
 * Provides static services over task records (bcm_taskrecord) and the rows that hang off them:
 * user tasks, user task infos, task templates, template activities and template exception ranges.
 * Record methods start, suspend, reset, re-status and cascade-delete records. Reset and delete
 * write in a new transaction that rolls back as a whole. Range methods turn
 * decomposition-dimension entries into organisation ids through DimensionScope, mostly reduced to
 * base members, and createDisList stores them per group id in bcm_taskcreate_dis. Template methods
 * find each org's templates for a record activity by filtering on scenario, removing exception
 * ranges and optionally expanding cycle tables. getUserTaskReportProgress adds report, cycle-table
 * and check statuses to these and counts them per user task.
 */
package kd.fi.bcm.business.taskmanage.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateDisdimEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.taskmanage.model.TaskTmplStatus;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * 
 * 填报任务 任务记录 的一些提供service
 *
 */
public class TaskRecordServiceHelper {

	/**
	 * 开始或暂停任务
	 * 
	 * @param recordId
	 * @param begin true为开始，false为暂停
	 */
	public static TaskRecordModel beginRecord(Long recordId, boolean begin) {
		// Loads only the fields that the status change and the returned model need.
		DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, "bcm_taskrecord",
				"id,status,begintime,endtime,scheduleid,modifytime");
		String status = record.getString("status");
		// An empty newStatus means no transition applies and nothing is written.
		String newStatus = "";
		// Starting only moves a SUSPEND record to RUNNING, so starting a record that is already
		// running or complete changes nothing.
		if (begin && Objects.equals(status, TaskReocrdStatusEnum.SUSPEND.getValue())) {
			newStatus = TaskReocrdStatusEnum.RUNNING.getValue();
		} else if (!begin && !Objects.equals(status, TaskReocrdStatusEnum.SUSPEND.getValue())) {
			// Suspending applies to any status other than SUSPEND, including a complete record.
			newStatus = TaskReocrdStatusEnum.SUSPEND.getValue();
		}
		// When the request matches the current state, for example begin=false on a suspended
		// record, no save happens and modifytime keeps its old value.
		if (StringUtils.isNotEmpty(newStatus)) {
			record.set("status", newStatus);
			record.set("modifytime", TimeServiceHelper.now());
			SaveServiceHelper.update(record);
		}
		// The model is built from the loaded object in both branches, so the caller always sees
		// the record's current status.
		return TaskRecordModel.dynObjToTaskRecordModel(record);
	}

	/**
	 * 通过API查询任务记录信息
	 * @param beginDate  查询起始日期
	 * @param endDate    查询截止日期，可为null
	 * @param pageIndex  查询的页码 从1开始,null不分页
	 * @param pageSize   每页显示的数量,null不分页
	 * @return
	 */
	public static Tuple<List<TaskRecordModel>, Integer, Integer> queryTaskRecordByApi(Date beginDate, Date endDate,
			Integer pageIndex, Integer pageSize) {
		// Besides the record fields, this reads the template name and the filter member entry
		// pairs, so each returned model carries its dimension filter.
		String selectProperties = "id,model,tasktemplate.name,filtermemberentry.dimension,filtermemberentry.member,endtime,begintime";
		// beginDate is a required lower bound on begintime; endDate adds an inclusive upper bound
		// only when it is given.
		QFilter filter = new QFilter("begintime", ">=", beginDate);
		if (null != endDate) {
			filter.and("begintime", "<=", endDate);
		}
		// Only RUNNING records are returned, so suspended and completed ones are left out.
		filter.and("status", "=", TaskReocrdStatusEnum.RUNNING.getValue());
		// Both totals stay null when no paging is requested, and the caller receives nulls in the
		// tuple.
		Integer totalSize = null, totalPage = null;
		DynamicObject[] dynas;
		// Paging applies only when both pageIndex and pageSize are given; if either is null, every
		// matching row is loaded.
		if (null != pageIndex && null != pageSize) {
			// The count runs as a separate query with the same filter, so totals describe all
			// matches, not just the loaded page.
			DynamicObject total = QueryServiceHelper.queryOne("bcm_taskrecord", "count(1)", filter.toArray());
			totalSize = total.getInt(0);
			// Ceiling division, so pageSize must be non-zero. For example, 23 rows with pageSize
			// 10 gives 23 % 10 = 3, so 2 + 1 = 3 pages, and 20 rows gives exactly 2 pages.
			totalPage = totalSize.intValue() % pageSize.intValue() == 0 ? totalSize.intValue() / pageSize.intValue()
					: totalSize.intValue() / pageSize.intValue() + 1;
			// The API page number starts at 1, so pageIndex minus one is passed to the framework
			// load. Rows are ordered by begintime.
			dynas = BusinessDataServiceHelper.load("bcm_taskrecord", selectProperties, filter.toArray(), "begintime",
					pageIndex - 1, pageSize);
		} else {
			dynas = BusinessDataServiceHelper.load("bcm_taskrecord", selectProperties, filter.toArray(), "begintime");
		}
		// Returns the models, the total row count and the total page count, with both totals null
		// when unpaged.
		return Tuple.create(TaskRecordModel.dynObjToTaskRecordModel(dynas), totalSize, totalPage);
	}

	/**
	 * 删除任务及其相关数据
	 * 
	 * @param recordIds
	 * @return 为后续任务调度提供schedueId
	 */
	public static Set<String> deleteTaskRecord(Set<Long> recordIds) {
		// This filter is used both to read the records and, later, to delete them.
		QFBuilder qfBuilder = new QFBuilder("id", "in", recordIds);
		// bcm_taskrecord
		DynamicObjectCollection records = QueryServiceHelper.query("bcm_taskrecord",
				"id,tasktemplate,scheduleid,model", qfBuilder.toArray());

		// bcm_tasktemplate
		Set<Long> taskTemplateIds = records.stream().map(r -> r.getLong("tasktemplate")).collect(Collectors.toSet());

		// bcm_usertask
		Set<Long> usertaskIds = QueryServiceHelper
				.query("bcm_usertask", "id",
						new QFilter("taskrecord", "in", recordIds).toArray())
				.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());

		// bcm_tasktplactivity
		Set<Long> reportActivityIds = QueryServiceHelper
				.query("bcm_tasktplactivity", "id",
						new QFBuilder("tasktemplate", "in", taskTemplateIds)
								.add("type", "=", TaskActivityTypeEnum.Report.getType()).toArray())
				.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());

		// Schedule ids are gathered before anything is deleted, since the records are gone
		// afterwards. Blank ids are skipped, and the set merges records that share a schedule.
		Set<String> scheduleIds = records.stream().filter(r -> StringUtils.isNotEmpty(r.getString("scheduleid")))
				.map(r -> r.getString("scheduleid")).collect(Collectors.toSet());
		// All deletes run in a new transaction, separate from the caller's. They follow a fixed
		// order: user task infos through the user task ids read above, user tasks, records,
		// activities, templates, exception rows, then permission-class entities.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				// User task ids were collected before this delete; once the user tasks are
				// removed, their infos could not be found through them.
				DeleteServiceHelper.delete("bcm_usertaskinfo",
						new QFilter("usertask", "in", usertaskIds).toArray());
				DeleteServiceHelper.delete("bcm_usertask",
						new QFilter("taskrecord", "in", recordIds).toArray());
				DeleteServiceHelper.delete("bcm_taskrecord", qfBuilder.toArray());
				DeleteServiceHelper.delete("bcm_tasktplactivity",
						new QFilter("tasktemplate", "in", taskTemplateIds).toArray());
				DeleteServiceHelper.delete("bcm_tasktemplate",
						new QFilter("id", "in", taskTemplateIds).toArray());
				// reportActivityIds was queried before the activities were deleted. Querying it
				// here would return nothing, and the exception rows would remain.
				DeleteServiceHelper.delete("bcm_taskrecord_tplentity",
						new QFilter("activity", "in", reportActivityIds).toArray());
				// The model id comes from the first loaded record, so every record id is expected
				// to belong to one model, and at least one record must exist.
				PermClassEntityHelper.deleteEntities(recordIds.stream().collect(Collectors.toList()),
						records.get(0).getLong("model"));
			} catch (Throwable ex) {
				// Any failure marks the whole transaction for rollback and is rethrown as a
				// KDBizException carrying the original message.
				tx.markRollback();
				throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
			}
		}

		// Returned so that the caller can act on the schedules of the deleted records.
		return scheduleIds;
	}

	/**
	 * 加载数据记录
	 * 
	 * @param recordIds
	 * @return
	 */
	public static DynamicObject[] loadTaskRecords(Set<Long> recordIds) {
		// Loads the fields that modifyTaskRecordStatus and resetTaskRecord read and write. Ids
		// with no record are simply absent from the array.
		QFBuilder qfBuilder = new QFBuilder("id", "in", recordIds);
		return BusinessDataServiceHelper.load("bcm_taskrecord",
				"id,status,begintime,endtime,isforceclose,scheduleid,totalnum,finishnum,startmode,modifytime",
				qfBuilder.toArray());
	}

	/**
	 * 修改任务记录状态
	 * 
	 * @param statusEnum
	 * @param records
	 */
	public static void modifyTaskRecordStatus(TaskReocrdStatusEnum statusEnum, DynamicObject[] records) {
		// Each record gets a fresh modifytime, even when its status value does not change.
		for (DynamicObject record : records) {
			record.set("modifytime", TimeServiceHelper.now());
			// Equal totals mean every sub-task has finished. For example, totalnum 5 and finishnum
			// 5 count as finished, 5 and 3 do not, and 0 and 0 also count as finished.
			boolean isFinish = record.getInt("totalnum") == record.getInt("finishnum");
			// Asking for RUNNING on a finished record stores COMPLETE instead. Any other requested
			// status is stored as given.
			record.set("status",
					statusEnum == TaskReocrdStatusEnum.RUNNING && isFinish ? TaskReocrdStatusEnum.COMPLETE.getValue()
							: statusEnum.getValue());
			// begintime is filled only on the first run, so resuming a suspended record keeps its
			// original start time.
			if (statusEnum == TaskReocrdStatusEnum.RUNNING && null == record.get("begintime")) {
				record.set("begintime", TimeServiceHelper.now());
			}
		}
		// All records are written in one batch update after the loop.
		SaveServiceHelper.update(records);
	}

	/**
	 * 重置任务记录 删除任务record 用户任务record信息 重置用户任务进行中第一条信息
	 * 
	 * @param recordIds 任务IDs
	 */
	public static void resetTaskRecord(Set<Long> recordIds) {
		// Reset zeroes the finished count of each record but leaves its status unchanged.
		DynamicObject[] recordDyns = loadTaskRecords(recordIds);
		for (DynamicObject e : recordDyns) {
			e.set("finishnum", 0);
		}

		// Loads every user task of the records; their ids are then used to reach the user task
		// infos.
		DynamicObject[] usertaskDyns = BusinessDataServiceHelper.load("bcm_usertask",
				"id,taskrecord,status,activity,finishnum",
				new QFilter("taskrecord", "in", recordIds).toArray());
		Set<Long> usertaskIds = Arrays.stream(usertaskDyns).map(r -> (Long) r.getPkValue()).collect(Collectors.toSet());

		DynamicObject[] usertaskinfoDyns = BusinessDataServiceHelper.load("bcm_usertaskinfo",
				"id,usertask,status,activity,executeseq",
				new QFilter("usertask", "in", usertaskIds).toArray());

		// Maps a user task id to the activity of its info with executeseq 1, which becomes the
		// task's current step.
		Map<Long, Long> currentActivityIdMap = new HashMap<>(usertaskDyns.length);
		for (DynamicObject e : usertaskinfoDyns) {

			// Every info goes back to READY except the one with executeseq 1, which becomes
			// PROCESSING. For example, infos with sequence 1, 2 and 3 become PROCESSING, READY and
			// READY.
			String status = TaskStatusEnum.READY.getCode();
			if (e.getInt("executeseq") == 1) {
				status = TaskStatusEnum.PROCESSING.getCode();
				currentActivityIdMap.put(e.getLong("usertask.id"), e.getLong("activity.id"));
			}
			e.set("status", status);
		}

		// Each user task's finished count is zeroed. Status and activity are reset only for tasks
		// that have a sequence-1 info; other tasks keep theirs.
		for (DynamicObject e : usertaskDyns) {
			e.set("finishnum", 0);
			Long currentActivityId = currentActivityIdMap.get((Long) e.getPkValue());
			if (null != currentActivityId) {
				e.set("status", TaskStatusEnum.PROCESSING.getCode());
				e.set("activity", currentActivityId);
			}
		}

		// The records, user tasks and infos are saved in one new transaction, so a failure in any
		// save rolls back all three.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				SaveServiceHelper.save(recordDyns);

				SaveServiceHelper.save(usertaskDyns);

				SaveServiceHelper.save(usertaskinfoDyns);
			} catch (Throwable ex) {
				tx.markRollback();
				throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
			}
		}

	}

	/**
	 * 删除任务生成范围
	 * 
	 * @param groupId
	 */
	public static void deleteDisList(String groupId) {
		// Removes every row of the group that createDisList wrote, using a direct SQL delete on
		// the BCM database route.
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":fgroupid", 1, groupId);
		DB.execute(BCMConstant.DBROUTE, "delete from t_bcm_taskcreate_dis where fgroupid = ? ", params);
	}

	/**
	 * 通过任务分解维度单据转化成组织范围
	 * 
	 * @param taskTemplateModel
	 * @param sceneId
	 * @param yearId
	 * @param periodId
	 * @return
	 */
	public static List<Long> getRangeOrgIdsByDisDim(TaskTemplateModel taskTemplateModel, Long sceneId, Long yearId,
			Long periodId) {

		// The template's model id scopes the DimensionScope and the merge-structure check below.
		Long modelId = taskTemplateModel.getModelId();
		Dimension dimension = getDimensionByTaskTemplate(taskTemplateModel);
		// No dimension means the template does not decompose by the Entity member tree, or it has
		// no entries, so no orgs apply.
		if (null == dimension) {
			return Collections.emptyList();
		}
		// Starts empty and is handed to DimensionScope along with the entries added below.
		Map<Long, Integer> collect = new HashMap<>(16);

		DimensionScope dimensionScope = new DimensionScope(String.valueOf(modelId), dimension, collect);
		for (TaskTemplateDisdimEntry disEntry : taskTemplateModel.getTaskTemplateDisdim()) {
			// An entry whose member id is not a valid long is treated as custom, and its property
			// value id is used in place of a member.
			boolean isCustom = !LongUtil.isvalidLong(disEntry.getMemberid());
			// A stored range of 0 is passed as 10, and each entry's apply flag goes through
			// unchanged.
			dimensionScope.addDimeMemRange(isCustom ? disEntry.getPropertyvalue() : disEntry.getMemberid(),
					disEntry.getRange() == 0 ? 10 : disEntry.getRange(), disEntry.getApply());
		}

		Set<Long> orgIds = dimensionScope.getResolveScopeIds();

		FilterOrgStructParam orgParam = new FilterOrgStructParam(modelId, sceneId, yearId, periodId);

		// Keeps only orgs that are effective in the merge structure for the given scenario, year
		// and period, taken from the key set of the returned map.
		Set<Long> effectiveOrgIds = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(orgParam, orgIds).keySet();

		// Shared members are turned into their base members, so the result holds base org ids.
		orgIds = QueryMemberDetailsHelper.change2BaseMember(effectiveOrgIds);

		// The tree query is ordered by level and then dseq, so the list follows tree order. Ids
		// missing from bcm_entitymembertree drop out.
		if (orgIds.size() > 0) {
			// 从树中捞取出匹配的节点，并且要保持树形顺序
			return QueryServiceHelper
					.query("bcm_entitymembertree", "id,level,dseq", new QFilter("id", "in", orgIds).toArray(),
							"level, dseq")
					.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	/**
	 * 通过任务分解维度规则生成 组织范围
	 * 
	 * @param modelId
	 * @param dimId
	 * @param disItemList
	 * @return
	 */
	public static Set<Long> getRangeOrgIdsByDisRangeScopeList(Long modelId, Long dimId,
			DynamicObjectCollection disItemList) {
		// Follows the same entry rules as the template overload, reading memberid, propertyvalue,
		// range and isapply from rows. It skips the merge-structure filter, and an unknown
		// dimension id gives an empty set.
		Dimension dimension = getDimension(dimId);
		if (null == dimension) {
			return Collections.emptySet();
		}
		DimensionScope dimensionScope = new DimensionScope(String.valueOf(modelId), dimension);
		for (DynamicObject dy : disItemList) {
			long memberId = dy.getLong("memberid");
			long propertyValueId = dy.getLong("propertyvalue");
			int range = dy.getInt("range");
			int isApply = dy.getInt("isapply");
			boolean isCustom = !LongUtil.isvalidLong(memberId);
			// A range of 0 becomes 10, and a row without a valid member id uses its property value
			// instead, as in the other range builders.
			dimensionScope.addDimeMemRange(isCustom ? propertyValueId : memberId, range == 0 ? 10 : range, isApply);
		}
		Set<Long> orgIds = dimensionScope.getResolveScopeIds();
		// Returns base member ids; shared members resolved by the scope are replaced.
		return QueryMemberDetailsHelper.change2BaseMember(orgIds);
	}

	/**
	 * 取任务分解规则中组织维度的组织范围
	 *
	 * @param modelId
	 * @param disItemList task_reportscopeentry
	 * @return
	 */
	public static Set<Long> getRangeOrgIdsByDimensionScope(Long modelId, DynamicObjectCollection disItemList) {

		// Always uses the model's Entity dimension from the thread-cached SchemeContext rather
		// than a dimension id from the rows.
		SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(modelId);
		DimensionScope dimensionScope = new DimensionScope(Long.toString(modelId),
				schemeContext.getDimensionByNumber("Entity"));

		for (DynamicObject item : disItemList) {
			long memberId = item.getLong("memberid");
			long propertyValueId = item.getLong("propertyvalue");
			int range = item.getInt("range");
			int isApply = item.getInt("isapply");
			boolean isCustom = !LongUtil.isvalidLong(memberId);
			dimensionScope.addDimeMemRange(isCustom ? propertyValueId : memberId, range == 0 ? 10 : range, isApply);
		}
		Set<Long> orgIds = dimensionScope.getResolveScopeIds();
		// Result ids are base members, the same as in getRangeOrgIdsByDisRangeScopeList.
		return QueryMemberDetailsHelper.change2BaseMember(orgIds);
	}

	/**
	 * task_reportscopeentry
	 *
	 * @param modelId
	 * @param disItemList
	 * @return
	 */
	public static Set<String> getRangeOrgNumbersByDimensionScope(Long modelId, DynamicObjectCollection disItemList) {

		// Builds the same Entity scope as getRangeOrgIdsByDimensionScope but returns the resolved
		// member numbers, with no base-member conversion.
		SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(modelId);
		DimensionScope dimensionScope = new DimensionScope(Long.toString(modelId),
				schemeContext.getDimensionByNumber("Entity"));

		for (DynamicObject item : disItemList) {
			long memberId = item.getLong("memberid");
			long propertyValueId = item.getLong("propertyvalue");
			int range = item.getInt("range");
			int isApply = item.getInt("isapply");
			boolean isCustom = !LongUtil.isvalidLong(memberId);
			dimensionScope.addDimeMemRange(isCustom ? propertyValueId : memberId, range == 0 ? 10 : range, isApply);
		}
		return dimensionScope.getResolveScopes();
	}

	/**
	 * 
	 * 通过任务分解维度单据转化成成员组织范围
	 * 
	 * @param modelId
	 * @param dimension         任务分解维度
	 * @param memberId          非自定义维度时为成员
	 * @param propertyValue     自定义维度时，属性的成员
	 * @param range             层级
	 */
	public static Set<Long> getRangeOrgIdsByDisDim(Long modelId, Dimension dimension, Long memberId,
			Long propertyValue, int range) {
		// Builds a one-range scope: buildDimemMap keys the member id and/or the property value id
		// to the given range.
		Map<Long, Integer> collect = new HashMap<>(4);
		buildDimemMap(memberId, propertyValue, range, collect);
		DimensionScope dimensionScope = new DimensionScope(String.valueOf(modelId), dimension, collect);
		Set<Long> orgIds = dimensionScope.getResolveScopeIds();
		// Ids are converted to base members before they are returned.
		orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);
		return orgIds;
	}

	/**
	 * 
	 * 通过任务分解维度单据转化成成员组织范围
	 * 
	 * @param tplModel
	 */
	public static Set<Long> getRangeOrgIdsByDisDim(Long modelId, Dimension dimension, TaskRecordTplModel tplModel) {
		// The template row holds entity and range as strings, so both are parsed. A non-numeric
		// value throws NumberFormatException.
		return getRangeOrgIdsByDisDim(modelId, dimension, Long.valueOf(tplModel.getEntity()),
				tplModel.getPropertyvalue(), Integer.parseInt(tplModel.getRange()));
	}

	/**
	 * Puts memberId and propertyValue into collect, each mapped to the same range, and skips any
	 * id that is null or not positive; both ids are added when both are valid.
	 */
	public static void buildDimemMap(Long memberId, Long propertyValue, int range, Map<Long, Integer> collect) {
		if (null != memberId && memberId > 0) {
			collect.put(memberId, range);
		}
		if (null != propertyValue && propertyValue > 0) {
			collect.put(propertyValue, range);
		}
	}

	/**
	 * Returns the dimension of the first decomposition entry only when the template's
	 * decomposition entity equals the Entity member tree model and entries exist; otherwise it
	 * returns null. Later entries are assumed to use the same dimension.
	 */
	public static Dimension getDimensionByTaskTemplate(TaskTemplateModel taskTemplateModel) {
		List<TaskTemplateDisdimEntry> taskTemplateDisdim = taskTemplateModel.getTaskTemplateDisdim();
		if (Objects.equals(SysDimensionEnum.Entity.getMemberTreemodel(),
				taskTemplateModel.getDisdimensionentity()) && !CollectionUtils.isEmpty(taskTemplateDisdim)) {
			return getDimension(taskTemplateDisdim.get(0).getDisdimensionid());
		}
		return null;
	}

	/**
	 * 通过维度ID查询维度
	 * 
	 * @param dimensionId
	 * @return
	 */
	public static Dimension getDimension(Long dimensionId) {
		// Looks up one dimension row by id and returns null when none matches.
		DynamicObjectCollection dimensions = QueryServiceHelper.query("bcm_dimension",
				"shortnumber,id,dseq,membermodel,issysdimension,name,number,fieldmapped",
				new QFilter("id", "=", dimensionId).toArray());
		if (dimensions.isEmpty()) {
			return null;
		}
		DynamicObject dyDimension = dimensions.get(0);
		Dimension dimension = new Dimension(dyDimension);
		// seq and member model are copied from the row explicitly after construction.
		dimension.setSeq(dyDimension.getInt("dseq"));
		dimension.setMembermodel(dyDimension.getString("membermodel"));
		return dimension;
	}

	/**
	 * 创建临时表记录节点范围
	 * 
	 * @param taskTemplateModel
	 * @param groupId
	 */
	public static void createDisList(TaskTemplateModel taskTemplateModel, String groupId, Long sceneId, Long yearId,
			Long periodId) {
		// Resolves the ordered base orgs for the template and scene/year/period; nothing is
		// written when the range is empty.
		List<Long> orgIds = getRangeOrgIdsByDisDim(taskTemplateModel, sceneId, yearId, periodId);
		if (CollectionUtils.isEmpty(orgIds)) {
			return;
		}
		List<DynamicObject> insertList = new ArrayList<>(orgIds.size());
		// Every row of one call shares the same creation time and creator, the current user.
		Date now = TimeServiceHelper.now();
		Long userId = RequestContext.get().getCurrUserId();
		IDNumberTreeNode orgNode;
		Long modelId = taskTemplateModel.getModelId();
		for (Long orgId : orgIds) {
			// The entity tree node of each org supplies the number, name and leaf flag copied into
			// the row.
			orgNode = MemberReader.findEntityMemberById(modelId, orgId);
			DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_taskcreate_dis");
			dyn.set("member", orgId);
			dyn.set("number", orgNode.getNumber());
			dyn.set("name", orgNode.getName());
			// The non-leaf flag is stored as the string "1" for a parent node and "0" for a leaf.
			dyn.set("isnotleaf", !orgNode.isLeaf() ? "1" : "0");
			// The tasktemplate column gets the model's come-from id, not the template model's own
			// id.
			dyn.set("tasktemplate", taskTemplateModel.getComeFrom());
			dyn.set("creator", userId);
			dyn.set("createtime", now);
			dyn.set("groupid", groupId);
			insertList.add(dyn);
		}
		// A blank object is created only to get the entity type that BusinessDataWriter needs to
		// save the whole batch.
		DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_taskcreate_dis");
		BusinessDataWriter.save(dyn.getDynamicObjectType(), insertList.toArray(new DynamicObject[] {}));
	}

	/**
	 * Reads exception-range rows of the model whose activity is one of activityIds, as plain query
	 * rows, for getExceptiontpl.
	 */
	private static DynamicObjectCollection queryExceptiontpl(Long modelId, Set<Long> activityIds, Set<Long> orgIds) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("activity", "in", activityIds);
		return QueryServiceHelper.query("bcm_taskrecord_tplentity",
				"id,activity,definedproperty,definedpropertyvalue,memrangdecombo,effectway,entity,"
						+ "template,type",
				filter.toArray());
	}

	/**
	 * 查询任务对应活动的例外范围
	 * 
	 * @param modelId
	 * @param activityId
	 * @return
	 */
	public static List<TaskRecordTplModel> getTaskRecordExceptionTpl(Long modelId, Long activityId) {
		// Loads the exception rows of a single activity and converts each one to a
		// TaskRecordTplModel; the list is empty when there are none.
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("activity", "=", activityId);
		DynamicObject[] tplExceptionArray = BusinessDataServiceHelper.load(
				"bcm_taskrecord_tplentity",
				"id,model,activity,definedproperty,definedpropertyvalue,memrangdecombo,effectway,entity,"
						+ "template,type",
				filter.toArray());
		List<TaskRecordTplModel> rsList = new ArrayList<>(10);
		for (DynamicObject taskDy : tplExceptionArray) {
			TaskRecordTplModel taskRecordTplModel = new TaskRecordTplModel();
			taskRecordTplModel.loadDynaObj2Model(taskDy);
			rsList.add(taskRecordTplModel);
		}
		return rsList;
	}

	/**
	 * 查询任务对应活动的例外范围 (批量) Map<Long, List<TaskRecordTplModel>> actId->TaskRecordTplModelList
	 *
	 * @param modelId
	 * @param activityIdList
	 * @return
	 */
	public static Map<Long, List<TaskRecordTplModel>> batchGetTaskRecordExceptionTpl(Long modelId,
			List<Long> activityIdList) {
		// Groups exception rows by activity id. Activities without rows are absent from the map
		// rather than mapped to empty lists.
		Map<Long, List<TaskRecordTplModel>> resultMap = new HashMap<>(16);
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("activity", "in", activityIdList);
		DynamicObject[] tplExceptionArray = BusinessDataServiceHelper.load(
				"bcm_taskrecord_tplentity",
				"id,model,activity,definedproperty,definedpropertyvalue,memrangdecombo,effectway,entity,"
						+ "template,type",
				filter.toArray());
		for (DynamicObject taskDy : tplExceptionArray) {
			long activityId = taskDy.getLong("activity");
			// getOrDefault followed by put adds each row to its activity's list, creating the list
			// on first sight.
			List<TaskRecordTplModel> exceptionList = resultMap.getOrDefault(activityId, new ArrayList<>());
			TaskRecordTplModel taskRecordTplModel = new TaskRecordTplModel();
			taskRecordTplModel.loadDynaObj2Model(taskDy);
			exceptionList.add(taskRecordTplModel);
			resultMap.put(activityId, exceptionList);
		}
		return resultMap;
	}

	/**
	 * 查询任务对应活动的例外范围组织
	 * 
	 * @param modelId
	 * @param actId
	 * @param taskTemplateModel
	 * @return
	 */
	public static Map<Long, Set<Long>> getTaskRecordExceptionOrg(Long modelId, Long actId,
			TaskTemplateModel taskTemplateModel) {
		// Maps a template id to the orgs excluded from it for this activity.
		Map<Long, Set<Long>> tplToExceptionOrgMap = new HashMap<>(16);
		Dimension dimension = getDimensionByTaskTemplate(taskTemplateModel);
		// Without an Entity decomposition dimension no exception ranges can be resolved, so the
		// map stays empty.
		if (null == dimension) {
			return tplToExceptionOrgMap;
		}
		// 查询当前任务活动的例外数据
		List<TaskRecordTplModel> list = getTaskRecordExceptionTpl(modelId, actId);
		for (TaskRecordTplModel e : list) {
			// Several exception rows for one template merge their resolved org sets. Each row's
			// range is expanded with the template's dimension and stored as base members.
			Set<Long> orgIds = tplToExceptionOrgMap.getOrDefault(e.getTemplate(), new HashSet<>(16));
			orgIds.addAll(getRangeOrgIdsByDisDim(modelId, dimension, e));
			tplToExceptionOrgMap.put(e.getTemplate(), orgIds);
		}
		return tplToExceptionOrgMap;
	}

	/**
	 * Finds the user task info's activity and task record, reads the cycle-table flag from the
	 * activity model, and gets one org's templates through the set overload. An org with no
	 * templates gets an empty list.
	 */
	public static Pair<Boolean, List<Long>> getTaskRecordTemplateIds(Long modelId, Long orgId, Long userTaskInfoId,
			boolean toTemplateByCycle) {
		UserTaskInfoModel userTaskInfoModel = UserTaskInfoModel.dynToModel(userTaskInfoId);
		boolean isCycleTable = TaskTemplateActModel.dynToModel(userTaskInfoModel.getActivity()).isCycletable();
		Map<Long, List<Long>> org2Template = getTaskRecordTemplateIds(modelId, Sets.newHashSet(orgId),
				userTaskInfoModel.getUserTaskModel().getTaskrecord(), userTaskInfoModel.getActivity(),
				toTemplateByCycle);
		return Pair.onePair(isCycleTable, org2Template.getOrDefault(orgId, Collections.emptyList()));
	}

	/**
	 * 获取任务范围内的组织使用的模板
	 * 
	 * @param modelId
	 * @param orgIds         实际组织
	 * @param taskRecordId
	 * @param activityId
	 * @param toTemplateByCycle 已提交状态的折叠表是否拆解具体模板
	 * @return
	 */
	public static Map<Long, List<Long>> getTaskRecordTemplateIds(Long modelId, Set<Long> orgIds, Long taskRecordId,
			Long activityId, boolean toTemplateByCycle) {

		// An empty org set returns an empty map straight away, before any query.
		if (CollectionUtils.isEmpty(orgIds)) {
			return Collections.emptyMap();
		}

		// p1 is the cycle-table flag of the first matching record entry, and p2 holds the template
		// ids of the record's entries for the activity.
		Pair<Boolean, List<Long>> pair = getActTemplateentryByRecord(taskRecordId, activityId);
		List<Long> allTemplateIds = pair.p2;
		if (CollectionUtils.isEmpty(allTemplateIds)) {
			return Collections.emptyMap();
		}

		Map<Long, List<Long>> templateIdsByOrgMap = new HashMap<>(orgIds.size());

		TaskRecordModel taskRecordModel = UserTaskHelper.loadTaskRecord(taskRecordId);

		// 只过滤任务中记录的场景，其他信息不做过滤
		Map<String, Tuple<Long, String, String>> filterMember = taskRecordModel.getFilterMemberInfo(false);
		// Only the scenario from the record's filter members is applied; year and period are not
		// used here.
		Long scenarioId = filterMember.get(SysDimensionEnum.Scenario.getNumber()).p1;

		// 过滤掉场景不在归属范围内的报表或折叠表的模板
		Set<Long> filterScenarioTemplateIdSet = filterTemplateByScenario(modelId, Lists.newArrayList(scenarioId),
				allTemplateIds);

		// 模板范围例外
		TaskTemplateModel taskTemplateModel = TaskTemplateModel.dynToModel(taskRecordModel.getTaskTemplateModel().getId());
		// Exception orgs per template, resolved as base members through the template's
		// decomposition dimension.
		Map<Long, Set<Long>> exceptiontplMap = getTaskRecordExceptionOrg(modelId, activityId,
				taskTemplateModel);

		String modelNumber = MemberReader.findModelNumberById(modelId);

		for (Long orgId : orgIds) {
			// Shared entity nodes are replaced by the id they were copied from, so that they match
			// the base-member ids in the exception sets.
			IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelNumber, "Entity", orgId);

			Long baseOrgId = orgId;
			if (orgNode.isShare()) {
				baseOrgId = orgNode.getCopyfromId();
			}

			// Each org starts from the same scenario-filtered template set.
			List<Long> templateIdsByOrg = Lists.newArrayList(filterScenarioTemplateIdSet);
			// 去除例外范围包含该组织的模板
			List<Long> effectiveTplId = new ArrayList<>(10);
			// A template stays unless its exception set contains the base org. For example, if
			// template 7 excludes {101}, then a shared node copied from 101 loses template 7.
			for (Long tplId : templateIdsByOrg) {
				Set<Long> exceptOrgIds = exceptiontplMap.get(tplId);
				if (null == exceptOrgIds) {
					effectiveTplId.add(tplId);
				} else {
					if (!exceptOrgIds.contains(baseOrgId)) {
						effectiveTplId.add(tplId);
					}
				}
			}

			// 已提交状态的折叠表是否拆解具体模板
			if (pair.p1 && toTemplateByCycle && CollectionUtils.isNotEmpty(templateIdsByOrg)) {
				// For cycle-table activities, when the caller asks for detail, the effective ids
				// are treated as cycle ids and replaced by their distinct detail template ids. A
				// null result keeps the ids unchanged.
				Map<Long, Set<Long>> cycleMap = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(modelId,
						new HashSet<>(effectiveTplId));
				if (cycleMap != null) {
					effectiveTplId = cycleMap.entrySet().stream().flatMap(e -> e.getValue().stream()).distinct().collect(Collectors.toList());
				}
			}

			// The result is keyed by the org id as passed in, which can be a shared node id rather
			// than its base.
			templateIdsByOrgMap.put(orgId, effectiveTplId);
		}
		return templateIdsByOrgMap;
	}

	/**
	 * Inverts org-to-template lists for one user task info: each requested template maps to the
	 * orgs that have a user task in the same record carrying the info's activity and whose
	 * template list contains it. Any early exit maps every template to an empty set.
	 */
	public static Map<Long, Set<Long>> getTemplate2OrgMapOfUserTask(Long modelId, Set<Long> templateIds,
			Set<Long> orgIds, Map<String, Object> params) {
		// params must hold both keys; a missing toTemplateByCycle fails when it is unboxed to
		// boolean.
		Long userTaskInfoId = (Long) params.get("usertaskinfoId");
		boolean toTemplateByCycle = (boolean) params.get("toTemplateByCycle");
		if (CollectionUtils.isEmpty(templateIds) || CollectionUtils.isEmpty(orgIds)
				|| !LongUtil.isvalidLong(userTaskInfoId)) {
			return templateIds.stream()
					.collect(Collectors.toMap(id -> id, id -> Collections.emptySet()));
		}
		UserTaskInfoModel userTaskInfoModel = UserTaskInfoModel.dynToModel(userTaskInfoId);
		Long taskrecordId = userTaskInfoModel.getUserTaskModel().getTaskrecord();
		Long activityId = userTaskInfoModel.getActivity();
		// User tasks of the given orgs within the info's own task record only.
		List<UserTaskModel> usertaskList = UserTaskHelper.loadUserTask(modelId, orgIds, Sets.newHashSet(taskrecordId));
		if (CollectionUtils.isEmpty(usertaskList)) {
			return templateIds.stream()
					.collect(Collectors.toMap(id -> id, id -> Collections.emptySet()));
		}
		Map<Long, Long> usertaskId2Org = usertaskList.stream().collect(Collectors.toMap(u -> u.getId(), u -> u.getMember()));
		// Keeps user tasks that have the info's activity among their report activities; the result
		// is keyed by user task id.
		Map<Long, List<Long>> usertaskActMap = UserTaskHelper.queryUserTaskReportAct(usertaskId2Org.keySet(), Sets.newHashSet(activityId), null);
		if (usertaskActMap.isEmpty()) {
			return templateIds.stream()
					.collect(Collectors.toMap(id -> id, id -> Collections.emptySet()));
		}
		// The orgs are narrowed to those whose user task carries the activity.
		orgIds = usertaskActMap.keySet().stream().map(id -> usertaskId2Org.get(id)).collect(Collectors.toSet());
		Map<Long, List<Long>> org2Template = getTaskRecordTemplateIds(modelId, orgIds, taskrecordId, activityId,  toTemplateByCycle);
		Map<Long, Set<Long>> template2Org = new HashMap<>(templateIds.size());
		for (Long templateId : templateIds) {
			// computeIfAbsent makes every requested template appear in the result. For example,
			// templates {1, 2} with org lists {A: [1], B: [1, 3]} give {1: {A, B}, 2: {}}.
			template2Org.computeIfAbsent(templateId, v -> Sets.newHashSet());
			for (Map.Entry<Long, List<Long>> e : org2Template.entrySet()) {
				if (e.getValue().contains(templateId)) {
					template2Org.get(templateId).add(e.getKey());
				}
			}
		}
		
		return template2Org;
	}

	/**
	 * Entries of one record and activity.
	 */
	public static Pair<Boolean, List<Long>> getActTemplateentryByRecord(Long taskRecordId, Long activityId) {
		DynamicObjectCollection list =  queryTaskRecordTemplateIds(Sets.newHashSet(taskRecordId), activityId);
		
		// The cycle flag comes from the first row only and is false when there are no rows.
		// Template ids keep query order, and repeats are not removed.
		Boolean isCycleTable = CollectionUtils.isNotEmpty(list)
				&& list.get(0).getBoolean("acttemplateentry.iscycletable");
		List<Long> templateIds = new ArrayList<>(list.size());
		for (DynamicObject e : list) {
			templateIds.add(e.getLong("acttemplateentry.template"));
		}
		return Pair.onePair(isCycleTable, templateIds);
	}

	/**
	 * Returns one row per activity-template entry across the given records.
	 */
	public static DynamicObjectCollection queryTaskRecordTemplateIds(Collection<Long> taskRecordIds, Long activityId) {
		String selectProperties = "id,acttemplateentry.activity,acttemplateentry.iscycletable,acttemplateentry.template";
		QFilter filter = new QFilter("id", "in", taskRecordIds);
		// A valid activity id limits rows to that activity; otherwise any entry with an activity
		// set is returned.
		if (LongUtil.isvalidLong(activityId)) {
			filter.and("acttemplateentry.activity", "=", activityId);
		} else {
			filter.and("acttemplateentry.activity", "is not null", null);
		}
		return QueryServiceHelper.query("bcm_taskrecord", selectProperties, filter.toArray());
	}
	
	/**
	 * Maps (record id, activity id) to the cycle-table flag; a later row for the same pair
	 * overwrites an earlier one.
	 */
	public static MultiKeyMap getActCyclableByRecord(Set<Long> taskRecordIds) {
		MultiKeyMap multiKeyMap = new MultiKeyMap();
		DynamicObjectCollection dyns = queryTaskRecordTemplateIds(taskRecordIds, null);

		for (DynamicObject dyn : dyns) {
			multiKeyMap.put(dyn.getLong("id"), dyn.getLong("acttemplateentry.activity"),
					dyn.getBoolean("acttemplateentry.iscycletable"));
		}
		return multiKeyMap;
	}
	

	/**
	 * 任务范围内是否有相关合并数据
	 * 
	 * @param modelId
	 * @param dimMap
	 * @return
	 */
	public static boolean existDimByMergeTask(Long modelId, Map<String, Long> dimMap) {
		// True when any merge-type task record of the model matches the dimension members in
		// dimMap, whatever its status.
		QFilter filter = new QFilter("tasktemplate.type", "=", TaskTemplateModel.TypeEnum.MERGE.getCode());
		Set<Long> taskRecordIds = UserTaskHelper.getTaskRecordIdByDataSet(modelId, dimMap, filter);
		return CollectionUtils.isNotEmpty(taskRecordIds);
	}

	/**
	 * 组织是否存在非暂停状态的合并任务
	 * 
	 * @param modelId
	 * @param sceneId
	 * @param yearId
	 * @param periodId
	 * @param orgId
	 * @return
	 */
	public static boolean isExistEffectMergeTask(Long modelId, Long sceneId, Long yearId, Long periodId, Long orgId) {
		Long mergeTaskId = findMergeTask(modelId, sceneId, yearId, periodId, orgId);
		// findMergeTask returns 0 when there is none, so any positive record id counts as an
		// effective task.
		return mergeTaskId > 0;
	}

	/**
	 * 查询组织是否有合并任务
	 * 
	 * @param modelId
	 * @param sceneId
	 * @param yearId
	 * @param periodId
	 * @param orgId
	 * @return 合并任务ID，为0表示不存在
	 */
	public static Long findMergeTask(Long modelId, Long sceneId, Long yearId, Long periodId, Long orgId) {
		// Keys are the system dimension numbers of scenario, year and period, the form
		// getTaskRecordIdByDataSet is given.
		Map<String, Long> dimMap = new HashMap<>(3);
		dimMap.put(SysDimensionEnum.Scenario.getNumber(), sceneId);
		dimMap.put(SysDimensionEnum.Year.getNumber(), yearId);
		dimMap.put(SysDimensionEnum.Period.getNumber(), periodId);
		// Suspended records are excluded, and only merge-type templates count.
		QFilter filter = new QFilter("status", "!=",
				TaskReocrdStatusEnum.SUSPEND.getValue());
		filter.and("tasktemplate.type", "=", TaskTemplateModel.TypeEnum.MERGE.getCode());
		Set<Long> taskRecordIds = UserTaskHelper.getTaskRecordIdByDataSet(modelId, dimMap, filter);
		// The lookup uses the org's base member, so a shared node finds the user task of the org
		// it was copied from.
		Long baseOrgId = MemberReader.findEntityMemberById(modelId, orgId).getBaseTreeNode().getId();
		List<UserTaskModel> usertaskList = UserTaskHelper.loadUserTask(modelId, Sets.newHashSet(baseOrgId),
				taskRecordIds);
		// Returns the record of the first user task found, or 0L when the org has none.
		return CollectionUtils.isNotEmpty(usertaskList) ? usertaskList.get(0).getTaskrecord() : 0L;
	}

	/**
	 * 查询做过合并的组织
	 * 
	 * @param modelId
	 * @param sceneId
	 * @param yearId
	 * @param periodId
	 * @param orgIdSet
	 * @return
	 */
	public static Set<Long> checkExistMergeTaskByOrgIds(Long modelId, Long sceneId, Long yearId, Long periodId,
			Set<Long> orgIdSet) {
		// Uses the same scenario/year/period matching as findMergeTask, but suspended merge
		// records are included here.
		Map<String, Long> dimMap = new HashMap<>(3);
		dimMap.put(SysDimensionEnum.Scenario.getNumber(), sceneId);
		dimMap.put(SysDimensionEnum.Year.getNumber(), yearId);
		dimMap.put(SysDimensionEnum.Period.getNumber(), periodId);

		QFilter filter = new QFilter("tasktemplate.type", "=", TaskTemplateModel.TypeEnum.MERGE.getCode());

		Set<Long> taskRecordIds = UserTaskHelper.getTaskRecordIdByDataSet(modelId, dimMap, filter);

		// Orgs are turned into base members first, so the returned ids are base members, not the
		// shared ids passed in.
		orgIdSet = QueryMemberDetailsHelper.change2BaseMember(orgIdSet);

		List<UserTaskModel> usertaskList = UserTaskHelper.loadUserTask(modelId, orgIdSet, taskRecordIds);

		return usertaskList.stream().map(UserTaskModel::getMember).collect(Collectors.toSet());
	}

	/**
	 * Maps (entity, activity) to the set of template ids excluded for that pair, using the raw
	 * entity column without any range resolution.
	 */
	public static MultiKeyMap getExceptiontpl(Long modelId, Set<Long> activityIds, Set<Long> orgIds) {
		MultiKeyMap multiKeyMap = new MultiKeyMap();
		DynamicObjectCollection list = queryExceptiontpl(modelId, activityIds, orgIds);
		list.forEach(e -> {
			Long entityId = e.getLong("entity");
			Long activityId = e.getLong("activity");
			// The set is created the first time a pair is seen, and later rows for the same pair
			// add to it.
			if (!multiKeyMap.containsKey(entityId, activityId)) {
				multiKeyMap.put(entityId, activityId, new HashSet<>(8));
			}
			((Set<Long>) multiKeyMap.get(entityId, activityId)).add(e.getLong("template"));
		});
		return multiKeyMap;
	}

	/**
	 * 统计申报任务的报表进度
	 * 
	 * @param taskRecord
	 * @param usertaskAndOrgIds        申报任务ID，组织
	 * @param schemeId
	 * @param baseRealIdMap				汇总表-需要查看的汇总组织
	 * @return 申报任务ID -> 报表状态统计
	 */
	public static Map<Long, TaskTmplStatus> getUserTaskReportProgress(TaskRecordModel taskRecord,
			Map<Long, Long> usertaskAndOrgIds, Long schemeId, Map<Long, Set<Long>> baseRealIdMap) {
		Long modelId = taskRecord.getModelId();
		// Scenario, year and period come from the record's filter members and scope every status
		// query below.
		Map<String, Tuple<Long, String, String>> filterMember = taskRecord.getFilterMemberInfo(false);
		Long scenarioId = filterMember.get(SysDimensionEnum.Scenario.getNumber()).p1;
		Long yearId = filterMember.get(SysDimensionEnum.Year.getNumber()).p1;
		Long periodId = filterMember.get(SysDimensionEnum.Period.getNumber()).p1;
		Set<Long> usertaskIds = usertaskAndOrgIds.keySet();
		// Several user tasks can share an org, so orgs are collected into a set for the batch
		// queries.
		Set<Long> orgIds = usertaskAndOrgIds.values().stream().collect(Collectors.toSet());
		Map<Long, TaskTmplStatus> progressMap = new HashMap<>(usertaskIds.size());
		// Reads every activity-template entry of the record; a record without entries yields an
		// empty progress map.
		DynamicObjectCollection dyns = queryTaskRecordTemplateIds(Collections.singletonList(taskRecord.getId()), null);
		if (CollectionUtils.isEmpty(dyns)) {
			return progressMap;
		}
		// Map<active, Pair<cycletable, List<template>>>
		Map<Long, Pair<Boolean, List<Long>>> actTplMap = dyns.stream()
				.collect(Collectors.groupingBy(e -> e.getLong("acttemplateentry.activity"))).entrySet().stream()
				.collect(Collectors.toMap(e -> e.getKey(), e -> Pair.onePair(
						e.getValue().get(0).getBoolean("acttemplateentry.iscycletable"),
						e.getValue().stream()
								.map(v -> v.getLong("acttemplateentry.template"))
								.collect(Collectors.toList()))));

		// Report activities of each user task, keyed by user task id.
		Map<Long, List<Long>> usertaskActMap = UserTaskHelper.queryUserTaskReportAct(usertaskIds, null);

		Set<Long> allActivityIds = new HashSet<>(16);
		usertaskActMap.entrySet().forEach(e -> allActivityIds.addAll(e.getValue()));

		// Exceptions are looked up by (org, activity) later, so all activities across the user
		// tasks are gathered first.
		MultiKeyMap exceptiontplMap = getExceptiontpl(modelId, allActivityIds, orgIds);

		Set<Long> allTemplateIds = new HashSet<>(16);
		Set<Long> allTmpIdsIncludeCycleTmpIds = new HashSet<>(16);
		Set<Long> allCycleIds = new HashSet<>(16);
		actTplMap.entrySet().stream().filter(e -> e.getValue().p1)
				.forEach(e -> allCycleIds.addAll(e.getValue().p2));
		// Cycle ids from cycle-table activities are expanded to detail templates in one batch.
		// allCycleIds is then cleared and reused to collect only the cycle ids that keep visible
		// templates for some org.
		Map<Long, Set<Long>> cycleTplMap = CollectionUtils.isNotEmpty(allCycleIds)
				? getTmplDisCycleTablesDetailMap(modelId, allCycleIds)
				: Collections.emptyMap();
		allCycleIds.clear();

		Map<Long, Set<Long>> usertaskTplMap = new HashMap<>(usertaskIds.size());
		Map<Long, Map<Long, Set<Long>>> taskCycleTmplMap = new HashMap<>(usertaskIds.size());
		// For each user task this builds its item set (plain template ids plus cycle ids) and, per
		// cycle id, the detail templates visible to its org.
		for (Map.Entry<Long, List<Long>> entry : usertaskActMap.entrySet()) {
			Set<Long> allIds = new HashSet<>(16);
			Long orgId = usertaskAndOrgIds.get(entry.getKey());
			Map<Long, Set<Long>> cycleTmplMap = new HashMap<>(16);
			Set<Long> actTmplIds = new HashSet<>(16);
			Set<Long> cycleIds = new HashSet<>(16);
			for (Long actId : entry.getValue()) {
				Pair<Boolean, List<Long>> actTpl = actTplMap.get(actId);
				// An activity with no template entries on the record contributes nothing.
				if (null == actTpl) {
					continue;
				}
				Set<Long> effectIds = new HashSet<>(actTpl.p2);
				// Templates that the exception rows exclude for this org and activity are removed
				// before counting.
				Set<Long> exceptiontpl = (Set<Long>) exceptiontplMap.get(orgId, actId);
				if (CollectionUtils.isNotEmpty(exceptiontpl)) {
					effectIds.removeAll(exceptiontpl);
				}
				// Plain templates are gathered directly. A cycle table is kept only when at least
				// one of its detail templates survives the org's version and permission filter.
				if (!actTpl.p1) {
					actTmplIds.addAll(effectIds);
				} else {
					for (Long cycleId : effectIds) {
						if (cycleTplMap.containsKey(cycleId)) {
							Set<Long> cycleTmplIds = cycleTplMap.get(cycleId);
							Set<Long> tmplIds = filterRightVersionReportTplIds(modelId, orgId, scenarioId, yearId,
									periodId, cycleTmplIds);
							if (CollectionUtils.isNotEmpty(tmplIds)) {
								allTmpIdsIncludeCycleTmpIds.addAll(tmplIds);
								cycleIds.add(cycleId);
								cycleTmplMap.put(cycleId, tmplIds);
							}
						}
					}
				}
			}
			// 过滤当前orgId无权查看的模板
			actTmplIds = filterRightVersionReportTplIds(modelId, orgId, scenarioId, yearId, periodId, actTmplIds);

			// allTemplateIds holds plain templates only, which lets countStatus tell them from
			// cycle ids. The wider set also includes cycle detail templates, for check and group
			// lookups.
			allTemplateIds.addAll(actTmplIds);
			allTmpIdsIncludeCycleTmpIds.addAll(actTmplIds);

			allIds.addAll(actTmplIds);
			// allIds mixes template ids and cycle ids; together they form the total number of
			// items per user task.
			allIds.addAll(cycleIds);
			allCycleIds.addAll(cycleIds);
			taskCycleTmplMap.put(entry.getKey(), cycleTmplMap);
			usertaskTplMap.put(entry.getKey(), allIds);
		}

		// When no org has any visible template or cycle table, nothing can be counted and the
		// empty map is returned.
		if (CollectionUtils.isEmpty(allTemplateIds) && CollectionUtils.isEmpty(allCycleIds)) {
			return progressMap;
		}

		// Both status maps are keyed by (org, template or cycle id, currency number) and hold only
		// COMPLETE or COMMIT values.
		MultiKeyMap reportStatusMap = queryReportStatus(modelId, orgIds, filterMember, allTemplateIds);
		MultiKeyMap cycleStatusMap = queryReportCycleStatus(modelId, orgIds, filterMember, allCycleIds);
		Set<String> passChkupSet = queryPassChkup(modelId, schemeId, orgIds, filterMember, allTmpIdsIncludeCycleTmpIds);
		// Template id to template group, used to build check keys. A duplicate id keeps the later
		// group.
		Map<Long, Long> tmpIdGroupMap = QueryServiceHelper.query("bcm_templateentity", "id,group",
				new QFilter[] { new QFilter("id", "in", allTmpIdsIncludeCycleTmpIds) })
				.stream()
				.collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("group"), (e1, e2) -> e2));

		for (Map.Entry<Long, Set<Long>> entry : usertaskTplMap.entrySet()) {
			Long orgId = usertaskAndOrgIds.get(entry.getKey());
			Map<Long, Set<Long>> cycleTmplMap = taskCycleTmplMap.get(entry.getKey());
			// The main counts use the org's own currency.
			String currency = MemberReader.findEntityMemberById(modelId, orgId).getCurrency();
			// The total passed in is the item count, templates plus cycle tables.
			TaskTmplStatus taskTmplStatus = new TaskTmplStatus(entry.getValue().size());
			progressMap.put(entry.getKey(), taskTmplStatus);
			Tuple<Integer, Integer, Integer> statusCount = countStatus(orgId, currency, entry.getValue(),
					allTemplateIds, cycleTmplMap, reportStatusMap, cycleStatusMap, passChkupSet, tmpIdGroupMap);
			taskTmplStatus.setEcStatus(statusCount.p1, statusCount.p2, statusCount.p3);

			// For orgs with real orgs listed, counts are repeated using each real org's parent
			// currency. A parent that is not found, or the root numbered Entity, is skipped, and
			// statuses are still read under orgId.
			if (baseRealIdMap != null && baseRealIdMap.get(orgId) != null && !baseRealIdMap.get(orgId).isEmpty()) {
				for (Long realOrgId : baseRealIdMap.get(orgId)) {
					IDNumberTreeNode  parent = MemberReader.findEntityMemberById(modelId, realOrgId).getParent();
					if (IDNumberTreeNode.NotFoundTreeNode != parent &&!"Entity".equals(parent.getNumber())) {
						 statusCount = countStatus(orgId, parent.getCurrency(), entry.getValue(),
								allTemplateIds, cycleTmplMap, reportStatusMap, cycleStatusMap, passChkupSet, tmpIdGroupMap);
						 taskTmplStatus.addPcStatus(realOrgId, statusCount.p1, statusCount.p2, statusCount.p3); 
					}
				}
			}
		}
		return progressMap;
	}

	/**
	 * Counts three figures over the items: complete (COMPLETE or COMMIT), committed (COMMIT only),
	 * and checked (every template group of the item has a passing check key for org and currency).
	 */
	private static Tuple<Integer, Integer, Integer> countStatus(Long orgId, String currency, Set<Long> tmplCycleIds,
			Set<Long> allTemplateIds, Map<Long, Set<Long>> cycleTplMap, MultiKeyMap reportStatusMap,
			MultiKeyMap cycleStatusMap, Set<String> passChkupSet, Map<Long, Long> tmpIdNumberMap) {
		int completeNum = 0;
		int commitNum = 0;
		int chkupNum = 0;
		for (Long templateId : tmplCycleIds) {
			boolean isTemplate = allTemplateIds.contains(templateId);
			// The item's kind decides the map. A missing entry gives null, which counts toward
			// neither complete nor committed.
			String status = isTemplate ? (String) reportStatusMap.get(orgId, templateId, currency)
					: (String) cycleStatusMap.get(orgId, templateId, currency);
			completeNum += Objects.equals(status, ReportStatusEnum.COMPLETE.status())
					|| Objects.equals(status, ReportStatusEnum.COMMIT.status()) ? 1 : 0;
			commitNum += Objects.equals(status, ReportStatusEnum.COMMIT.status()) ? 1 : 0;

			// A template checks its own group. A cycle table checks the groups of its visible
			// detail templates, and with no detail entry it has no groups, so allMatch counts it
			// as checked.
			Set<Long> chkUpTmplIds = isTemplate ? Sets.newHashSet(templateId)
					: cycleTplMap.getOrDefault(templateId, new HashSet<>(1));
			// A template with no group entry is checked under group 0.
			Set<Long> chkUpTmplGroups = chkUpTmplIds.stream().map(e -> tmpIdNumberMap.getOrDefault(e, 0L))
					.collect(Collectors.toSet());
			// For example, a template with status COMMIT whose group 9 has key "101_9_USD" in
			// passSet adds one to each of the three counts.
			boolean isAllChkUp = chkUpTmplGroups.stream()
					.allMatch(e -> passChkupSet.contains(getChkUpKey(orgId, e, currency)));
			chkupNum += isAllChkUp ? 1 : 0;
		}
		return Tuple.create(completeNum, commitNum, chkupNum);
	}

	/**
	 * 查询审核通过的 组织_模板分组_币种 键
	 * @param modelId
	 * @param schemeId
	 * @param orgIds
	 * @param dimMap
	 * @param tmplIds
	 * @return
	 */
	private static Set<String> queryPassChkup(Long modelId, Long schemeId, Set<Long> orgIds, Map<String, Tuple<Long, String, String>> dimMap,
			Set<Long> tmplIds) {
		// Returns an empty set when there are no templates or no scheme id, so no item counts as
		// checked.
		Set<String> passKeySet = new HashSet<>(16);
		if (CollectionUtils.isEmpty(tmplIds) || schemeId == null) {
			return passKeySet;
		}
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "group",
				new QFilter[] { new QFilter("id", "in", tmplIds) });
		// Check statuses are stored per template group, so the templates' groups form the filter.
		QFilter filter = new QFilter("tmp.group", "in", doc.stream().map(e -> e.getLong("group")).collect(Collectors.toSet()));
		filter.and("model", "=", modelId);
		filter.and("cslscheme", "=", schemeId);
		filter.and("org", "in", orgIds);
		filter.and("scenario", "=", dimMap.get(SysDimensionEnum.Scenario.getNumber()).p1);
		filter.and("year", "=", dimMap.get(SysDimensionEnum.Year.getNumber()).p1);
		filter.and("period", "=", dimMap.get(SysDimensionEnum.Period.getNumber()).p1);
		// Only passing checks from the Rpt and ERpt processes within the record's
		// scenario/year/period are read.
		filter.and("process.number", "in", Lists.newArrayList("Rpt", "ERpt"));
		filter.and("checkedstatus", "=", String.valueOf(ChkStatusEnum.PASS.getStatus()));

		DynamicObjectCollection collection = QueryServiceHelper.query("bcm_status", "org,tmp.group,currency.number",
				new QFilter[] { filter });
		collection.forEach(e -> {
			// Each passing row becomes a key in the same format that countStatus looks up.
			passKeySet.add(getChkUpKey(e.getLong("org"), e.getLong("tmp.group"), e.getString("currency.number")));
		});
		return passKeySet;
	}

	/**
	 * Joins org, group and currency with underscores; for example org 101, group 9 and currency
	 * USD give "101_9_USD".
	 */
	private static String getChkUpKey(long orgId, Long tmpNum, String currency) {
		return String.format("%s_%s_%s", orgId, tmpNum, currency);
	}

	/**
	 * Maps each org to all templates from getCommitReportCount for the period, using the Currency
	 * member numbered DC.
	 */
	public static Map<Long, Set<Long>> getOrgDisReportTplMap(long modelId, long sceneId, long yearId, long periodId, Set<Long> orgIdSet) {
		String modelNumber = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode DCNode = BcmThreadCache.findMemberByNum(modelNumber, "Currency", "DC");
		RightVersionTemplateParams params = new RightVersionTemplateParams(modelId, sceneId, yearId, periodId, DCNode.getId(), true);
		params.setOrgIds(orgIdSet);

		Map<Long, ReportEditStatus> reportCommitStatus = TemplateUtil.getCommitReportCount(params);
		Map<Long, Set<Long>> allTplMap = new HashMap<>(reportCommitStatus.size());
		for (Map.Entry<Long, ReportEditStatus> entry : reportCommitStatus.entrySet()) {
			allTplMap.put(entry.getKey(), new HashSet<>(entry.getValue().getAllTemplates()));
		}
		return allTplMap;
	}

	/**
	 * Same query as getOrgDisReportTplMap, but it keeps each org's all-committed flag instead of
	 * its templates.
	 */
	public static Map<Long, Boolean> getOrgDisReportCommitStatusMap(long modelId, long sceneId, long yearId, long periodId, Set<Long> orgIdSet) {
		String modelNumber = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode DCNode = BcmThreadCache.findMemberByNum(modelNumber, "Currency", "DC");
		RightVersionTemplateParams params = new RightVersionTemplateParams(modelId, sceneId, yearId, periodId, DCNode.getId(), true);
		params.setOrgIds(orgIdSet);

		Map<Long, ReportEditStatus> reportCommitStatus = TemplateUtil.getCommitReportCount(params);
		Map<Long, Boolean> commitStatusMap = new HashMap<>(reportCommitStatus.size());
		for (Map.Entry<Long, ReportEditStatus> entry : reportCommitStatus.entrySet()) {
			commitStatusMap.put(entry.getKey(), entry.getValue().isAllCommit());
		}
		return commitStatusMap;
	}
	
	/**
	 * Narrows tplIdSet to the templates that getCommitReportCount reports for the org's base node.
	 * It returns the input unchanged when the result is empty or the org is not in the entity
	 * tree.
	 */
	private static Set<Long> filterRightVersionReportTplIds(long modelId, long orgId, long sceneId, long yearId, long periodId, Set<Long> tplIdSet) {
		String modelNumber = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode DCNode = BcmThreadCache.findMemberByNum(modelNumber, "Currency", "DC");
		RightVersionTemplateParams params = new RightVersionTemplateParams(modelId, orgId, sceneId, yearId, periodId,
				DCNode.getId(), RequestContext.get().getCurrUserId(), tplIdSet);
		// The current user's permissions are not checked, so the result depends only on the org
		// and period.
		params.setUnCheckUserPerm(true);
		//是否根据任务范围过滤报表
		boolean isFilterOrgTpl = ParamSettingServiceHelper.getBoolean(modelId, "isTaskTplFilterOrgTpl");
		// The org distribution check is applied only when the model parameter
		// isTaskTplFilterOrgTpl is true.
		params.setUnCheckTplDisOrg(!isFilterOrgTpl);
		
		Map<Long, ReportEditStatus> reportCommitStatus = TemplateUtil.getCommitReportCount(params);
		if (reportCommitStatus.size() > 0) {
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(orgId));
			if (orgNode != IDNumberTreeNode.NotFoundTreeNode) {
				// The result is keyed by base member, so a shared org reads its base node's entry.
				return new HashSet<>(reportCommitStatus.get(orgNode.getBaseTreeNode().getId()).getAllTemplates());
			}
		}
		return tplIdSet;
	}

	private static MultiKeyMap queryReportStatus(Long modelId, Set<Long> orgIds, Map<String, Tuple<Long, String, String>> dimMap, Set<Long> templateIds) {
		MultiKeyMap multiKeyMap = new MultiKeyMap();
		// An empty template set returns an empty map without querying.
		if (CollectionUtils.isEmpty(templateIds)) {
			return multiKeyMap;
		}
		QFilter filter = new QFilter("template", "in", templateIds);
		filter.and("entity", "in", orgIds);
		filter.and("scene", "=", dimMap.get(SysDimensionEnum.Scenario.getNumber()).p1);
		filter.and("fyear", "=", dimMap.get(SysDimensionEnum.Year.getNumber()).p1);
		filter.and("period", "=", dimMap.get(SysDimensionEnum.Period.getNumber()).p1);
		filter.and("model", "=", modelId);
		// Only COMPLETE and COMMIT rows are read, so any other status shows up as a missing entry.
		QFilter statusFilter = new QFilter("reportstatus", "in",
				new String[] { ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status() });
		DynamicObjectCollection collection = QueryServiceHelper.query("bcm_reportentity",
				"entity,template,reportstatus,currency.number", new QFilter[] { filter, statusFilter });
		// Keyed by (entity, template, currency number), with the report status as the value.
		collection.forEach(e -> multiKeyMap.put(e.getLong("entity"), e.getLong("template"), 
				e.getString("currency.number"), e.getString("reportstatus")));
		return multiKeyMap;
	}

	private static MultiKeyMap queryReportCycleStatus(Long modelId, Set<Long> orgIds,
			Map<String, Tuple<Long, String, String>> dimMap, Set<Long> cycleIds) {
		MultiKeyMap multiKeyMap = new MultiKeyMap();
		// An empty cycle set returns an empty map without querying.
		if (CollectionUtils.isEmpty(cycleIds)) {
			return multiKeyMap;
		}
		QFilter filter = new QFilter("cycletable", "in", cycleIds);
		filter.and("entity", "in", orgIds);
		filter.and("scene", "=", dimMap.get(SysDimensionEnum.Scenario.getNumber()).p1);
		filter.and("fyear", "=", dimMap.get(SysDimensionEnum.Year.getNumber()).p1);
		filter.and("period", "=", dimMap.get(SysDimensionEnum.Period.getNumber()).p1);
		filter.and("model", "=", modelId);
		QFilter statusFilter = new QFilter("cycletabstatus", "in",
				new String[] { ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status() });
		DynamicObjectCollection collection = QueryServiceHelper.query("bcm_cycletablereport",
				"entity,cycletable,cycletabstatus,currency.number", new QFilter[] { filter, statusFilter });
		// Keyed by (entity, cycle table, currency number), the same shape as the report status
		// map.
		collection.forEach(e -> multiKeyMap.put(e.getLong("entity"), e.getLong("cycletable"),
				e.getString("currency.number"), e.getString("cycletabstatus")));
		return multiKeyMap;
	}

	/**
	 * 过滤掉场景不在归属范围内的报表或折叠表的模板
	 * @param modelId    模型
	 * @param sceneIds   归属场景
	 * @param templateIds 待过滤的模板id
	 * @return 返回有效的模板id
	 */
	public static Set<Long> filterTemplateByScenario(Long modelId, List<Long> sceneIds, Collection<Long> templateIds) {
		// With no scenes, nothing is filtered and all templates are returned as a new set.
		if (sceneIds == null || sceneIds.isEmpty()) {
			return new HashSet<>(templateIds);
		}

		// 过滤掉归属场景不对的模板
		QFilter filter = new QFilter("id", "in", templateIds);

		// Only templates that still exist in bcm_templateentity go on to the range check.
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bcm_templateentity", filter.toArray(), null, -1);

		List<Long> templateIdList = ids.stream().map(e -> (Long) e).collect(Collectors.toList());

		Set<Long> returnTplIdSet = new HashSet<>(16);

		// A template is kept when TemplateRangeService reports the given scenes as inside its
		// bcm_scenemembertree range.
		TemplateUtil.batchGetTemplateModel(templateIdList, modelId, true).forEach( (r) -> {
			if (TemplateRangeService.isInnerRangeBatch("bcm_scenemembertree", r, new HashSet<>(sceneIds))) {
				returnTplIdSet.add(r.getId());
			}
		});

		return returnTplIdSet;
	}

	/**
	 * Copies the cycle ids into a set and turns a null detail map into an empty map, so callers
	 * never receive null.
	 */
	public static Map<Long, Set<Long>> getTmplDisCycleTablesDetailMap(Long modelId, Collection<Long> cycleIds) {
		Map<Long, Set<Long>> cycleMap = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(modelId,
				cycleIds.stream().collect(Collectors.toSet()));
		if (null == cycleMap) {
			return Collections.emptyMap();
		}
		return cycleMap;
	}
}
