/*
 * Static helpers for consolidation report records (bcm_reportentity) and their status changes.
 * updateReportStatus loads reports, stamps who and when, saves them, locks or unlocks report data
 * and linked extended data, then runs the after-event classes configured in bcm_lockaccess. The
 * verify* methods return a localized message when an operation is refused, or null when it may go
 * ahead. They chain checks on ledger closing, the status of parent and child reports, and operator
 * exclusivity. Other methods find merge-control stages, templates an org has not yet submitted,
 * and check results. Several methods read ThreadCache entries under fixed keys, which callers can
 * pre-fill to skip queries.
 */
package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.extdata.ExtDataLockServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.lockdata.ReportLockDataUtil;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.reportlist.ExtendAccessEnum;
import kd.fi.bcm.business.reportlist.event.ReportStatusOpAfterEvent;
import kd.fi.bcm.business.reportlist.validate.ReportListValidator;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModelActTplEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.config.ProcessSelectionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.util.DataCollectUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.list.UnmodifiableList;
import org.apache.commons.lang3.StringUtils;

/**
 * Every member is static and the class holds no instance state, only the shared logger and the
 * constant key strings below.
 */
@SdkDeprecated
public class ReportServiceHelper {
	/**
	 * Receives the exceptions that the JSON parsing, validator loading and after-event loading
	 * swallow, and the debug message from synCommitMergeStatus.
	 */
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportServiceHelper.class);


	/**
	 * Dimension key strings. updateReportStatus stores the model id under model in the filter map
	 * that updateExtDataStatus reads back, and getDataMap reuses model and period as field names.
	 */
	public static final String model = "model";
	public static final String year = "year";
	public static final String period = "period";
	public static final String scenario = "scenario";
	public static final String entity = "entity";
	public static final String currency = "currency";
	public static final String version = "version";
	public static final String cslScheme = "cslscheme";
	/**
	 * ThreadCache key. When any value sits under it, getDistributeMapFromCacheNew resolves
	 * template distribution through the user-task path and passes that value along.
	 */
	public static final String userTaskInfo = "ReportServiceHelper_userTaskInfo";

	/**
	 * ThreadCache key holding a status string. verifyCompeteStatus and verifySubmitStatus return
	 * the sentinel "mergeDispatchskip" when the report's current status equals it.
	 */
	public static final String mergeDispatch = "mergeDispatch";

    public static Set<Long> getCommitOrAchiveStages(long modelId
            , long scene
            , long year
            , long period
            , String cyNum, String orgNum) {

        // Reuses the multi-org query for a single org. Guava's Table.get returns null when no
        // qualifying stage row exists for that org and currency pair, so callers receive null
        // rather than an empty set.
        Table<String, String, Set<Long>> org2CY2stageIds = getCommitOrAchiveStages(modelId, scene, year, period, Sets.newHashSet(orgNum));
        return org2CY2stageIds.get(orgNum, cyNum);
    }

    /**
     * Maps each distributed template number to its distribution stage id for one model and
     * scenario. If several rows share a template number, the row read last overwrites the earlier
     * ones.
     */
    public static Map<String, Long> getTmpDisStages(long modelId, long sceneId, Set<String> tmpNums) {

        // 根据多个模板分发情况查询
        QFilter filter = new QFilter("model", "=", modelId);
        // A null set adds no template condition, so every distributed template of the model and
        // scenario is returned. getAllTmpDisStages relies on this.
        if (tmpNums != null) {
            filter.and("templateNum", "in", tmpNums);
        }

        filter.and("stage.scenario", "=", sceneId);
        DynamicObjectCollection mergeDys =
                QueryServiceHelper.query("bcm_distributionstage",
                        "templateNum,stage.id",
                        filter.toArray());

        Map<String, Long> tmpNum2Stages = new HashMap<>(16);
        for (DynamicObject dy : mergeDys) {
            tmpNum2Stages.put(dy.getString("templateNum"), dy.getLong("stage.id"));
        }

        return tmpNum2Stages;
    }

    /**
     * Memoizes the unfiltered map for the current thread. The cache key concatenates the model and
     * scenario ids straight after a fixed prefix.
     */
    public static Map<String, Long> getAllTmpDisStages(long modelId, long sceneId) {
        return (Map<String, Long>) ThreadCache.get("tpmWithStage" + modelId + sceneId, () -> {
            return getTmpDisStages(modelId, sceneId, null);
        });
    }

    /**
     * Runs two queries. The first finds merge-control status ids for the model, scenario, year,
     * period and orgs. The second loads the stage-control rows under those ids. Only qualifying
     * rows are kept, each giving org number as the row key, currency number as the column key and
     * a set of lock-stage ids as the cell.
     */
    public static Table<String, String, Set<Long>> getCommitOrAchiveStages(long modelId,
                                                                           long scene, long year, long period,
                                                                           Set<String> orgNums) {

        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scenario", "=", scene);
        filter.and("year", "=", year);
        filter.and("period", "=", period);
        filter.and("orgnumber", "in", orgNums);
        DynamicObjectCollection mergeDys =
                QueryServiceHelper.query("bcm_mergecontrolstatus",
                        "id",
                        filter.toArray());

        Set<Long> mergeIds = mergeDys.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());

        QFilter sfilter = new QFilter("mergecontrol", "in", mergeIds);
        DynamicObjectCollection stageDys =
                QueryServiceHelper.query("bcm_stagecontrolstatus",
                        "id,mergecontrol.currencynumber,mergecontrol.orgnumber,lockstage,lockstage.id,flowstatus,flowtask,flowtask.action",
                        sfilter.toArray());
        //返回org 币种 阶段的关系
        Table<String, String, Set<Long>> org2CY2stageIds = HashBasedTable.create();
        // 提交（完成状态）,差异分析处理处于选中状态（flowstatus为B，action为APPR），或归档。
        for (DynamicObject stageDy : stageDys) {
            // A B flowstatus counts only together with the APPR action code. C and D qualify on
            // their own.
            boolean stepStatus = "B".equals(stageDy.getString("flowstatus"))
                    && StageOpTypeEnum.APPR.getCode().equals(stageDy.getString("flowtask.action"));

            if ("C".equals(stageDy.getString("flowstatus"))
                    || "D".equals(stageDy.getString("flowstatus")) || stepStatus) {

                // The first qualifying row for an org and currency pair creates a mutable set, and
                // later rows add to it. Example: two rows for org A and currency CNY with lock
                // stages 5 and 7 give the cell {5, 7}.
                Set<Long> stageIds = org2CY2stageIds.get(stageDy.getString("mergecontrol.orgnumber"),
                        stageDy.getString("mergecontrol.currencynumber"));
                if (stageIds != null) {
                    stageIds.add(stageDy.getLong("lockstage.id"));
                } else {
                    org2CY2stageIds.put(stageDy.getString("mergecontrol.orgnumber"),
                            stageDy.getString("mergecontrol.currencynumber"),
                            Sets.newHashSet(stageDy.getLong("lockstage.id")));
                }
            }
        }

        return org2CY2stageIds;
    }

	/**
	 * 【慎重使用】： 该方法绕开的单据的状态机，直接使用BusinessDataServiceHelper.save(reports)
	 *
	 * @param status
	 * @param pks
	 */
	@SdkDeprecated
	public static List<ReportStatusOpAfterEvent> updateReportStatus(ReportStatusEnum status, Object[] pks) {
		// Reports are loaded with BusinessDataServiceHelper.load, not queried, so the same objects
		// can be changed and saved. Each is stamped according to the target status and grouped by
		// its six dimension ids, so extended data is locked once per group.
		String selectFields = "id,template,model,reportstatus, completer,completetime, commitor,committime,firstcommittime,committimes, sendbacker,sendbacktime,sendbacktimes,reporttype,fyear,period,scene,currency,currency.number,entity";
		QFilter filter = new QFilter("id", "in", pks);
		DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_reportentity", selectFields,
				new QFilter[] { filter });
		// The current user id becomes the completer, commitor or sendbacker, depending on the
		// target status.
		Long userId = Long.valueOf(RequestContext.get().getUserId());

		// Linked maps keep the groups in first-seen order, so updateExtDataStatus processes them
		// in the order the reports were loaded.
		Map<String, Map<String, Long>> dimKeyToFilterMap = new LinkedHashMap<>();
		Map<String, Set<Long>> dimKeyToTemplateIds = new LinkedHashMap<>();

		for (DynamicObject reportObject : reports) {
			// COMPLETE stamps the completer, WEAVING clears the completer, and COMMIT and BACK
			// have their own branches. Any other status changes only reportstatus.
			if (ReportStatusEnum.COMPLETE == status) {
				reportObject.set("completer", userId);
				reportObject.set("completetime", new Date());
			} else if (ReportStatusEnum.WEAVING == status) {
				reportObject.set("completer", null);
				reportObject.set("completetime", null);
			} else if (ReportStatusEnum.COMMIT == status) {
				reportObject.set("commitor", userId);
				reportObject.set("committime", new Date());
				// firstcommittime is written only on the first commit. Later commits refresh
				// committime and the counter only.
				if (reportObject.get("firstcommittime") == null) {
					reportObject.set("firstcommittime", new Date());
				}
				reportObject.set("committimes", reportObject.getInt("committimes") + 1);

				// 上报时编制完成人或编制完成时间为空则报错
				if (reportObject.get("completer") == null || reportObject.get("completetime") == null) {
					// This throws before the save further down, so no report in the batch is
					// persisted when any one of them lacks completion data. A single incomplete
					// report blocks the whole batch.
					throw new KDBizException(ResManager.loadKDString("存在编制完成人或编制完成时间为空的记录。",
							"ReportServiceHelper_25", "fi-bcm-business"));
				}

			} else if (ReportStatusEnum.BACK == status) {
				// Because a send-back clears the completer, a later COMMIT of the same report
				// fails the check above until the report is completed again.
				reportObject.set("sendbacker", userId);
				reportObject.set("sendbacktime", new Date());
				reportObject.set("sendbacktimes", reportObject.getInt("sendbacktimes") + 1);
				// 打回, 清空完成人和完成时间信息
				reportObject.set("completer", null);
				reportObject.set("completetime", null);
			}
			// The stored code comes from status.status(), the same code the verify* methods
			// compare against.
			reportObject.set("reportstatus", status.status());

			long modelId = reportObject.getLong("model.id");
			long entityId = reportObject.getLong("entity.id");
			long sceneId = reportObject.getLong("scene.id");
			long yearId = reportObject.getLong("fyear.id");
			long periodId = reportObject.getLong("period.id");
			long currencyId = reportObject.getLong("currency.id");
			// Example: model 1, entity 20, scene 3, year 4, period 5 and currency 6 give
			// "1_20_3_4_5_6". Reports sharing all six ids share one filter map and pool their
			// template ids.
			String dimKey = modelId + "_" + entityId + "_" + sceneId + "_" + yearId + "_" + periodId + "_" + currencyId;
			if (!dimKeyToFilterMap.containsKey(dimKey)) {
				// Entries are keyed by the dimension numbers plus the model constant, which are
				// exactly the keys updateExtDataStatus reads.
				Map<String, Long> itemFilterMap = new HashMap<>(6);
				itemFilterMap.put(DimTypesEnum.ENTITY.getNumber(), entityId);
				itemFilterMap.put(DimTypesEnum.SCENARIO.getNumber(), sceneId);
				itemFilterMap.put(DimTypesEnum.YEAR.getNumber(), yearId);
				itemFilterMap.put(DimTypesEnum.PERIOD.getNumber(), periodId);
				itemFilterMap.put(DimTypesEnum.CURRENCY.getNumber(), currencyId);
				itemFilterMap.put(ReportServiceHelper.model, modelId);
				dimKeyToFilterMap.put(dimKey, itemFilterMap);
				dimKeyToTemplateIds.put(dimKey, new HashSet<Long>());
			}
			dimKeyToTemplateIds.get(dimKey).add(reportObject.getLong("template.id"));
		}

		// This check comes after the loop, which does nothing on an empty array. Returning here
		// skips locking, events and the save, which would otherwise read reports[0].
		if (reports.length == 0) {
			return new ArrayList<>(16);
		}
		// Report data is locked for COMMIT and unlocked for BACK before the save. Other statuses
		// leave the lock untouched.
		if (ReportStatusEnum.COMMIT == status) {
    		ReportLockDataUtil.lockByReport(pks);
        }
		if (ReportStatusEnum.BACK == status) {
			ReportLockDataUtil.unLockByReport(pks);
		}
		// One save covers the whole batch, using the entity type of the first report.
		BusinessDataServiceHelper.save(reports[0].getDynamicObjectType(), reports);
		// 同步更新取数记录的锁定状态
		for (Map.Entry<String, Map<String, Long>> entry : dimKeyToFilterMap.entrySet()) {
			updateExtDataStatus(dimKeyToTemplateIds.get(entry.getKey()), entry.getValue(), status);
		}
		// Results of the configured after-event classes are returned. One whose constructor or
		// event throws is logged and left out of the list.
		return excuteRptStatusAfterEvent(reports);
	}

	/**
	 * Returns true only when model parameter CM069 is on and a bcm_commitrptverlog row with status
	 * "0" exists for at least one of the reports. The model comes from the first report, so all
	 * reports are expected to share it.
	 */
	public static boolean checkCommitRptVerLog(DynamicObject[] reports) {
		if (reports == null || reports.length == 0) {
			return false;
		}
		long modelid = reports[0].getLong("model.id");
		if (ParamSettingServiceHelper.getBoolean(modelid, "CM069")) {
			List<Long> reportIds = Arrays.stream(reports)
					.map(r -> r.getLong("id")).collect(Collectors.toList());
			QFilter filter = new QFilter("reportid", "in", reportIds);
			filter.and("status", "=", "0");
			filter.and("modelid", "=", modelid);
			return QueryServiceHelper.exists("bcm_commitrptverlog", filter.toArray());
		} else {
			return false;
		}
	}

	/**
	 * Same check for query rows, which carry the model id in the plain model field instead of
	 * model.id.
	 */
	public static boolean checkCommitRptVerLog(DynamicObjectCollection reports) {
		if (CollectionUtil.isEmpty(reports)) {
			return false;
		}
		long modelid = reports.get(0).getLong("model");
		if (ParamSettingServiceHelper.getBoolean(modelid, "CM069")) {
			List<Long> reportIds = reports.stream()
					.map(r -> r.getLong("id")).collect(Collectors.toList());
			QFilter filter = new QFilter("reportid", "in", reportIds);
			filter.and("status", "=", "0");
			filter.and("modelid", "=", modelid);
			return QueryServiceHelper.exists("bcm_commitrptverlog", filter.toArray());
		} else {
			return false;
		}
	}

	/**
	 * 在接口方法更新报表状态时同时更新取数记录的锁定状态
	 *
	 * @param templateIds
	 * @param filterMap
	 * @param status
	 */
	private static void updateExtDataStatus(Set<Long> templateIds, Map<String, Long> filterMap, ReportStatusEnum status) {
		// With no templates nothing happens. Otherwise the extended models linked to the templates
		// through bcm_extmodelref are locked on COMMIT or unlocked on BACK for the group's
		// dimension ids. Any other status changes nothing.
		if (!templateIds.isEmpty()) {
			DynamicObjectCollection objects = QueryServiceHelper.query("bcm_extmodelref", "id,extmodel",
					new QFilter("template", "in", templateIds).toArray());
			Set<Long> extModels = objects.stream().map(obj -> obj.getLong("extmodel")).collect(Collectors.toSet());
			if (CollectionUtils.isNotEmpty(extModels)) {
				Long modelId = filterMap.get("model");
				Long entity = filterMap.get(DimTypesEnum.ENTITY.getNumber());
				Long scenario = filterMap.get(DimTypesEnum.SCENARIO.getNumber());
				Long year = filterMap.get(DimTypesEnum.YEAR.getNumber());
				Long period = filterMap.get(DimTypesEnum.PERIOD.getNumber());
				Long currency = filterMap.get(DimTypesEnum.CURRENCY.getNumber());
				if (status == ReportStatusEnum.COMMIT) {
					ExtDataLockServiceHelper.lockMultiExtData(modelId, extModels, entity, scenario,
							year, period, currency);
				} else if (status == ReportStatusEnum.BACK) {
					ExtDataLockServiceHelper.unlockMulExtData(modelId, extModels, entity, scenario,
							year, period, currency);
				}
			}
		}
	}

	/**
	 * Read-only query that also returns the template group and number alongside the report
	 * dimensions.
	 */
	public static DynamicObjectCollection queryReport(List<Object> successIds) {
		String selectFields = "id,template,model,reportstatus,fyear,period,scene,currency,currency.number,entity,template.group,template.number";
		QFilter filter = new QFilter("id", "in", successIds);
		return QueryServiceHelper.query("bcm_reportentity", selectFields,
				new QFilter[] { filter });
	}

    /**
     * Reads plain id fields, so it expects a query row such as one from queryReport rather than a
     * loaded object.
     */
    public static Set<Long> getCommitTemplateByReport(DynamicObject reportDyn) {
        long modelId = reportDyn.getLong("model");
        long year = reportDyn.getLong("fyear");
        long period = reportDyn.getLong("period");
        long scene = reportDyn.getLong("scene");
        long entity = reportDyn.getLong("entity");
        String currencyNumber = reportDyn.getString("currency.number");
        return getCommitTemplateByReport(modelId, scene, year, period, entity, currencyNumber);

    }

    public static Set<Long> getCommitTemplateByReport(long modelId, long scene, long year, long period, long entity,
                                                      String currencyNumber) {
        // The entity is replaced by its base tree node id, so a shared org is looked up under its
        // base member's reports.
        Long baseOrgId = MemberReader.findEntityMemberById((Long) modelId, (Long) entity).getBaseTreeNode().getId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("fyear", "=", year);
        qFilter.and("period", "=", period);
        qFilter.and("scene", "=", scene);
        qFilter.and("currency.number", "=", currencyNumber);
        qFilter.and("entity", "=", baseOrgId);
        qFilter.and("reportstatus", "=", ReportStatusEnum.COMMIT.status());
        DynamicObjectCollection allReport = QueryServiceHelper.query("bcm_reportentity", "template,template.group", qFilter.toArray());

        // The set holds template.group values, not template ids, so several committed templates in
        // one group give a single entry.
        return allReport.stream().map(dy -> dy.getLong("template.group")).collect(Collectors.toSet());
    }

    /**
     * 检查组织报表的上报状态
     *
     * @param reportIdList
     */
    public static List<String> synCommitMergeStatus(Long modelId, List<Object> reportIdList, IFormView view) {
        // Returns the collected messages and shows them together as one tip. The list is empty and
        // nothing runs when CM024's params child is off, the id list is empty or no report
        // matches. For each org it checks that assigned templates are submitted, runs the merge
        // calculation where needed, then commits the merge-control stage.
        List<String> errorList = new ArrayList<>(10);
        if (!ConfigServiceHelper.getBoolChildParam(modelId, "CM024", "params") || CollectionUtils.isEmpty(reportIdList)) {
            return errorList;
        }
        String selectFields = "id,template,model,reportstatus,fyear,period,scene,currency,currency.number,entity";
        QFilter filter = new QFilter("id", "in", reportIdList).and("model", "=", modelId);
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity",
                selectFields, new QFilter[] { filter });
        if (reports == null || reports.size() == 0) {
            return errorList;
        }
        // Scenario, year and period are taken from the first report, so all reports passed in are
        // expected to share them.
        long scene = reports.get(0).getLong("scene");
        long year = reports.get(0).getLong("fyear");
        long period = reports.get(0).getLong("period");
        // 检查忽略组织编码
        Set<String> notCheckReportSubmitOrgNumbers = ConfigServiceHelper.getCM024IgnoreCheckOrg(modelId, scene, year, period);

        // Grouping by entity id means each org is checked and committed once, however many of its
        // reports were passed.
        Map<Long, List<DynamicObject>> orgToReportMap = reports.stream().collect(
                Collectors.groupingBy(dy -> dy.getLong("entity")));
        String modelNumber =  MemberReader.findModelNumberById(modelId);
        try {
            for (Map.Entry<Long, List<DynamicObject>> entry : orgToReportMap.entrySet()) {
                Long orgId = entry.getKey();
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, orgId);
                List<DynamicObject> orgReportList = entry.getValue();
                if (orgReportList.size() > 0) {
                    List<String> notCommitTemplates = new ArrayList<>(10);
                    // Orgs on the CM024 ignore list skip template checking. notCommitTemplates
                    // stays empty, so they go straight to the merge commit.
                    if (!notCheckReportSubmitOrgNumbers.contains(orgNode.getNumber())) {
                        // With an effective merge task, templates come from the user task using
                        // the org's own currency and stage 0, meaning all activities. If that
                        // currency is not found, the list stays empty and the commit proceeds.
                        // Without a task, the distribution-based check runs in the DC currency.
                        boolean isCheckUserTask = TaskRecordServiceHelper.isExistEffectMergeTask(modelId, scene, year, period, orgId);
                        if (isCheckUserTask) {
                            IDNumberTreeNode currencyNode =
                                    BcmThreadCache.findMemberByNum(modelNumber, "Currency", orgNode.getCurrency());
                            if (currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
                                notCommitTemplates = checkReportCommitStatusByUserTask(modelId, orgId, scene, year,
                                        period, currencyNode.getId(), 0L);
                            }
                        } else {
                            notCommitTemplates = checkOrgReportCommitStatus(modelId, orgId, scene, year, period);
                        }
                    }
                    if (notCommitTemplates.isEmpty()) {

                        String orgNumber = orgNode.getNumber();
                        String sceneNumber = MemberReader.findScenaMemberById(modelNumber, scene).getNumber();
                        String yearNumber = MemberReader.findFyMemberById(modelNumber, year).getNumber();
                        String periodNumber = MemberReader.findPeriodMemberById(modelNumber, period).getNumber();
                        FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber),
                                SimpleItem.newOne(scene, sceneNumber), SimpleItem.newOne(year, yearNumber),
                                SimpleItem.newOne(period, periodNumber));
                        List<SimpleItem> orgList = Collections
                                .singletonList(SimpleItem.newOne(orgId, orgNumber));
                        fixedItem.setOrgList(orgList);
                        //先执行智能合并
                        MergeControlService mergeControlService = MergeControlService.getInstance();
                        // When the merge calculation has not succeeded, a non-leaf org only gets
                        // an error and the loop moves to the next org. A leaf org runs the default
                        // calculation synchronously and then continues to the stage commit.
                        McStatus mcStatus = McStatus.getMcStatus(modelId, orgId, scene, year, period);
                        if (!mcStatus.getCalculate().isSuccess()) {
                            if (!orgNode.isLeaf()) {
                                errorList.add(String.format(ResManager.loadKDString("合并节点 %s 智能合并后才可以流程提交。", "ReportServiceHelper_2", "fi-bcm-business"),orgNode.getNumber()));
                                continue;
                            } else {
                                MergeCondition mergeCondition = mergeControlService.getDefaultCalculateCondition();
                                mergeControlService.syncExecuteCalculate(fixedItem, mergeCondition);
                            }
                        }
                        // Stage commit parameters: includeson "1", the COMMIT op code, the EC flag
                        // and isIgnoreOrgEffect true are passed as given. stepid is null and the
                        // opinion text is localized.
                        Map<String, Object> stageConditionMap = new HashMap<>(16);
                        stageConditionMap.put("stepid", null);
                        stageConditionMap.put("opinion", ResManager.loadKDString("报表上报联动提交", "ReportServiceHelper_3", "fi-bcm-business"));
                        stageConditionMap.put("includeson", "1");
                        stageConditionMap.put("stageoptype", StageOpTypeEnum.COMMIT.getCode());
                        stageConditionMap.put("isEc", "EC");
                        stageConditionMap.put("isIgnoreOrgEffect", Boolean.TRUE);
                        ResultBox resultBox = mergeControlService.stageOp(fixedItem, stageConditionMap);
                        // Each message of a failed stage operation is added separately.
                        if (!resultBox.isSuccess()) {
                            List<MessageInfo> messageList = resultBox.getMessageList();
                            List<String> msgs = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
                            errorList.addAll(msgs);
                        }
                    } else {
                        errorList.add(String.format(ResManager.loadKDString("%1$s组织还有%2$s个已分配模板未上报，全部上报后可触发自动“流程提交”功能，尚未上报的模板编码：%3$s。", "ReportServiceHelper_19", "fi-bcm-business"),
                                orgNode.getNumber(), notCommitTemplates.size(), String.join(",", notCommitTemplates)));
                    }
                }
            }
        } catch (Exception e) {
            log.debug("mergestatus commit error:" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            errorList.add(String.format(ResManager.loadKDString("同步提交组织流程状态异常：%s。", "ReportServiceHelper_24", "fi-bcm-business"),e.getMessage()));
        }

        // Messages are joined with newlines into one tip. The view must be non-null whenever there
        // is at least one message.
        if (!errorList.isEmpty()) {
            StringBuilder allTipMsg = new StringBuilder();
            for (String msg : errorList) {
                allTipMsg.append(msg).append('\n');
            }
            view.showTipNotification(allTipMsg.toString());
        }
        return errorList;
    }

    /**
     * Checks the org's templates in the model's currency member numbered DC at stage 0.
     */
    public static List<String> checkOrgReportCommitStatus(Long modelId, Long orgId, Long scenarioId, Long yearId,
                                                          Long periodId) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode DCNode = BcmThreadCache.findMemberByNum(modelNumber, "Currency", "DC");
        return checkOrgReportCommitStatusWithCurrency(modelId, orgId, scenarioId, yearId, periodId, DCNode.getId());
    }

    public static List<String> checkOrgReportCommitStatusWithCurrency(Long modelId, Long orgId, Long scenarioId,
                                                                      Long yearId, Long periodId, Long currencyId) {
        return checkOrgReportCommitStatusWithCurrencyAndStage(modelId, orgId, scenarioId, yearId,
                periodId, currencyId, 0L);
    }

	/**
	 * Builds template query parameters without user permission checks, limited to one org and the
	 * given stage. TemplateUtil.getCommitReportCount then returns per-org status buckets.
	 * Templates in the unweave, weaving, complete, back and backapply buckets count as not
	 * submitted, and their numbers are returned.
	 */
	public static List<String> checkOrgReportCommitStatusWithCurrencyAndStage(Long modelId, Long orgId, Long scenarioId,
                                                                              Long yearId, Long periodId, Long currencyId, Long stageId) {
		String modelNumber = MemberReader.findModelNumberById(modelId);
		RightVersionTemplateParams params = new RightVersionTemplateParams(modelId, scenarioId, yearId, periodId,
				currencyId, true);
		params.setUnCheckUserPerm(true);
		Set<Long> orgSetId = new HashSet<>();
		orgSetId.add(orgId);
		params.setOrgIds(orgSetId);
		params.setStageId(stageId);
		Map<Long, ReportEditStatus> reportCommitStatus = TemplateUtil.getCommitReportCount(params);
		IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelNumber, "Entity", orgId);
		IDNumberTreeNode baseTreeNode = orgNode.getBaseTreeNode();
		// The status map is read with the base tree node id, so a shared org reuses its base
		// member's entry.
		ReportEditStatus reportStatus = reportCommitStatus.get(baseTreeNode.getId());
		// 检查个组织的所有编制中，打回中，完成的都需要是上报状态
		Set<Long> notCommitReportTplIdSet = new HashSet<>(16);
		notCommitReportTplIdSet.addAll(reportStatus.getUnweaveTemplates());
		notCommitReportTplIdSet.addAll(reportStatus.getWeavingTemplates());
		notCommitReportTplIdSet.addAll(reportStatus.getCompleteTemplates());
		notCommitReportTplIdSet.addAll(reportStatus.getBackTemplates());
		notCommitReportTplIdSet.addAll(reportStatus.getBackapplyTemplates());
		// 获取未上报模板编码
		List<String> notCommitTplNumbers = new ArrayList<>();
		// The template query runs only when something is outstanding. When CM024's
		// ignoredimensionlesreport child is on, only templates with issavebydim "1" are reported.
		if (notCommitReportTplIdSet.size() > 0) {
			QFilter filter = new QFilter("id", "in", notCommitReportTplIdSet);
			if (ConfigServiceHelper.getBoolChildParam(modelId, "CM024", "ignoredimensionlesreport")) {
				filter.and("issavebydim", "=", "1");
			}
			DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number",
					filter.toArray());
			notCommitTplNumbers = templates.stream().map(r -> r.getString("number")).collect(Collectors.toList());
		}
		return notCommitTplNumbers;
	}

	/**
	 * 用户任务模式下检查组织未上报的模板编码
	 *
	 * @return
	 */
	public static List<String> checkReportCommitStatusByUserTask(Long modelId, Long orgId, Long scenarioId, Long yearId,
                                                                 Long periodId, Long currencyId, Long stageId) {
		// Without a merge task, meaning an id of 0 or less, nothing is reported. Otherwise the
		// templates to check come from the task record's report activities that apply to this org.
		// Templates whose exception orgs include the org are removed. Then one activity is chosen
		// by stage, or all are used, and the rest follows
		// checkOrgReportCommitStatusWithCurrencyAndStage.
		List<String> notCommitTplNumbers = new ArrayList<>(10);
		Long mergeTaskId = TaskRecordServiceHelper.findMergeTask(modelId, scenarioId, yearId, periodId, orgId);
		if (mergeTaskId <= 0L) {
			return notCommitTplNumbers;
		}

		String modelNumber = MemberReader.findModelNumberById(modelId);

		IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelNumber, "Entity", orgId);

		RightVersionTemplateParams params = new RightVersionTemplateParams(modelId, scenarioId, yearId, periodId,
				currencyId, true);
		params.setUnCheckUserPerm(true);
		boolean isFilterOrgTpl = ParamSettingServiceHelper.getBoolean(modelId, "isTaskTplFilterOrgTpl");
		// With isTaskTplFilterOrgTpl on, template distribution to the org is still checked. With
		// it off, that check is skipped and the task's templates alone decide.
		params.setUnCheckTplDisOrg(!isFilterOrgTpl);

		// 组织范围过滤
		Set<Long> orgSetId = new HashSet<>();
		orgSetId.add(orgId);
		params.setOrgIds(orgSetId);

		Set<Long> checkTplIds = new HashSet<>(16);
		// 全部活动所有的模板
		TaskRecordModel taskRecordModel = TaskRecordModel.dynObjToTaskRecordModel(mergeTaskId);

		TaskTemplateModel taskTemplateModel = TaskTemplateModel
				.dynToModel(taskRecordModel.getTaskTemplateModel().getId());

		Map<Long, Long> stageIdToActIdMap = new HashMap<>(16);
		List<TaskTemplateActModel> taskTemplateAct = taskTemplateModel.getTaskTemplateAct();
		Set<Long> applyOrgActivityIdSet = new HashSet<>(16);
		for (TaskTemplateActModel actModel : taskTemplateAct) {
			// && binds tighter than ||, so this reads isReport && ((applydetail && leaf) ||
			// (applymerge && !leaf)). Example: a leaf org and an activity with applydetail true
			// and applymerge false is selected.
			if (actModel.isReport() && (actModel.isApplydetail() && orgNode.isLeaf()
					|| actModel.isApplymerge() && !orgNode.isLeaf())) {
				applyOrgActivityIdSet.add(actModel.getId());
				// Only activities with a positive stage id can be targeted by a later stageId.
				if (actModel.getStageId() > 0) {
					stageIdToActIdMap.put(actModel.getStageId(), actModel.getId());
				}
			}
		}
		Map<Long, Set<Long>> actToTplMap = new HashMap<>(16);
		List<TaskRecordModelActTplEntry> actTplList = taskRecordModel.getTaskRecordModelActTplEntry();
		// From here orgId holds the copy-source id for a shared org. That id is used for the
		// exception lookup and for reading the status map, while params keep the original id added
		// earlier.
		if (orgNode.isShare()) {
			orgId = orgNode.getCopyfromId();
		}
		for (TaskRecordModelActTplEntry actTplEntry : actTplList) {
			if (applyOrgActivityIdSet.contains(actTplEntry.getActivityId())) {
				// Builds one template set per activity from the flat task-record entries.
				Set<Long> tplIdSet = actToTplMap.getOrDefault(actTplEntry.getActivityId(), Sets.newHashSet());
				tplIdSet.add(actTplEntry.getTemplateId());
				actToTplMap.put(actTplEntry.getActivityId(), tplIdSet);
			}
		}

		for (Map.Entry<Long, Set<Long>> entry : actToTplMap.entrySet()) {
			// 判断是否存在模板和组织关系
			Long activityId = entry.getKey();
			Map<Long, Set<Long>> tplExceptionOrgIds = TaskRecordServiceHelper.getTaskRecordExceptionOrg(modelId,
					activityId, taskTemplateModel);
			Set<Long> effectiveTplId = new HashSet<>(16);
			for (Long tplId : entry.getValue()) {
				Set<Long> exceptOrgIds = tplExceptionOrgIds.get(tplId);
				// A template with no exception entry applies to every org and is kept.
				if (null == exceptOrgIds) {
					effectiveTplId.add(tplId);
					continue;
				}
				// 判断当前组织是否不属于排除的
				if (!exceptOrgIds.contains(orgId)) {

					effectiveTplId.add(tplId);
				}
			}
			// put on an existing key only replaces the value and does not structurally change the
			// HashMap, so the entry-set loop can continue.
			actToTplMap.put(activityId, effectiveTplId);
		}

		// 根据阶段检查的模板数量
		if (stageId > 0) {
			// With a stage, only the templates of the activity mapped to it are checked. When no
			// activity maps to the stage, the set stays empty and an empty list is returned.
			Long actId = stageIdToActIdMap.get(stageId);

			if (actId != null && actId > 0) {
				checkTplIds.addAll(actToTplMap.get(actId));
			}
		} else {
			for (Set<Long> ids : actToTplMap.values()) {
				checkTplIds.addAll(ids);
			}
		}

		// With no templates to check, the count query is skipped and nothing is reported.
		if (checkTplIds.isEmpty()) {
			return notCommitTplNumbers;
		}

		// 模板范围过滤
		params.setTemplateIds(checkTplIds);

		Map<Long, ReportEditStatus> reportCommitStatus = TemplateUtil.getCommitReportCount(params);

		ReportEditStatus reportStatus = reportCommitStatus.get(orgId);

		Set<Long> notCommitReportTplIdSet = new HashSet<>(16);
		notCommitReportTplIdSet.addAll(reportStatus.getUnweaveTemplates());
		notCommitReportTplIdSet.addAll(reportStatus.getWeavingTemplates());
		notCommitReportTplIdSet.addAll(reportStatus.getCompleteTemplates());
		notCommitReportTplIdSet.addAll(reportStatus.getBackTemplates());
		notCommitReportTplIdSet.addAll(reportStatus.getBackapplyTemplates());

		// Same bucket collection and CM024 ignoredimensionlesreport filter as in the
		// distribution-based check.
		if (notCommitReportTplIdSet.size() > 0) {
			QFilter filter = new QFilter("id", "in", notCommitReportTplIdSet);
			if (ConfigServiceHelper.getBoolChildParam(modelId, "CM024", "ignoredimensionlesreport")) {
				filter.and("issavebydim", "=", "1");
			}
			DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number",
					filter.toArray());
			notCommitTplNumbers = templates.stream().map(r -> r.getString("number")).collect(Collectors.toList());
		}
		return notCommitTplNumbers;

	}

	/**
	 * Keeps, for each template number, only the row with the highest versionnumber, removing the
	 * others from the collection in place. The collection must therefore support removeIf.
	 * Example: two T1 rows with versions 1.0 and 2.0 leave only the 2.0 row.
	 */
	public static void filterVersionTemplateTree(Collection<DynamicObject> templateColls) {
		Set<Long> passes = new HashSet<>();
		Map<String, List<DynamicObject>> templateGroups = templateColls.stream()
				.collect(Collectors.groupingBy(e -> e.getString("number")));
		templateGroups.forEach((number, tmpList) -> {
			if (tmpList.size() == 1) {
				passes.add(tmpList.get(0).getLong("id"));
			} else {
				// Negating compareTo sorts descending, so index 0 holds the highest version.
				tmpList.sort((o1, o2) -> -1 * o1.getBigDecimal("versionnumber").compareTo(o2.getBigDecimal("versionnumber")));
				passes.add(tmpList.get(0).getLong("id"));
			}
		});
		templateColls.removeIf(t -> !passes.contains(t.getLong("id")));
	}



	/**
	 * 通过币种基础资料主键获取币种成员
	 *
	 * @param baseCurrPk
	 * @param modelPK
	 * @return
	 */
	public static DynamicObject loadCurrencyMemberByDBCurrency(Object baseCurrPk, Object modelPK) {
		// Looks the key up in bd_currency first. If found, the model's currency member is matched
		// by that currency's number. Otherwise the key itself is used as a member id. Returns
		// whatever queryOne yields within the model.
		DynamicObject currency = queryDynamic("bd_currency", baseCurrPk);
		QFilter currentFilter = currency == null ? new QFilter("id", "=", LongUtil.toLong(baseCurrPk))
				: new QFilter("number", "=", currency.getString("number"));
		return QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number",
				new QFilter[] { currentFilter, new QFilter("model.id", "=", LongUtil.toLong(modelPK)) });
	}

	/**
	 * Same lookup with a caller-chosen field list.
	 */
	public static DynamicObject loadCurrencyMemberByDBCurrency(Object baseCurrPk, Object modelPK, String selectFields) {
		DynamicObject currency = queryDynamic("bd_currency", baseCurrPk);
		QFilter currentFilter = currency == null ? new QFilter("id", "=", LongUtil.toLong(baseCurrPk))
				: new QFilter("number", "=", currency.getString("number"));
		return QueryServiceHelper.queryOne("bcm_currencymembertree", selectFields,
				new QFilter[] { currentFilter, new QFilter("model.id", "=", LongUtil.toLong(modelPK)) });
	}


	/**
	 * 查询动态实体返回唯一
	 *
	 * @param entityNum
	 * @param pk
	 * @return
	 */
	private static DynamicObject queryDynamic(String entityNum, Object pk) {
		// The key goes through LongUtil.toLong, so callers may pass it in any form that method
		// accepts.
		return QueryServiceHelper.queryOne(entityNum, "id,name,number",
				new QFilter[] { new QFilter("id", "=", LongUtil.toLong(pk)) });
	}

	/**
	 * 判断报表是否在 bcm_reportentity 中存在
	 *
	 * @param templateIds    模板ids
	 * @param modelId
	 * @param currencyId
	 * @param entityId
	 * @param yearId
	 * @param periodId
	 * @param makingReports
	 * @return 不存在的模板id集合
	 */
	public static List<Object> TestReportIsSave(List<Object> templateIds, Object modelId, Object currencyId,
			Object entityId, Object yearId, Object periodId, List<Long> makingReports) {
		// Returns the template ids that have no report row for the model, currency, entity, year
		// and period. Scenario is not filtered. As a side effect, templates whose report is in
		// WEAVING status are added to makingReports. Example: templates [1, 2, 3] with rows for 1
		// (weaving) and 3 return [2] and add 1.
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("currency", "=", currencyId);
		filter.and("entity", "=", entityId);
		filter.and("fyear", "=", yearId);
		filter.and("period", "=", periodId);
		filter.and("template", "in", templateIds);
		DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "id,reportstatus,template.id",
				new QFilter[] { filter });
		List<Object> existIds = new ArrayList<>();
		templateIds.forEach(e -> reports.forEach(r -> {
			// Matching uses equals against the template.id values in the rows, so the caller's ids
			// need the same boxed type.
			if (e.equals(r.get("template.id"))) {
				existIds.add(r.get("template.id"));
			}
			if (e.equals(r.get("template.id")) && r.getString("reportstatus").equals(ReportStatusEnum.WEAVING.status())) {
				makingReports.add(r.getLong("template.id"));
			}
		}));

		// The removal works on a copy, so the caller's list is left unchanged. removeAll drops
		// every occurrence of an existing id.
		List<Object> templateIdsCopy = new ArrayList<>(templateIds);
		templateIdsCopy.removeAll(existIds);
		return templateIdsCopy;
	}

	/**
	 * 复制新增的非财务报表
	 *
	 * @param nofi
	 * @param modelId
	 * @param currencyId
	 * @param entityId
	 * @param yearId
	 * @param periodId
	 * @param tempId
	 */
	public static void saveNewNofinancialRecords(Object nofi, Object modelId, Object currencyId, Object entityId,
			Object yearId, Object periodId, Object tempId) {
		// Writes one bcm_nofinancialentity row with the id and dimensions the caller supplies,
		// through BusinessDataWriter rather than a save operation.
		List<DynamicObject> records = new ArrayList<>();
		DynamicObject record = ORM.create().newDynamicObject("bcm_nofinancialentity");
		record.set("id", nofi);
		record.set("model", modelId);
		record.set("year", yearId);
		record.set("period", periodId);
		record.set("currency", currencyId);
		record.set("entity", entityId);
		record.set("template", tempId);
		records.add(record);
		BusinessDataWriter.save(records.get(0).getDataEntityType(), records.toArray());
	}

	/**
	 * A null map returns early. Every found report gets the map's description value, and nothing
	 * is saved when no id matches.
	 */
	public static void updateDescription(Object[] pks, Map<String, String> data) {
		if (data == null) {
			return;
		}
		String selectFields = "id,template,description";
		QFilter filter = new QFilter("id", "in", pks);
		DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_reportentity",
				selectFields, new QFilter[] { filter });

		for (DynamicObject reportObject : reports) {
			reportObject.set("description", data.get("description"));
		}
		if (reports.length > 0) {
			BusinessDataServiceHelper.save(reports[0].getDynamicObjectType(), reports);
		}
	}

	/**
	 * 获取保存流程意见信息的数据集合
	 *
	 * @param reportRecordId
	 * @return
	 */
	public static Map<String, String> getDataMap(Long reportRecordId) {

		// The record must exist, because its fields are read without a null check. Only seven keys
		// are filled. Currency and the numbers are selected but not copied.
		QFilter qFilter = new QFilter("id", "=", reportRecordId);
		String selectFields = "id, model, template, entity, scene, fyear, period, currency, reportstatus, template.number, entity.number";
		DynamicObject rptRecord = QueryServiceHelper.queryOne("bcm_reportlistentity", selectFields,
				new QFilter[] { qFilter });

		Map<String, String> data = new HashMap<>(8);
		data.put(model, rptRecord.getString(model));
		data.put("template", rptRecord.getString("template"));
		data.put("entity", rptRecord.getString("entity"));
		data.put("scene", rptRecord.getString("scene"));
		data.put("fyear", rptRecord.getString("fyear"));
		data.put(period, rptRecord.getString(period));
		data.put("reportstatus", rptRecord.getString("reportstatus"));

		return data;
	}

	/**
	 * 获取保存流程意见信息的数据集合
	 *
	 * @param rptListIds
	 * @return
	 */
	public static DynamicObjectCollection getListDataMap(Collection<Object> rptListIds) {
		// Batch form of getDataMap that returns the rows themselves.
		QFilter qFilter = new QFilter("id", "in", rptListIds);
		String selectFields = "id, model, template, entity, scene, fyear, period, reportstatus, template.number, entity.number";
		return QueryServiceHelper.query("bcm_reportlistentity", selectFields,
				new QFilter[] { qFilter });
	}

	/**
	 * 保存流程意见信息实体数据
	 *
	 * @param pks
	 * @param data
	 * @param itemkey
	 */
	public static void saveDescriptionData(Object modelId, Object[] pks, Map<String, String> data, String itemkey) {

		// Submit and commit item keys store excuteaction "1", return and back keys store "2", and
		// any other key leaves it null. itemkey must be non-null, because a Java string switch
		// throws on null.
		ArrayList<DynamicObject> newDyns = new ArrayList<>(8);
		String excuteaction = null;
		switch (itemkey) {

			case "baritemap_submit":
			case "btn_commit":
				excuteaction = "1";
				break;
			case "baritemap_return":
			case "btn_back":
				excuteaction = "2";
				break;
		}
		// One description row per report id. All rows share the dimensions from data and the
		// current user and time.
		for (Object pk : pks) {
			DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("bcm_rptdescriptionentity");
			newDyn.set("report", pk);
			newDyn.set("model", modelId);
			newDyn.set("excuteaction", excuteaction);
			newDyn.set("creator", RequestContext.get().getUserId());
			newDyn.set("createtime", TimeServiceHelper.now());
			newDyn.set("description", data.get("description"));
			newDyn.set("template", data.get("template"));
			newDyn.set("entity", data.get("entity"));
			newDyn.set("scene", data.get("scene"));
			newDyn.set("fyear", data.get("fyear"));
			newDyn.set("period", data.get("period"));
			newDyn.set("currency", data.get("currency"));
			newDyns.add(newDyn);
		}
		SaveServiceHelper.save(newDyns.toArray(new DynamicObject[0]));
	}

	public static String verifyCompeteStatus(Map template, String status, long modelId, String modelNumber,
	DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy,
	boolean isContinue, String cycleTableName) {
		// The checks run in a fixed order and the first failure wins. Order: blocked cycle table,
		// merge-dispatch sentinel, status already complete or committed, formula data collection
		// running, ledger not closed. null means completion is allowed.
		if (!isContinue) {
			return String.format(ResManager.loadKDString("%1$s：模板所属套表 %2$s 状态是编制完成或已上报，不允许通过套表执行编制完成单张表。",
					"ReportListPlugin_103", "fi-bcm-formplugin"), template.get("template.name"), cycleTableName);
		}
		String dispatchOpearateStatus = (String) ThreadCache.get(mergeDispatch);

		if (StringUtils.isNotEmpty(dispatchOpearateStatus) && dispatchOpearateStatus.equals(status)) {
			return "mergeDispatchskip";
		}

		if (ReportStatusEnum.COMPLETE.status().equals(status) || ReportStatusEnum.COMMIT.status().equals(status)) {
			return String.format(ResManager.loadKDString("%s:只可对状态为未编制、编制中和打回的报表执行编制完成的操作。",
					"AbstractMultiReportPlugin_110", "fi-bcm-formplugin"), template.get("template.name"));
		}

		// checkIsExcute is true while a bcm_datacollect record for this template and org is
		// executing or ready.
		if(checkIsExcute(LongUtil.toLong(template.get("template.id")),modelId,LongUtil.toLong(template.get("entity.id")),scenarioDy.getLong("id"),
			 yearDy.getLong("id"),periodDy.getLong("id"))){
			return String.format(ResManager.loadKDString("%s报表在公式取数菜单中处于执行中状态，不可执行当前操作。可尝试重置执行状态后重试。",
		"AbstractMultiReportPlugin_835", "fi-bcm-formplugin"), template.get("template.name"));
	}

		if (!verifyStatusAboutLedger(template, status, modelId, scenarioDy, yearDy, periodDy)) {
			return String.format(ResManager.loadKDString("%s：当前组织账簿未结账，不可编制完成。",
					"ReportListPlugin_158", "fi-bcm-formplugin"), template.get("template.name"));
		}

		return null;
	}

	public static String verifyCancelStatus(Map template, String status, long modelId, String modelNumber,
	DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject currencyDy,
	boolean isContinue, String cycleTableName) {
		// Only a report in COMPLETE status can have its completion cancelled.
		if (!isContinue) {
			return String.format(ResManager.loadKDString("%1$s ：模板所属套表 %2$s 状态为已上报或编制完成，不允许单张报表取消编制完成。",
					"ReportServiceHelper_9", "fi-bcm-business"), String.valueOf(template.get("template.name")), cycleTableName);
		}
		if (!ReportStatusEnum.COMPLETE.status().equals(status)) {
			return String.format(ResManager.loadKDString("%s:只可对状态为编制完成的报表执行取消编制完成的操作。",
					"ReportServiceHelper_7", "fi-bcm-business"), String.valueOf(template.get("template.name")));
		}
		return null;
	}

	public static String verifyBackStatus(Map template, String status, long modelId, String modelNumber,
	DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject currencyDy,
	boolean isContinue, String cycleTableName) {
		// Order: blocked cycle table, status must be COMMIT, parent report constraints, then
		// operator exclusivity for the back action. null means the send-back is allowed.
		if (!isContinue) {
			return String.format(ResManager.loadKDString("%1$s：模板所属套表 %2$s 状态为已上报或编制完成，不允许打回单张报表。",
					"ReportServiceHelper_10", "fi-bcm-business"), String.valueOf(template.get("template.name")), cycleTableName);
		}
		if (!ReportStatusEnum.COMMIT.status().equals(status)) {
			return String.format(ResManager.loadKDString("%s:只可对状态为上报报表执行打回操作。",
					"ReportServiceHelper_11", "fi-bcm-business"), String.valueOf(template.get("template.name")));
		}
		String tips = verifyBackStatusAboutParentChildStatus(template, status, modelId, scenarioDy, yearDy, periodDy, currencyDy);
		if (StringUtils.isNotEmpty(tips)) {
			return tips;
		}
		if (!verifyStatusOperatorsMutuallyExclusive(template, modelId, modelNumber, scenarioDy, yearDy, periodDy, currencyDy, ReportStatusEnum.BACK.number())) {
			return String.format(ResManager.loadKDString("%s:打回人与报表编制完成人不能为同一人，当前用户不可执行打回操作！",
					"ReportServiceHelper_13", "fi-bcm-business"), String.valueOf(template.get("template.name")));
		}
		return null;
	}

	public static String verifySubmitStatus(Map template, String status, long modelId, String modelNumber,
	DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject currencyDy,
									 Object cslscheme, boolean isContinue, String cycleTableName) {
		// Order: blocked cycle table, merge-dispatch sentinel, status must be COMPLETE, ledger
		// closed, child report constraints, then operator exclusivity for the commit action.
		if (!isContinue) {
			return String.format(ResManager.loadKDString("%1$s：模板所属套表 %2$s 状态不是编制完成，不允许通过套表执行上报单张表。",
					"ReportServiceHelper_14", "fi-bcm-business"), template.get("template.name"), cycleTableName);
		}

		String dispatchOpearateStatus = (String) ThreadCache.get(mergeDispatch);

		if (StringUtils.isNotEmpty(dispatchOpearateStatus) && dispatchOpearateStatus.equals(status)) {
			return "mergeDispatchskip";
		}

		if (!ReportStatusEnum.COMPLETE.status().equals(status)) {
			return String.format(ResManager.loadKDString("%s:只可上报编制完成状态的报表。",
					"ReportServiceHelper_15", "fi-bcm-business"), template.get("template.name"));
		}

		if (!verifyStatusAboutLedger(template, status, modelId, scenarioDy, yearDy, periodDy)) {
			return String.format(ResManager.loadKDString("%s:当前组织账簿未结账，不可上报。",
					"ReportServiceHelper_16", "fi-bcm-business"), template.get("template.name"));
		}

		String tips = verifySubmitStatusAboutParentChildStatus(template, status, modelId, scenarioDy, yearDy, periodDy, currencyDy);
		if (StringUtils.isNotEmpty(tips)) {
			return tips;
		}
		if (!verifyStatusOperatorsMutuallyExclusive(template, modelId, modelNumber, scenarioDy, yearDy, periodDy, currencyDy, ReportStatusEnum.COMMIT.number())) {
			return String.format(ResManager.loadKDString("%s:上报人与编制完成人不可为同一人，当前用户不可执行上报操作！",
					"ReportServiceHelper_18", "fi-bcm-business"), template.get("template.name"));
		}
		return null;
	}

	/**
	 * Builds a three-key map from the CM018 JSON. The scenario set comes from the JSON list when
	 * isdefaultscenario is above 0 and the list exists. Otherwise it holds the id of the scenario
	 * member numbered MRpt, or nothing when that member is missing.
	 */
	public static Map<String, Object> getCM018(Long modelId) {
		JSONObject json = ParamSettingServiceHelper.getJSON(modelId, "CM018");
		Map<String, Object> result = new HashMap<>(3);
		result.put("checkreport", json.getBoolean("checkreport"));
		result.put("processselection", json.getString("processselection"));
		if (json.containsKey("isdefaultscenario") && json.getInteger("isdefaultscenario") > 0
				&& json.containsKey("scenario")) {
			result.put("scenario", new HashSet<>(json.getJSONArray("scenario")));
		} else {
			String modelNumber = MemberReader.findModelNumberById(modelId);
			IDNumberTreeNode node = MemberReader.findScenaMemberByNum(modelNumber, "MRpt");
			if (IDNumberTreeNode.NotFoundTreeNode != node) {
				Set<Long> ids = new HashSet<>(1);
				ids.add(node.getId());
				result.put("scenario", ids);
			} else {
				result.put("scenario", new HashSet<>(0));
			}
		}
		return result;
	}

    /**
     * 校验账簿是否结账
     * true，表示可以操作编制完成或上报操作
     *
     * @return
     */
    public static boolean verifyStatusAboutLedger(Map template, String status, Long modelId, DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy) {
        // When a caller has cached a template map under this key, the template row is taken from
        // it by template id. Otherwise one query loads ischeckstatus and uncheckentity.
        Object id2Tmps = ThreadCache.get("ReportServiceHelper.verifySubmitStatusAboutLedger");
        DynamicObject templateDobj = null;
        if (id2Tmps == null) {
            QFilter templateFilter = new QFilter("Id", "=", LongUtil.toLong(template.get("template.id")));
            templateDobj = QueryServiceHelper.queryOne("bcm_templateentity", "ischeckstatus,uncheckentity", new QFilter[]{templateFilter});
        } else {
            templateDobj = ((Map<Long, DynamicObject>) id2Tmps).get(LongUtil.toLong(template.get("template.id")));
        }

        Map<String, Object> cm018 = getCM018(modelId);

        // The ledger is checked only at the configured step. Example: processselection
        // REPORTCOMMIT with status WEAVING sets neither flag, so the method returns true.
        boolean isComplete = (status.equals(ReportStatusEnum.UNWEAVE.status())
                || status.equals(ReportStatusEnum.WEAVING.status()) || status.equals(ReportStatusEnum.BACK.status())) && ProcessSelectionEnum.REPORTCOMPETE.getValue().equals(cm018.get("processselection"));
        boolean isCommit = status.equals(ReportStatusEnum.COMPLETE.status()) && ProcessSelectionEnum.REPORTCOMMIT.getValue().equals(cm018.get("processselection"));
        // Both CM018's checkreport and the template's ischeckstatus must be on. Otherwise the
        // method returns true without checking.
        if ((Boolean) cm018.get("checkreport") && templateDobj.getBoolean("ischeckstatus")
                && (isComplete || isCommit)) {
            String entityNum = String.valueOf(template.get("entity.number"));
            String unCheckEntityStr = templateDobj.getString("uncheckentity");
            IDNumberTreeNode node = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId), DimTypesEnum.ENTITY.getNumber(),
                    LongUtil.toLong(template.get("entity.id")));

            // 只有最底层组织生成报表需校验账簿
            if (node != IDNumberTreeNode.NotFoundTreeNode && node.isLeaf()) {
                // Despite its name, this set holds entity numbers. Any org in it is exempt from
                // the ledger check.
                Set<String> allEntityIdSet = new HashSet<>();
                // Loads the CM018 ledger-setting rows for the model whose entities are shown. The
                // rows are cached for the thread under a key built from the model id.
                QFBuilder entityBuilder = new QFBuilder("number", "=", "CM018");
                entityBuilder.add("model", "=", LongUtil.toLong(modelId));
                entityBuilder.add("dentity.isshow", "=", "1");
                // 获取CM018中设置的组织范围
                DynamicObjectCollection dyc = (DynamicObjectCollection) ThreadCache.get("bcm_checkledgersetting" + modelId + "CM018", () -> QueryServiceHelper.query("bcm_checkledgersetting",
                        "number, dentity.num, dentity.rangevalue, dentity.oid,dentity.year, dentity.period, dentity.id", entityBuilder.toArray()));

                Map<Long, Pair<List<Long>, List<Long>>> entity2YearPeriods = new HashMap<>(16);
                if (!dyc.isEmpty()) {
                    HashMap<Long, List<DynamicObject>> model2dy = new HashMap<>(8);
                    model2dy.put(modelId, dyc);
                    entity2YearPeriods.putAll(collectEntity2YearPeriods(model2dy));
                }

                long yearId = yearDy.getLong("id");
                long periodId = periodDy.getLong("id");
                // Decides per row whether its entity range applies in the current year and period.
                // Example: years [10] and periods [5, 6] at year 10, period 6 give true. At year
                // 11 the period is not consulted and the result is false. Empty years with periods
                // [5] let the period alone decide.
                dyc.stream().forEach(p -> {
                    boolean needCheck = false;
                    if (entity2YearPeriods.get(p.getLong("dentity.id")) != null) {
                        Pair<List<Long>, List<Long>> yearPeriods = entity2YearPeriods.get(p.getLong("dentity.id"));
                        if (CollectionUtils.isNotEmpty(yearPeriods.p1) && !needCheck) {
                            needCheck = yearPeriods.p1.contains(yearId);
                        }
                        if (CollectionUtils.isNotEmpty(yearPeriods.p2)
                                && (CollectionUtils.isEmpty(yearPeriods.p1) || needCheck)) {
                            needCheck = yearPeriods.p2.contains(periodId);
                        }
                        // 两个都为空默认都选择
                        if (CollectionUtils.isEmpty(yearPeriods.p1) && CollectionUtils.isEmpty(yearPeriods.p2)) {
                            needCheck = true;
                        }
                    } else {
                        // 未设置年度、期间默认都选择
                        needCheck = true;
                    }
                    // Member numbers of every applicable range are added to the exemption set.
                    if (needCheck) {
                        Set<String> entitySet1 = QueryMemberDetailsHelper.queryMemberNumbersByRange(
                                "bcm_entitymembertree", Long.parseLong(p.getString("dentity.oid")), p.getString("dentity.num"), Integer.parseInt(p.getString("dentity.rangevalue")),
                                String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
                        allEntityIdSet.addAll(entitySet1);
                    }
                });

                // uncheckentity is a JSON list of maps with oid, number and rangevalue. Each
                // range's member numbers are exempted too.
                if (!StringUtil.isEmptyString(unCheckEntityStr)) {
                    List<Map<String, String>> list = JSON.parseObject(unCheckEntityStr, List.class);
                    for (Map<String, String> range : list) {
                        Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange(
                                "bcm_entitymembertree", Long.parseLong(range.get("oid")), range.get("number"),
                                Integer.parseInt(range.get("rangevalue")), String.valueOf(modelId),
                                DetailTypeEnum.MEMBERPERM);
                        allEntityIdSet.addAll(entitySet);
                    }
                }

                // 组织不在上述范围内时才校验账簿
                if (!allEntityIdSet.contains(entityNum)) {
                    // The entity number is replaced by the value DataCollectUtils maps it to, and
                    // that mapped number is what the ledger service receives.
                    Map<String, String> dimMemMapByNum = DataCollectUtils.getDimMemMapByNum(modelId, Collections.singletonList(entityNum), "Entity");
                    entityNum = dimMemMapByNum.get(entityNum);

                    // The year is the first four characters of the year name and the period is the
                    // number after its first three characters. Example: "ABC12" gives "12".
                    // Shorter values would throw.
                    String yearNum = yearDy.getString("name");
                    String year = yearNum.substring(0, 4);
                    String periodNum = periodDy.getString("number");
                    String periodName = periodNum.substring(3);

                    long sceneId = scenarioDy.getLong("id");
                    // The general-ledger service is called only for scenarios in the CM018 set,
                    // and its Boolean answer is returned as is.
                    Set<Long> cm018_SceneIds = (Set<Long>) cm018.get("scenario");

                    // 场景包含选择的场景才去账簿校验
                    if (cm018_SceneIds.contains(sceneId)) {
                        // 调用总账接口判断账簿是否已结账
                        String accountBookType = DataCollectUtils.getAccountBookType(modelId, entityNum);

                        Boolean result = (Boolean) DispatchServiceHelper.invokeBizService("fi", "gl", "GLAccountBookService", "isAccountBookClose", new Object[]{entityNum, accountBookType, year, periodName});

                        return result;
                    }
                }
            }

        }
        // Every path that skips the ledger service allows the operation.
        return true;

    }

	/**
	 * For each dentity.id, collects year ids (p1) and period ids (p2) from the JSON text in
	 * dentity.year and dentity.period. Text that fails to parse is logged and that list is left as
	 * it is. An empty or null input map gives an empty result.
	 */
	public static Map<Long, Pair<List<Long>, List<Long>>> collectEntity2YearPeriods(Map<Long, List<DynamicObject>> cm018Entitys) {
		Map<Long, Pair<List<Long>, List<Long>>> entity2YearPeriods = new HashMap<>(16);
		if (MapUtils.isNotEmpty(cm018Entitys)) {
			for (List<DynamicObject> value : cm018Entitys.values()) {
				for (DynamicObject dy : value) {
					Pair<List<Long>, List<Long>> ids = entity2YearPeriods.computeIfAbsent(dy.getLong("dentity.id"), k -> new Pair<>(new ArrayList<>(16), new ArrayList<>(16)));

					if (kd.fi.bcm.fel.common.StringUtils.isNotEmpty(dy.getString("dentity.year"))) {
						try {
							List yearIds = JSON.parseObject(dy.getString("dentity.year"), List.class);
							if (yearIds.size() > 0) {
								ids.p1.addAll(yearIds);
							}
						} catch (Exception e) {
							log.error(e);
						}
					}
					if (kd.fi.bcm.fel.common.StringUtils.isNotEmpty(dy.getString("dentity.period"))) {
						try {
							List periodIds = JSON.parseObject(dy.getString("dentity.period"), List.class);
							if (periodIds.size() > 0) {
								ids.p2.addAll(periodIds);
							}
						} catch (Exception e) {
							log.error(e);
						}
					}

				}
			}
		}
		return entity2YearPeriods;
	}


	/**
	 * Cached per thread by model id. It is true when the model's OLAP cube has the lock field
	 * measure, which turns on the stricter parent, child and currency rules.
	 */
	private static boolean isNeedcheckDataLock(Long modelId){
		return (Boolean) ThreadCache.get(String.join("_", "isNeedcheckDataLock", modelId+""), () -> {
			return OlapServiceHelper.checkMeasure(MemberReader.findModelNumberById(modelId), FacTabFieldDefEnum.FIELD_LOCK.getField());
		});
	}

	/**
	 * 判断是否需要对上下级组织的报表状态进行校验：启用锁数据时需要；
	 * 否则需启用CM034，且当前场景不在CM034的例外场景中。
	 *
	 * @param modelId
	 * @param scenarioDy
	 * @return
	 */
	public static boolean isNeedCheckForCM034(Long modelId, DynamicObject scenarioDy) {

		// 启用锁数据不进行异常场景情形的校验
		if (isNeedcheckDataLock(modelId)) {
			return true;
		}

		// Without data locking, the check needs CM034's config child on, and then a scenario not
		// listed in CM034's exception scenarios.
		if (!ConfigServiceHelper.getBoolChildParam(modelId, "CM034", "config")) {
			return false;
		}

		// 查看当前场景是否为例外场景
		JSONArray exceptionScenario = (JSONArray) ParamSettingServiceHelper.getJsonChildKey(modelId, "CM034",
				"scenario");
		if (exceptionScenario != null) {
			return !exceptionScenario.stream().anyMatch(s -> s.equals(scenarioDy.getLong("id")));
		}

		return true;

	}

    /**
     * 合并节点上报时，校验其直接下级组织对应报表的上报状态；
     * 非本位币报表上报时，校验本组织本位币报表是否已上报。
     */
    public static String verifySubmitStatusAboutParentChildStatus(
            Map template, String status, Long modelId,
            DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject currencyDy) {

        // Only a report about to be submitted (status COMPLETE) is checked, and only when
        // isNeedCheckForCM034 allows it. An org missing from the tree passes.
        if (ReportStatusEnum.COMPLETE.status().equals(status)
                && isNeedCheckForCM034(modelId, scenarioDy)) {
            long scenarioId = scenarioDy.getLong("id");
            long periodId = periodDy.getLong("id");
            long yearId = yearDy.getLong("id");
            Long entityId = LongUtil.toLong(template.get("entity.id"));
            String curNum = currencyDy.getString("number");
            IDNumberTreeNode parentNode = BcmThreadCache.findNodeById(
                    MemberReader.findModelNumberById(modelId), DimTypesEnum.ENTITY.getNumber(), entityId);
            if (parentNode == IDNumberTreeNode.NotFoundTreeNode) {
                return null;
            }
            // The report is in the default currency when its currency number equals the org's own
            // currency.
            boolean isDefaultCur = curNum.equals(parentNode.getCurrency());
            String templateNum = String.valueOf(template.get("template.number"));
            Set<String> orgNums = new HashSet<>(16);
            Set<Long> entittyIdSet = new HashSet<>(16);
            Set<Long> ids = new HashSet<>(16);
            Map<Long, IDNumberTreeNode> childMap = new HashMap<>(16);
            // A non-leaf org whose merge source is SIRpt collects its effective direct children
            // that take part in the merge. It then reads which of them have the template
            // distributed.
            if (!(Boolean) template.get("entity.isleaf")) {
                MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId,
                        scenarioId,
                        yearId, periodId, entityId);
                boolean isSirpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                if (isSirpt) {
                    // 获取当前版本下生效的直接下级组织
                    getEffectChildDataForOrg(modelId, scenarioId, yearDy.getString("number"),
                            periodId, entityId, childMap);
                    if (!childMap.isEmpty()) {
                        Map<String, Boolean> orgsIsMerge = MergeControlHelper.getAllStructInfoForMap(modelId,
                                scenarioId,
                                yearId, periodId);
                        childMap.forEach((k, v) -> {
                            // 不参与合并的下级组织无需校验
                            if (isMerge(parentNode.getNumber() + "!" + v.getNumber(), orgsIsMerge)) {
                                ids.add(k);
                                orgNums.add(v.getNumber());
                            }
                        });

			if (CollectionUtils.isNotEmpty(ids) && CollectionUtils.isNotEmpty(orgNums)) {						// 子组织是否有分发
						Long templateId = LongUtil.toLong(template.get("template.id"));
						Map<Long, Set<Long>> distributeMap =
				getDistributeMapFromCacheNew(modelId, Sets.newHashSet(templateId), ids);
						// Holds the child org ids that the template is distributed to. It can be
						// null when the map has no entry for the template.
						entittyIdSet = distributeMap.get(templateId);
					}
				}
			}
			}
			boolean flag = isNeedcheckDataLock(modelId);
			// With data locking, a non-default-currency report also needs the org's own
			// default-currency status, so the org's number joins the query.
			if (flag && !isDefaultCur) {
				orgNums.add(parentNode.getNumber());
			}

			// The map holds both plain org-number keys and orgNumber_currency keys. See
			// getReportRecordMap.
			Map<String, ReportStatusEnum> reportRecordMap =
					getReportRecordMap(modelId, orgNums, scenarioId, yearId, periodId, templateNum, null, null);
			// 非本位币,需要判断组织本位币的报表是否提交
			if (!isDefaultCur) {
				// A non-default-currency report is never checked against children. With locking it
				// additionally needs the org's default-currency report committed.
				if (flag && ReportStatusEnum.COMMIT != getReportStatusEnum(reportRecordMap,
						String.join("_", parentNode.getNumber(), parentNode.getCurrency()))) {
					//非本位币不可上报，需要组织本位币已上报。
					return String.format(ResManager.loadKDString("%s：当前组织非本位币报表不可上报，需要本位币报表已上报。",
							"ReportServiceHelper_21", "fi-bcm-business"), template.get("template.name"));
				}
				return null;
			}
			// 判断直接下级，组织+币种 的报表是否均已上报
			for (Long id : ids) {
				// 模板已分发给该下级组织时，其报表必须已上报
				boolean isExitDis = entittyIdSet != null && entittyIdSet.contains(id);
				IDNumberTreeNode childNode = childMap.get(id);
				if (childNode != null) {
					ReportStatusEnum statusEnum = null;
					// With locking, every child is read in the parent's currency. Otherwise each
					// child is read in its own currency.
					if (flag) {
						// 使用上级的币种判断所有 - 冗余处理
						statusEnum = getReportStatusEnum(reportRecordMap, String.join("_", childNode.getNumber(), parentNode.getCurrency()));
					} else {

						statusEnum = getReportStatusEnum(reportRecordMap, String.join("_", childNode.getNumber(), childNode.getCurrency()));
					}
					if (ReportStatusEnum.COMMIT != statusEnum && (isExitDis || ReportStatusEnum.UNWEAVE != statusEnum)) {
						return String.format(flag ? ResManager.loadKDString("%s：当前组织本位币报表不可上报，需要其直接下级对应币种的报表均已上报。",
								"ReportServiceHelper_23", "fi-bcm-business") : ResManager.loadKDString("%s:当前组织直接下级单位报表存在未上报报表，当前组织此报表不可上报！",
								"ReportServiceHelper_17", "fi-bcm-business"), template.get("template.name"));
					}
				}
			}
		}
		return null;
	}

	// 获取组织在当前版本下生效的直接下级，共享组织以其来源组织ID为键
    private static IDNumberTreeNode getEffectChildDataForOrg(long modelId, long sceneId, String yearNum, long periodId,
            long orgId, Map<Long, IDNumberTreeNode> childMap) {
        // Takes the org's direct tree children and removes the ids
        // EntityVersioningUtil.getOrgsByVersion returns for this version. Shared children are
        // keyed by their copy-source id. An org missing from the tree leaves childMap untouched
        // and returns NotFoundTreeNode.
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode treeNode = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), orgId);
        List<Long> orgIds = new ArrayList<>(16);
        if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
            Map<Long, IDNumberTreeNode> result = new HashMap<>(16);
            treeNode.getChildren().forEach(e -> {
                result.put(e.getId(), e);
                orgIds.add(e.getId());
            });
            EntityVersioningUtil.getOrgsByVersion(modelId, sceneId, yearNum, periodId, orgIds)
                    .forEach(id -> result.remove(id));
            result.forEach((k, v) -> {
                long id = k;
                if (v.isShare() && v.getCopyfromId() != 0L) {
                    id = v.getCopyfromId();
                }
                childMap.put(id, v);
            });
        }
        return treeNode;
    }



	/**
	 * 根据模板ID和组织ID获取模板ID和组织ID的所有分发关系
	 *
	 * @param modelId modelId模型ID
	 * @return
	 */
	public static Map<Long, Set<Long>> getDistributeMapFromCacheNew(Object modelId, Set<Long> selectTemplateIdSet,
																	Set<Long> orgRangeBsaeMembers) {
		// Any value under the userTaskInfo key routes distribution through the user task.
		// Otherwise template dispensing decides.
		Object usertaskParam = ThreadCache.get(userTaskInfo);
		if (null != usertaskParam) {
			return TaskRecordServiceHelper.getTemplate2OrgMapOfUserTask(Long.valueOf(modelId.toString()),
					selectTemplateIdSet, orgRangeBsaeMembers, (Map) usertaskParam);
		} else {
			return TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(Long.valueOf(modelId.toString()),
					selectTemplateIdSet, orgRangeBsaeMembers);
		}

	}

	private static boolean isMerge(String key, Map<String, Boolean> isMergeMap) {
		return isMergeMap.get(key) == null || isMergeMap.get(key);
	}

    private static IDNumberTreeNode getEffectParentDataForOrg(long modelId, long sceneId, String yearNum,
            long periodId, String orgNum,
            Map<Long, IDNumberTreeNode> parentMap) {
        // Every member with the org number is queried, so shared copies each contribute their own
        // parent. A member whose parent is numbered Entity records no parent. When none has a real
        // parent, the method returns NotFoundTreeNode and the caller skips its checks.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", orgNum);
        List<Long> orgIds = new ArrayList<>(16);
        Map<Long, Long> childToParentMap = new HashMap<>(16);
        // 查到父id
        QueryServiceHelper.query("bcm_entitymembertree", "id,parent.id,parent.number", qFilter.toArray()).forEach(e -> {
            long curId = e.getLong("id");
            String number = e.getString("parent.number");
            if (!"Entity".equals(number)) {
                long parentId = e.getLong("parent.id");
                orgIds.add(parentId);
                childToParentMap.put(curId, parentId);
            }
            orgIds.add(curId);
        });
        IDNumberTreeNode childTreeNode = IDNumberTreeNode.NotFoundTreeNode;
        if (!childToParentMap.isEmpty()) {
            String modelNum = MemberReader.findModelNumberById(modelId);
            childTreeNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.ENTITY.getNumber(), orgNum);
            // 获取生效的子组织，过滤多版本失效的组织
            orgIds.removeAll(EntityVersioningUtil.getOrgsByVersion(modelId, sceneId, yearNum, periodId, orgIds));
            childToParentMap.forEach((k, v) -> {
                if (orgIds.contains(k) && orgIds.contains(v)) {
                    IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), v);
                    if (node != IDNumberTreeNode.NotFoundTreeNode) {
                        parentMap.put(v, node);
                    }
                }
            });
        }
        return childTreeNode;
    }

    /**
     * 存在父级组织模板上报状态联动（数据穿透方式），当前模板打回状态需要父级组织的模板是未上报状态
     */
    public static String verifyBackStatusAboutParentChildStatus(Map template,
                                                                String status,
                                                                Long modelId,
                                                                DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject currencyDy) {
        // Only a committed report about to be sent back is checked, and only when
        // isNeedCheckForCM034 allows it. An org with no non-root parent passes at once.
        if (ReportStatusEnum.COMMIT.status().equals(status)
                && isNeedCheckForCM034(modelId, scenarioDy)) {

        long scenarioId = scenarioDy.getLong("id");
        long periodId = periodDy.getLong("id");
        long yearId = yearDy.getLong("id");
        String curOrgNum = String.valueOf(template.get("entity.number"));
        Map<Long, IDNumberTreeNode> parentMap = new HashMap<>(16);
        IDNumberTreeNode childNode = getEffectParentDataForOrg(modelId, scenarioId, yearDy.getString("number"), periodId, curOrgNum, parentMap);
        if (childNode == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        String curNum = currencyDy.getString("number");
        boolean isDefaultCur = curNum.equals(childNode.getCurrency());

        Set<String> orgs = new HashSet<>(16);
        parentMap.forEach((k,v) -> orgs.add(v.getNumber()));
        // Passing the report currency, and for a default-currency report the org's own number,
        // makes the plain org-number entry reflect the org's other-currency reports.
        Map<String, ReportStatusEnum> reportRecordMap =
                getReportRecordMap(modelId, orgs, scenarioId, yearId, periodId,
                        String.valueOf(template.get("template.number")), curNum, isDefaultCur ? childNode.getNumber() : null);


        boolean flag = isNeedcheckDataLock(modelId);

        // With locking, a default-currency send-back is refused while any other-currency report of
        // the org is still committed.
        if (flag && isDefaultCur && ReportStatusEnum.COMMIT == getReportStatusEnum(reportRecordMap, childNode.getNumber())) {
            return String.format(ResManager.loadKDString("%s：当前组织打回本位币报表时，要求当前组织所有非本位币报表均已打回。",
                    "ReportServiceHelper_20", "fi-bcm-business"), template.get("template.name"));
        }

        if(parentMap.isEmpty()){
            return null;
        }
        // Without locking, only default-currency send-backs are checked against parents.
        if(!flag && !isDefaultCur){
            return null;
        }

        Map<String, Boolean> orgsIsMerge = MergeControlHelper.getAllStructInfoForMap(modelId,
                scenarioId,
                yearId, periodId);


        for (Map.Entry<Long, IDNumberTreeNode> entry : parentMap.entrySet()) {
            long parentId = entry.getKey();
            IDNumberTreeNode parentNode = entry.getValue();
            // Only parents that merge this org and take their merge data from SIRpt are checked.
            if (isMerge(parentNode.getNumber() + "!" + curOrgNum, orgsIsMerge)) {
                MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId,
                        scenarioId,
                        yearId, periodId, parentId);
                boolean isSirpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                if (isSirpt) {
                    // With locking, the check applies only when the report currency equals the
                    // parent's currency and the parent's report in that currency is committed.
                    // Without locking, a committed parent report in the parent's currency always
                    // blocks.
                    if (flag) {
                        if (curNum.equals(parentNode.getCurrency()) && ReportStatusEnum.COMMIT == getReportStatusEnum(reportRecordMap, String.join("_", parentNode.getNumber(), parentNode.getCurrency()))) {
                            //当前组织打回父级币种报表时，要求父级组织本位币报表已打回。
                            return String.format(ResManager.loadKDString("%s：当前组织打回父级币种报表时，要求父级组织本位币报表已打回。",
                                    "ReportServiceHelper_22", "fi-bcm-business"), template.get("template.name"));
                        }
                    } else {
                        if (ReportStatusEnum.COMMIT == getReportStatusEnum(reportRecordMap, String.join("_", parentNode.getNumber(), parentNode.getCurrency()))) {
                            //当前组织直接父级单位此报表已上报，当前组织此报表不可打回！
                            return String.format(ResManager.loadKDString("%s:当前组织直接父级单位此报表已上报，当前组织此报表不可打回！",
                                    "ReportServiceHelper_12", "fi-bcm-business"), template.get("template.name"));
                        }
                    }
                }
            }
        }
        }
        return null;
    }


    /**
     * A missing entry reads as UNWEAVE, so an org with no report counts as not yet started.
     */
    private static ReportStatusEnum getReportStatusEnum(Map<String, ReportStatusEnum> reportRecordMap, String key) {
        ReportStatusEnum statusEnum = reportRecordMap.get(key);
        if (statusEnum == null) {
            statusEnum = ReportStatusEnum.UNWEAVE;
        }
        return statusEnum;
    }

    /**
     * Adds TemplateUtil's report-type filter, so only report rows of the types it allows are
     * counted.
     */
    private static DynamicObjectCollection queryRecord(Long modelId, Set<String> orgs, long scenarioId, long yearId, long periodId, String templateNum) {
        QFilter filter = new QFilter("template.number", "=", templateNum);
        filter.and("model", "=", modelId);
        filter.and("entity.number", "in", orgs);
        filter.and("scene", "=", scenarioId);
        filter.and("fyear", "=", yearId);
        filter.and("period", "=", periodId);
        filter.and(TemplateUtil.getReportTypeFilter());
        return QueryServiceHelper.query("bcm_reportentity", "entity.number,currency.number,reportstatus",
                filter.toArray());
    }

    /**
     * Builds two kinds of keys. A plain org number maps to its status, and orgNumber_currency maps
     * to the status for one currency. COMMIT is sticky: once a key holds it, later rows never
     * overwrite it. Example: rows B/CNY BACK then B/USD COMMIT give B=COMMIT, B_CNY=BACK and
     * B_USD=COMMIT.
     */
    private static Map<String, ReportStatusEnum> getReportRecordMap(Long modelId, Set<String> orgs, long scenarioId, long yearId, long periodId, String templateNum, String curNum, String curOrgNum) {
        Map<String, ReportStatusEnum> result = new HashMap<>(16);

        Set<String> numbers = new HashSet<>(orgs);
        // The current org joins the query only when a number is given. Its rows update only the
        // plain key, and only from currencies other than curNum. Example: A/CNY WEAVING and A/USD
        // COMMIT with curNum CNY give A=COMMIT.
        if (StringUtils.isNotEmpty(curOrgNum)) {
            numbers.add(curOrgNum);
        }

        if (CollectionUtils.isNotEmpty(numbers)) {
            queryRecord(modelId, numbers, scenarioId, yearId, periodId, templateNum).forEach(e -> {
                ReportStatusEnum statusEnum = ReportStatusEnum.getStatusEnumBy(e.getString("reportstatus"));
                String orgNum = e.getString("entity.number");
                String currency = e.getString("currency.number");

                boolean isCur = orgNum.equals(curOrgNum);

                if (ReportStatusEnum.COMMIT != result.get(orgNum)
                        && (!isCur || (isCur && !currency.equals(curNum)))) {
                    result.put(orgNum, statusEnum);
                }

                if (!isCur) {
                    String key = String.join("_", orgNum, currency);
                    // Composite keys follow the same sticky-COMMIT rule and are never written for
                    // the current org.
                    if (result.get(key) != null) {
                        if (ReportStatusEnum.COMMIT != result.get(key)) {
                            result.put(key, statusEnum);
                        }
                    } else {
                        result.put(key, statusEnum);
                    }
                }
            });
        }
        return result;
    }

    /**
     * 验证单张报表的状态是否互斥的操作。
     * 即对于编制中、上报、打回、取消编制完成等操作。 编制人与打回人、上报人任何时候不得为同一用户。
     * 支持的操作状态 complete、commit、back、cancel
     *
     * @return
     */
    private static boolean verifyStatusOperatorsMutuallyExclusive(Map template,
                                                                  long modelId,
                                                                  String modelNumber,
                                                                  DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject currencyDy,
                                                                  String actionItem) {
        // With CM038 off, for users with root permission on the model, or when no matching report
        // exists, the action is always allowed. Otherwise the newest report's completer and
        // commitor are compared with the current user, and any action not listed passes.
        boolean enableCM038 = ConfigServiceHelper.getBoolParam(modelNumber, "CM038");
        if (enableCM038) {
            String userId = RequestContext.get().getUserId();
            boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(userId), String.valueOf(modelId));

            // 管理员不受此限制
            if (isAdmin) {
                return true;
            }

            QFilter qFilter = new QFilter("model", "=", modelId)
                    .and("scene", "=", scenarioDy.getLong("id"))
                    .and("fyear", "=", yearDy.getLong("id"))
                    .and("period", "=", periodDy.getLong("id"))
                    .and("currency", "=", currencyDy.getLong("id"))
                    .and("entity.number", "in", String.valueOf(template.get("entity.number")))
                    .and("template", "in", LongUtil.toLong(template.get("template.id")));
            // Sorting by modifytime descending makes index 0 the most recently changed report.
            DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "id,commitor,completer",
                    qFilter.toArray(), "modifytime desc");

            // 不存在报表，则不进行
            if (reports == null || reports.isEmpty()) {
                return true;
            }

            String commitor = String.valueOf(reports.get(0).getLong("commitor"));

            String completer = String.valueOf(reports.get(0).getLong("completer"));

            switch (actionItem) {
                case "back":
                    // 打回人不能为编制完成人
                    if (userId.equals(completer)) {
                        return false;
                    }
                    break;
                case "commit":
                    // 上报人不能为编制完成人
                    if (userId.equals(completer)) {
                        return false;
                    }
                    break;
                case "cancel":
                    // 取消编制完成，只允许编制完成人取消
                    if (!userId.equals(completer)) {
                        return false;
                    }
                    break;

                case "complete":
                    // 编制完成人不能为已有的上报人
                    if (LongUtil.toLong(commitor) != 0 && commitor.equals(userId)) {
                        return false;
                    }
                    break;

                default:
                    break;

            }


        }

        return true;
    }


    public static Map<Pair<Long, Long>, CheckResultenum> checkUpChkForCt(Map<String, String> map, DynamicObject[] dyos, boolean clickCheck,
                                                                         boolean fromCompiling, Long modelId, String modelNumber, boolean isCsl,
                                                                         boolean isCWPReport, boolean isFromReportQuery, boolean isCycleTablesView, boolean isShowCTStatus,
                                                                         Object[] getSelectedPks, Long cslschemeId) {

        QFilter filter;
        // Selection comes from the given objects when present, otherwise from the selected primary
        // keys.
        if (dyos != null) {
            List<Long> ids = new ArrayList<>(16);
            Arrays.stream(dyos).forEach(dyo -> ids.add(dyo.getLong("id")));
            filter = new QFilter("id", "in", ids);
        } else {
            filter = new QFilter("id", "in", getSelectedPks);
        }
        // This status filter is used only when clickCheck and fromCompiling are both set. It drops
        // reports in COMPLETE or UNWEAVE status.
        QFilter statusfilter = new QFilter("reportstatus", "not in", new String[]{ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.UNWEAVE.status()});
        // For cycle-table views showing status, COMPLETE and COMMIT reports are dropped from the
        // main filter in every branch.
        if (isCycleTablesView && isShowCTStatus) {
            filter.and("reportstatus", "not in", new String[]{ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()});
        }
        DynamicObjectCollection reportlist;
        if (clickCheck && fromCompiling)
            reportlist = QueryServiceHelper.query("bcm_reportlistentity",
                    "entity,template,cycletable,template.id,template.number", new QFilter[]{filter, statusfilter});
        else reportlist = QueryServiceHelper.query("bcm_reportlistentity",
                "entity,template,cycletable,template.id,template.number", new QFilter[]{filter});

        // The shared context has no entity and carries the whole selection. It is used only for
        // batch checks. Map keys model, year, period, scenario and currency must be present.
        CalContext ctx = new CalContext(map.get("model"),
                null, map.get("year"), map.get("period"), map.get("scenario"), map.get("currency"));
        ctx.setProperty("selecttemplatelist", reportlist);
        ctx.setProperty("cslSchemeId", cslschemeId);
        ctx.setProperty("reporttype", getReportType(isCsl, isCWPReport, isFromReportQuery));
        ctx.setProperty("clickCheck", clickCheck);
        Map<Pair<Long, Long>, CheckResultenum> results = new HashMap<>(reportlist.size());
        if (CollectionUtils.isNotEmpty(reportlist)) {
            // More than one report runs one batch check that returns a result per org and template
            // pair. A single report builds its own entity context and yields one entry keyed by
            // entity and template. An empty selection returns an empty map.
            if (reportlist.size() > 1) {
                ctx.setProperty("batchChkTmp", reportlist.stream().map(t -> t.getString("template.number")).collect(Collectors.joining(",")));
                results = ChkCheckServiceHelper.check(ctx, true);
            } else {
                DynamicObject dot = reportlist.get(0);
                QFilter filter2 = new QFilter("model", "=", modelId).and(new QFilter("id", "=", dot.getLong("template")));
                DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity",
                        "id,number", new QFilter[]{filter2});
                Long templateId = dot.getLong("template");
                ICalContext calContext = new CalContext(map.get("model"),
                        MemberReader.findEntityMemberById(modelId, dot.getLong("entity")).getNumber(),
                        map.get("year"), map.get("period"), map.get("scenario"), map.get("currency"));
                String templateNumber = template.getString("number");
                calContext.setProperty("temp", templateNumber);
                calContext.setProperty("originalOrgId", dot.get("entity"));
                calContext.setProperty("reporttype", getReportType(isCsl, isCWPReport, isFromReportQuery));
                CheckResultenum resultenum = ChkCheckServiceHelper.check(calContext);
                results.put(Pair.onePair(dot.getLong("entity"), templateId), resultenum);
            }
        }
        return results;
    }

    /**
     * Flags are tested in priority order. Example: isCsl and isFromReportQuery both true give the
     * CSL report type.
     */
    public static String getReportType(boolean isCsl, boolean isCWPReport, boolean isFromReportQuery) {
        String reportType;
        if (isCsl) {
            reportType = CHKReportType.CSLREPORT.getSign();
        } else if (isCWPReport) {
            reportType = CHKReportType.CWPREPORT.getSign();
        } else if (isFromReportQuery) {
            reportType = CHKReportType.QUERYREPORT.getSign();
        } else
            reportType = CHKReportType.NORMALREPORT.getSign();
        return reportType;
    }

    /**
     * Produces the six-key map the verify* methods read as their template argument, copying the
     * values from a report row.
     */
    public static Map<String, Object> getMap(DynamicObject template) {
        Map<String, Object> temp = new HashMap<>(4);
        temp.put("entity.id", template.getLong("entity.id"));
        temp.put("entity.number", template.getString("entity.number"));
        temp.put("template.id", template.getLong("template.id"));
        temp.put("template.number", template.getString("template.number"));
        temp.put("template.name", template.getString("template.name"));
        temp.put("entity.isleaf", template.getBoolean("entity.isleaf"));
        return temp;
    }

	/**
	 * Cached path: the org is mapped through the checkIsExcute_org2_sorgs ThreadCache map, then
	 * looked up in the cached map under template id and entity id concatenated. Example: template
	 * 12 and entity 3 give "123". Uncached path: a shared org is replaced by its copy source (0
	 * means itself), then bcm_datacollect is queried for EXCUTING or READY records.
	 */
	public static boolean checkIsExcute(Long templateId,Long modelId, Long orgId, Long scenarioId, Long fyId, Long periodId) {
		Object excuting2Dys = ThreadCache.get("ReportListPlugin.checkIsExcute");

		boolean isExist = false;
		if(excuting2Dys != null){
			//缓存的情况
			Map<Long,Long> checkIsExcute_org2_sorgs = (Map<Long, Long>) ThreadCache.get("ReportListPlugin.checkIsExcute_org2_sorgs");

			long trueEntityId = checkIsExcute_org2_sorgs.get(orgId);
			isExist = ((Map) excuting2Dys).get("" + templateId + trueEntityId) != null;
		}else {
			IDNumberTreeNode node = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId), DimTypesEnum.ENTITY.getNumber(), orgId);
			// An org missing from the tree returns false without querying.
			if (node != IDNumberTreeNode.NotFoundTreeNode) {
				long entityId = node.getCopyfromId();
				long trueEntityId = entityId == 0 ? orgId : entityId;
				QFBuilder qfBuilder = new QFBuilder();
				qfBuilder.add("model", "=", modelId);
				qfBuilder.add("org", "=", trueEntityId);
				qfBuilder.add("scenario", "=", scenarioId);
				qfBuilder.add("fy", "=", fyId);
				qfBuilder.add("period", "=", periodId);
				qfBuilder.add("template.id", "=", templateId);
				qfBuilder.add("collectstatus","in", Arrays.asList(DataCollectRecordEnum.EXCUTING.index, DataCollectRecordEnum.READY.index));
				isExist = QueryServiceHelper.exists("bcm_datacollect", qfBuilder.toArray());
			}
		}
		return isExist;
	}

	/**
	 * Batch form of the same EXCUTING or READY filter over sets of templates and orgs. It returns
	 * ids, org and template id rows.
	 */
	public static DynamicObjectCollection getExcutingRecords(Set<Long> templateIds,Long modelId, Long scenarioId, Long fyId, Long periodId,Set<Long> orgIds) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model", "=", modelId);
		qfBuilder.add("org", "in", orgIds);
		qfBuilder.add("scenario", "=", scenarioId);
		qfBuilder.add("fy", "=", fyId);
		qfBuilder.add("period", "=", periodId);
		qfBuilder.add("template.id", "in", templateIds);
		qfBuilder.add("collectstatus","in", Arrays.asList(DataCollectRecordEnum.EXCUTING.index, DataCollectRecordEnum.READY.index));
		return QueryServiceHelper.query("bcm_datacollect","id,org,template.id", qfBuilder.toArray());
	}

	/**
	 * 查询套表数据记录
	 * @param successIds
	 * @return
	 */
	public static DynamicObjectCollection queryCycleTableReport(List<Object> successIds) {
		// Read-only query of cycle-table report rows, including their status and cycle-table id.
		String selectFields = "id,model,cycletabstatus,fyear,period,scene,currency,currency.number,entity,cycletable.id";
		QFilter filter = new QFilter("id", "in",successIds);
		return QueryServiceHelper.query("bcm_cycletablereport", selectFields,
			new QFilter[]{filter});
	}

	/**
	 * 根据数据记录查询已上报的套表
	 * @param reportDyn
	 * @return
	 */
	public static Set<Long> getCommitCycleTableByReport(DynamicObject reportDyn, Set<Long> cycleIds) {
		// Reads plain id fields from a query row and delegates.
		long modelId = reportDyn.getLong("model");
		long year = reportDyn.getLong("fyear");
		long period = reportDyn.getLong("period");
		long scene = reportDyn.getLong("scene");
		long entity = reportDyn.getLong("entity");
		String currencyNumber = reportDyn.getString("currency.number");
		return getCommitCycleTableByReport(modelId, scene, year, period, entity, currencyNumber, cycleIds);

	}

	/**
	 * 获取已上报套表
	 * @param modelId
	 * @param scene
	 * @param year
	 * @param period
	 * @param entity
	 * @param currencyNumber
	 * @return
	 */
	public static Set<Long> getCommitCycleTableByReport(long modelId, long scene, long year, long period,
														long entity, String currencyNumber, Set<Long> cycleIds) {
		// Unlike getCommitTemplateByReport, the entity id is used as given, with no base node
		// resolution. Only committed cycle tables within cycleIds are returned.
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("fyear", "=", year);
		qFilter.and("period", "=", period);
		qFilter.and("scene", "=", scene);
		qFilter.and("currency.number", "=", currencyNumber);
		qFilter.and("entity", "=", entity);
		qFilter.and("cycletabstatus", "=", ReportStatusEnum.COMMIT.status());
		qFilter.and("cycletable", "in", cycleIds);
		DynamicObjectCollection allReport = QueryServiceHelper.query("bcm_cycletablereport",
			"id,entity.id,cycletable.id", qFilter.toArray());

		return allReport.stream().map(dy -> dy.getLong("cycletable.id")).collect(Collectors.toSet());
	}

	/**
	 * 获取扩展类型为报表列表校验插件的子项
	 * @return
	 */
	public static List<Class<? extends ReportListValidator>> getDefinedReportListValidator(){
		// Loads the enabled bcm_lockaccess rows of the validator type and resolves each class
		// name. Classes not assignable to ReportListValidator are skipped, and load failures are
		// logged and skipped. Callers get a read-only wrapper.
		List<Class<? extends ReportListValidator>> validators = new ArrayList<>(16);
		QFilter enableFilter = new QFilter("isenable", "=", "1");
		QFilter typeFilter = new QFilter("type", "=", ExtendAccessEnum.ReportListValidator.getType());
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_lockaccess", "classname",
				new QFilter[]{enableFilter, typeFilter});
		for(DynamicObject dy : doc) {
			try {
				Class clazz = Class.forName(dy.getString("classname"));
				if (ReportListValidator.class.isAssignableFrom(clazz)) {
					validators.add(clazz);
				}
			}catch (Exception e){
				log.error(e);
			}
		}
		return new UnmodifiableList(validators);
	}

	/**
	 *  校验报表列表选中的数据
	 * @param selRptListDys 选中的报表列表数据
	 * @return
	 */
	public static List<ReportListValidator> validateReportList(DynamicObject[] selRptListDys){
		// Each class needs a public no-argument constructor and gets a new instance per call. A
		// validator that throws is logged and left out, so results may be fewer than the
		// validators.
		List<Class<? extends ReportListValidator>> validators =
				getDefinedReportListValidator();
		List<ReportListValidator> results = new ArrayList(16);

		for(Class<? extends ReportListValidator> validator : validators){
			try{
				Constructor<? extends ReportListValidator> cons = validator.getConstructor();
				ReportListValidator validataObj = (ReportListValidator)cons.newInstance();
				results.add(validataObj.validate(selRptListDys));
			}catch (Exception e){
				log.error(e);
			}
		}
		return results;
	}


	/**
	 * Same loading rules as getDefinedReportListValidator, for after-event classes.
	 */
	public static List<Class<? extends ReportStatusOpAfterEvent>> getDfRptStatusUpdateAfterEvent(){
		List<Class<? extends ReportStatusOpAfterEvent>> afterEvents = new ArrayList<>(16);
		QFilter enableFilter = new QFilter("isenable", "=", "1");
		QFilter typeFilter = new QFilter("type", "=", ExtendAccessEnum.ReportStatusOpAfterEvent.getType());
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_lockaccess", "classname",
				new QFilter[]{enableFilter, typeFilter});
		for(DynamicObject dy : doc) {
			try {
				Class clazz = Class.forName(dy.getString("classname"));
				if (ReportStatusOpAfterEvent.class.isAssignableFrom(clazz)) {
					afterEvents.add(clazz);
				}
			}catch (Exception e){
				log.error(e);
			}
		}
		return new UnmodifiableList(afterEvents);
	}

	/**
	 * Called by updateReportStatus after the save. One event throwing is logged and does not stop
	 * the others or undo the saved status.
	 */
	public static List<ReportStatusOpAfterEvent> excuteRptStatusAfterEvent(DynamicObject[] updateReports){
		List<Class<? extends ReportStatusOpAfterEvent>> afterEvents =
				getDfRptStatusUpdateAfterEvent();
		List<ReportStatusOpAfterEvent> result = new ArrayList<>(16);
		for(Class<? extends ReportStatusOpAfterEvent> afterEvent : afterEvents){
			try{
				Constructor<? extends ReportStatusOpAfterEvent> cons =
						afterEvent.getConstructor();
				ReportStatusOpAfterEvent afterEventObj = (ReportStatusOpAfterEvent)cons.newInstance();
				result.add(afterEventObj.excuteAfterEvent(updateReports));
			}catch (Exception e){
				log.error(e);
			}
		}
		return result;
	}



}
