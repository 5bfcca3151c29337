/*
 * Creates a persisted progress record for an adjustment operation, then runs the operation on the
 * adjust-operation thread pool and returns that record straight away so callers can track it by
 * id. Live counts are kept in the app cache under a per-record key. getAdjLogFromCache overlays
 * these counts on the stored record until releaseAdjLogCache drops the key once the run ends.
 * shareAdjustOperation is one caller: it checks write permission on the selected organisation,
 * then validates and shares entries inside such a run. The iterator and grouping methods load
 * adjustment headers and their entries in chunks of ids and hand them to callbacks.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.CslSchemeAdjustShareHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustShareCheckValidator;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class AdjustOperationThreadHelper {

	/**
	 * The model, scenario, year and period are unboxed straight from f7Map, so each must be
	 * present and be a Long. A missing key or another type fails here, before any record exists.
	 */
	public static DynamicObject excuteInThread(AdjustOperTypeEnum adjustOperTypeEnum, Map<String, Object> f7Map,
			OperationRunable op) {
		final long model = (Long) f7Map.get("model");
		final long scene = (Long) f7Map.get("scenario");
		final long year = (Long) f7Map.get("year");
		final long period = (Long) f7Map.get("period");
		// The record is saved before the runner is queued, so the pool thread and any progress
		// form can already load it by id.
		DynamicObject tempRecord = AdjustOperationThreadHelper.createAdjustOperRecord(adjustOperTypeEnum, model, scene,
				year, period, op.getCount());
		// Everything inside this lambda runs later on a pool thread; the caller gets tempRecord
		// before op.run starts.
		ThreadPoolService.runInAdjustOperThread((IRunner) () -> {
			AdjRecordLog adjLog = new AdjRecordLog();
			try {
				adjLog.loadRecord(tempRecord);
				adjLog.startLog();
				op.run(f7Map, adjLog);
			} catch (Throwable e) {
				adjLog.setStatus(AdjustOperationStatusEnum.ERRORSTATUS.getStatus());
				adjLog.addErrorMsg(AdjustmentServiceHelper.toString_Adj(e));
				adjLog.getSuccessConut().set(0);
				if (op.getCount() > 0) {
					adjLog.setCount(op.getCount());
				}
			} finally {
				// endLog runs before the cache key is released. After the release,
				// getAdjLogFromCache returns only the counts held on the stored record.
				adjLog.endLog();
				// 释放缓存
				releaseAdjLogCache(tempRecord.getLong("id"));
				// An operation log is written for types that are neither flow-controlled nor
				// deletes, and for any type whose failedlog text is non-empty. For example, a
				// delete with empty failedlog writes nothing, while a delete with failure text
				// logs that text as its description.
				if (!adjustOperTypeEnum.isFlowControl() && adjustOperTypeEnum != AdjustOperTypeEnum.DELETEOPERATION
						|| StringUtils.isNotEmpty(tempRecord.getString("failedlog"))) {
					OPDescMultiLangEnumBridge descMultiLang = null;
					if (StringUtils.isNotEmpty(tempRecord.getString("failedlog"))) {
						descMultiLang = OPDescMultiLangEnumBridge.genUnTransBridge(tempRecord.getString("failedlog"));
					} else {
						descMultiLang = new OPDescMultiLangEnumBridge("操作成功", "AbstractExecuteService_0",
								"fi-bcm-business");
					}
					ILogService logService = ServiceFactory.getService(ILogService.class);
					AppLogInfo logInfo = OperationLogUtil.buildLogInfo(
							OpNameMultiLangEnumBridge.genOpNameBridge(adjustOperTypeEnum.getNameBridge(), adjustOperTypeEnum.getOperation()),
							descMultiLang, model, "bcm_rptadjustentry_list");
					logService.addLog(logInfo);
				}
			}
		});
		// Returns the unsaved-since-creation record object; its state after this point is whatever
		// the pool thread writes.
		return tempRecord;
	}

	/**
	 * 创建异步任务记录
	 */
	public static DynamicObject createAdjustOperRecord(AdjustOperTypeEnum oper, long model, long scenario, long year,
			long period, int count) {
		long id = GlobalIdUtil.genGlobalLongId();
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_adjustprogressentity");
		record.set("id", id);
		record.set("count", count);
		record.set("userid", RequestContext.get().getUserId());
		record.set("operationtype", oper.getValue());
		record.set("model", model);
		record.set("status", "1");
		record.set("begintime", TimeServiceHelper.now());
		record.set("scenario", scenario);
		record.set("year", year);
		record.set("period", period);
		// Saved synchronously so the generated id is resolvable before the record is handed to the
		// thread pool.
		SaveServiceHelper.save(new DynamicObject[] { record });
        return record;
	}

	/**
	 * @param continueoperation 进度类型
	 * @param f7Map
	 * 		  model：模型
	 * 		  scenario：场景
	 * 		  year：年
	 * 		  period：期间
	 */
	public static void openAdjustOperLog(IFormView view, AdjustOperTypeEnum continueoperation, Map<String, Object> f7Map,
										 CloseCallBack closedcallback) {
		// Opens the progress form modally. The model id travels under the key KEY_MODEL_ID, while
		// scenario, year, period and operation type keep their own names.
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_adjust_process");
		param.setCaption(ResManager.loadKDString("调整抵销分录操作进度", "AdjustOperationThreadHelper_1", "fi-bcm-business"));
		// 以模态窗口弹出
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("KEY_MODEL_ID", f7Map.get("model"));
		param.setCustomParam("scenario", f7Map.get("scenario"));
		param.setCustomParam("year", f7Map.get("year"));
		param.setCustomParam("period", f7Map.get("period"));
		param.setCustomParam("operationtype", continueoperation.getValue());
		param.setCloseCallBack(closedcallback);
		view.showForm(param);
	}

	// 这里可以被 按组织共享
	public static void shareAdjustOperation(Map<String, Object> f7Map, boolean iscover,
			Multimap<Long, Long> commonSettingOrgs, Map<String, Object> paramMap, boolean isApplyRateCvtSetSchemes) {
		// The caller's paramMap is changed in place: every f7Map entry is copied into it,
		// overwriting equal keys, and the share helper later reads it.
		paramMap.putAll(f7Map);
		// An empty multimap fails synchronously, before any progress record is created.
		if (commonSettingOrgs.keySet().isEmpty() == true) {
			throw new KDBizException(
					ResManager.loadKDString("不存在可共享的调整抵销分录。", "AdjustOperationThreadHelper_2", "fi-bcm-business"));
		}

		//检查权限 Check whether the data entity of the synchronous setting has write permission
		Long modelId = LongUtil.toLong(f7Map.get("model"));
		String modelNumber = MemberReader.findModelNumberById(modelId);
		// The write check runs only when selectorgid resolves to an entity member in the model; an
		// id that is not found skips the check without error.
		IDNumberTreeNode tarNode = MemberReader.findEntityMemberById(modelNumber, LongUtil.toLong(paramMap.get("selectorgid")));
		if (tarNode != IDNumberTreeNode.NotFoundTreeNode) {
			PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
			Long dimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
			boolean isOrgWrite = permissionService.hasWritePerm(dimId, tarNode.getId());
			if (!isOrgWrite) {
				throw new KDBizException(String.format(ResManager.loadKDString("当前%s组织无写入权限，无法进行操作。",
						"AdjustOperationThreadHelper_3", "fi-bcm-business"), tarNode.getNumber()));
			}
		}

		// The progress total is the number of distinct keys in commonSettingOrgs, not the number
		// of key-value pairs.
		excuteInThread(AdjustOperTypeEnum.SHAREOPERATION, f7Map, new OperationRunable() {

			@Override
			public int getCount() {
				return commonSettingOrgs.keySet().size();
			}

			@Override
			public void run(Map<String, Object> f7Map, AdjRecordLog adjLog) {
				// Guava's keySet is a live view, so the removeIf below also removes those keys and
				// all their values from commonSettingOrgs itself.
				Set<Long> ids = commonSettingOrgs.keySet();

				// Validation receives a copy of the ids. The context carries the selected
				// organisation and the full multimap for the share validator, and the permission
				// validator is told to skip the organisation check.
				OperationResult tempResult = AdjustmentServiceHelper.checkAdjustByValidator((Long) f7Map.get("model"),
						new ArrayList<>(ids), e -> {
							e.setValidateResult(new OperationResult());
							e.setAdjLog(adjLog);
							e.getCtx().addUserObject("selectorgid", paramMap.get("selectorgid"));
							e.getCtx().addUserObject("commonSettingOrgs", commonSettingOrgs);
							e.setOperationKey(AdjustOperTypeEnum.SHAREOPERATION.getOperation());
							e.addValidator(new AdjustShareCheckValidator());
							e.addValidator(new AdjustCheckDataNotNullValidator());
							e.addValidator(new AdjustCheckDimMemValidator());
							e.addValidator(new AdjustCheckPermValidator().setSkipOrg());
						});
				// This first count reflects validation only; when any id passes, it is replaced
				// below by the count from the share result.
				adjLog.setSuccessConut(tempResult.getSuccessPkIds().size());
				if(!tempResult.getSuccessPkIds().isEmpty()){
					// After this step, only ids that passed validation remain in the multimap
					// passed to the share helper.
					ids.removeIf(pk -> !tempResult.getSuccessPkIds().contains(pk));

					CslSchemeAdjustShareHelper helper = new CslSchemeAdjustShareHelper(commonSettingOrgs, iscover, true, paramMap, adjLog, isApplyRateCvtSetSchemes);
					OperationResult operationResult = helper.createShareEntry(paramMap);
					if (operationResult.getAllErrorInfo() != null && operationResult.getAllErrorInfo().isEmpty() == false) {
						operationResult.getAllErrorInfo().forEach(e -> {
							tempResult.addErrorInfo(e);
							tempResult.getSuccessPkIds().remove(e.getPkValue());
						});
					}
					adjLog.setSuccessConut(operationResult.getSuccessPkIds().size());
				}
			}
		});
	}

	/**
	 * Chunk size used by groupList when batching is requested.
	 */
	private static Integer defaultLimit = 2000;
	/**
	 * Prefix of the app-cache key for live progress counts; the full key is this prefix followed
	 * by the record id.
	 */
	private static final String ADJLOGCACHESIGN = "BCM-AdjRecordLog-";

	/**
	 * Uses load type 0, which fully loads headers and entries.
	 */
	public static void iterator(List pkids, boolean isBatch, AdjConsumer consumer) {
		AdjustOperQueryParam queryParam = new AdjustOperQueryParam(isBatch, 0);
		iterator(pkids, queryParam, consumer);
	}

	/**
	 * 通过分块获取数据，并逐条交给consumer处理
	 */
	public static void iterator(List pkids, AdjustOperQueryParam queryParam, AdjConsumer consumer) {
		// Each header is paired with its entries from the chunk's map. The entry list is null when
		// a header has no entries, and it is removed once consumed.
		groupAdjustList(pkids, queryParam, (adjustDys, adjustDatas) -> {
			adjustDys.forEach(p -> {
				consumer.accept(p, adjustDatas.get(p.getLong("id")));
				adjustDatas.remove(p.getLong("id"));
			});
		});
	}

	/**
	 * Chunks run one after another in the iteration order of groupList's HashMap, so chunks are
	 * not necessarily visited in ascending offset order.
	 */
	public static void groupAdjustList(List pkids, AdjustOperQueryParam param, AdjGroupByConsumer consumer) {
		Map<Integer, List> group = groupList(pkids, param.isBatch());
		group.forEach((index, idSet) -> {

			List<DynamicObject> adjustDys = new ArrayList<>(idSet.size());
			Map<Long, List<DynamicObject>> adjustDataDys = null;
			// The load type sets how much is read. 0 loads whole headers; 1 and 3 load only the
			// header fields asked for; 2 queries plain rows for both. In every case the entries
			// are ordered by showseq, groupnum, dseq, and groupingBy keeps that order within each
			// header's list.
			switch (param.getLoadType()) {
			case 0: {
				Collections.addAll(adjustDys, BusinessDataServiceHelper.load(idSet.toArray(),
						EntityMetadataCache.getDataEntityType("bcm_rptadjust")));

				adjustDataDys = Arrays.stream(BusinessDataServiceHelper.load("bcm_rptadjustdata",
						param.getEntryFieldStr(), new QFilter("adjust", "in", idSet).toArray(),
						"showseq,groupnum,dseq")).collect(Collectors.groupingBy(p -> DynUtils.getBaseId(p, "adjust")));
				break;
			}
			case 1: {
				Collections.addAll(adjustDys, BusinessDataServiceHelper.load("bcm_rptadjust",
						param.getAdjustFieldStr(), new QFilter("id", "in", idSet).toArray()));

				adjustDataDys = Arrays.stream(BusinessDataServiceHelper.load("bcm_rptadjustdata",
						param.getEntryFieldStr(), new QFilter("adjust", "in", idSet).toArray(),
						"showseq,groupnum,dseq")).collect(Collectors.groupingBy(p -> DynUtils.getBaseId(p, "adjust")));
				break;
			}
			case 2: {
				adjustDys.addAll(QueryServiceHelper.query("bcm_rptadjust", param.getAdjustFieldStr(),
						new QFilter("id", "in", idSet).toArray()));

				adjustDataDys = QueryServiceHelper.query("bcm_rptadjustdata", param.getEntryFieldStr(),
						new QFilter("adjust", "in", idSet).toArray(), "showseq,groupnum,dseq").stream()
						.collect(Collectors.groupingBy(p -> DynUtils.getBaseId(p, "adjust")));
				break;
			}
			// Like type 1 for headers, but only entries of the given model flagged
			// isdefaultcurrency = 1 are read.
			case 3: {
				Collections.addAll(adjustDys, BusinessDataServiceHelper.load("bcm_rptadjust",
						param.getAdjustFieldStr(), new QFilter("id", "in", idSet).toArray()));

				adjustDataDys = (QueryServiceHelper.query("bcm_rptadjustdata", param.getEntryFieldStr(),
						new QFilter("model", "=", param.getModelId()).and("isdefaultcurrency", "=", "1")
								.and("adjust", "in", idSet).toArray(),
						"showseq,groupnum,dseq")).stream()
						.collect(Collectors.groupingBy(p -> DynUtils.getBaseId(p, "adjust")));
				break;
			}
			// For any other load type the consumer still runs, with an empty header list and a
			// null entry map.
			default:
			    break;
			}
			consumer.accept(adjustDys, adjustDataDys);
		});
	}

	/**
	 * With batching, ids are split into sublists of at most 2000 keyed by start offset. For
	 * example, 4500 ids give keys 0, 2000 and 4000, where the last sublist runs from 4000 to 4500
	 * because toIndex becomes 500. An empty list gives an empty map.
	 */
	public static Map<Integer, List> groupList(List pkids, boolean isBatch) {
		Map<Integer, List> map = new HashMap<Integer, List>();
		if (isBatch) {
			int listSize = pkids.size();
			int toIndex = defaultLimit;
			for (int i = 0; i < pkids.size(); i += defaultLimit) {
				if (i + defaultLimit > listSize) {
					toIndex = listSize - i;
				}
				// subList returns views backed by pkids, so pkids must not be structurally changed
				// while the chunks are in use.
				List newList = pkids.subList(i, i + toIndex);
				map.put(i, newList);
			}
		} else {
			// Without batching the whole list sits under key 0, even when it is empty.
			map.put(0, pkids);
		}

		return map;
	}

	public static void showDetailLogForm(IFormView view, long logId) {
		// Live cached counts, when present, replace the stored ones before the status, operation
		// type and failure text are passed to the tip form.
		DynamicObject record = getAdjLogFromCache(logId);
		FormShowParameter param = new FormShowParameter();
		param.setCaption(ResManager.loadKDString("执行信息", "AdjustOperationThreadHelper_4", "fi-bcm-business"));
		// 以模态窗口弹出
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("operationtype", record.getString("operationtype"));
		param.setCustomParam("status", record.getString("status"));
		param.setCustomParam("log", record.getString("failedlog"));
		param.setFormId("bcm_adjustprogress_tip");
		view.showForm(param);
	}

	/**
	 * Stores the three counts as a serialized map under the per-record key, replacing any earlier
	 * snapshot for that record.
	 */
	public static void updateAdjLogCache(long recordId, int count, int successcount, int errorcount) {
		Map<String, Object> redis_Sign = new HashMap<>();
		redis_Sign.put("successcount", successcount);
		redis_Sign.put("errorcount", errorcount);
		redis_Sign.put("count", count);
		AppCacheServiceHelper.put(ADJLOGCACHESIGN + recordId, ObjectSerialUtil.toByteSerialized(redis_Sign));
	}

	public static DynamicObject getAdjLogFromCache(Long recordId) {
		String cache = (String) AppCacheServiceHelper.get(ADJLOGCACHESIGN + recordId);
		DynamicObject log = BusinessDataServiceHelper.loadSingleFromCache(recordId, "bcm_adjustprogressentity");
		// Without a cache entry, for instance after releaseAdjLogCache, the counts come from the
		// loaded record unchanged.
		if (StringUtils.isNotEmpty(cache)) {
			Map<String, Object> result = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(cache);
			log.set("successcount", result.get("successcount"));
			log.set("errorcount", result.get("errorcount"));
			log.set("count", result.get("count"));
		}
		return log;
	}

	/**
	 * Called in the finally block of every run, so live counts only exist while an operation is in
	 * progress.
	 */
	public static void releaseAdjLogCache(Long recordId) {
		AppCacheServiceHelper.remove(ADJLOGCACHESIGN + recordId);
	}

	/**
	 * Callback for one chunk: the chunk's headers and its entries grouped by header id, where the
	 * map may be null for an unknown load type.
	 */
	public interface AdjGroupByConsumer  {
		/**
		 * 遍历
		 * @param adjustDatas 以id分组后的分录
		 */
		void accept(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas);
	}
}
