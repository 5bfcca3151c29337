/*
 * Runs one data-integration service for an org, scheme and currency, then records the result in
 * the scheme execution record, a collect log, and any linked schedule, flow and notice rows.
 * execute first marks the execution record running and creates a plan. It then builds the service
 * class from the context by reflection, runs it, and takes the success path; any exception is
 * turned into a message and sent down the error path. Services of the same org, scheme and
 * currency share counters held as custom params in the context: remaining services, finished
 * failures, insert counts, failure messages and trace ids. Each is keyed by the org, scheme and
 * currency numbers joined together, plus a suffix, and updated under a distributed lock named from
 * that key. Once no notice row of a call is still running, a calculation is queued for each
 * distinct org, year, period and currency.
 */
package kd.fi.bcm.business.integration.di.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.ExecuteOperationEnum;
import kd.fi.bcm.common.enums.integration.FlowStatusEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.NoticeStatusEnum;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

public class DIIntegrationNewServiceHelper {
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(DIIntegrationNewServiceHelper.class);

	//错误日志只记录（首个）即停止标识
	private static final int ctrlErrorLogOnlyOne=666;
	/**
	 * Custom param key for the millisecond time the service started; doExecute sets it and the
	 * success path reads it back for the spend.
	 */
	private static final String STARTTIME="startTime";
	/**
	 * Serves both as the custom param key for the finish time and as the field name on the
	 * execution record, so both hold the same value.
	 */
	private static final String ENDTIME="endtime";



	/**
	 * Always returns null. Failures from any of the three steps are not rethrown but written
	 * through writeErrorLog, so callers learn the outcome only from the records and logs.
	 */
	public static Object execute(DIIIntegrateContext context) {
		log.startWatch();
		try {
			executeBefore(context);
			doExecute(context);
			executeAfter(context);
			log.warn("--execute--");
		} catch (Exception e) {
			// Business exceptions keep their own message; any other throwable is reduced by
			// ThrowableHelper to a cause summary that becomes the log text.
			String errorStr = e instanceof KDBizException ? e.getMessage() : ThrowableHelper.generateFirstThreadCauseMessageInfo(e,30);
			log.error("--execute--\n" + e);
			writeErrorLog(context,errorStr);
		}

		return null;
	}

	private static void doExecute(DIIIntegrateContext context) {

		AbstractDIIntegrateService servive = null;
		try {
			// The service class needs a public constructor taking the context; a missing
			// constructor, or one that throws, ends up in the catch below.
			servive = context.getServiceClass().getConstructor(DIIIntegrateContext.class).newInstance(context);

		} catch (Throwable e) {
			log.error("getServiceClass error",e);
			// The service-not-found text names the org and scheme numbers joined by two dashes.
			throw new KDBizException(String.format(ResManager.loadKDString("未找到服务：%s。",
					"DIIntegrationNewServiceHelper_1", "fi-bcm-business", new Object[0]), context.getOrg().p2 + "--" + context.getSchema().p2));
		}

		if (servive == null)
			throw new KDBizException(String.format(ResManager.loadKDString("未找到服务：%s。",
					"DIIntegrationNewServiceHelper_1", "fi-bcm-business", new Object[0]), context.getOrg().p2 + "--" + context.getSchema().p2));

		// Set just before running, so executeBefore is not part of the measured time; the success
		// path also copies it into the record's modifydate.
		context.putCustomParam(STARTTIME, System.currentTimeMillis());

		servive.execute();
	}

	private static void executeAfter(DIIIntegrateContext ctx) {
		// addSuccessLog returns the record, but as a Consumer its result is dropped. It runs under
		// the per org, scheme and currency lock, so the shared counters are read and written one
		// service at a time.
		mutexLog(DIIntegrationNewServiceHelper::addSuccessLog,ctx);
	}

	private static DynamicObject addSuccessLog(DIIIntegrateContext ctx) {
		// The 'log' param holds the id of the scheme execution record that all services of this
		// run share.
		Long executeRecId = (Long) ctx.getCustomParam("log");
		DynamicObject schemeLog = getExecuteRec(executeRecId);

		int status = schemeLog.getInt("collectstatus");
		//集成并发验证
		String serviceSchemeKey =  ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2;
		Map<String, Integer> servicenums = (Map<String, Integer>) ctx.getCustomParam("servicenum");
		int servicenum = servicenums.get(serviceSchemeKey);
		// This service's rows count toward the insert total only while the record isn't marked
		// failed and services were still outstanding before this one.
		if (CollectStatusEnum.FAIL.getValue() != status && servicenum > 0) {
			int count = ctx.getCustomParam("InsertOlapCount") == null ? 0
					: (int) ctx.getCustomParam("InsertOlapCount");
			Map<String, Integer> insertCount = (Map<String, Integer>) ctx.getCustomParam("insertCount");
			Integer totalCount = insertCount.getOrDefault(serviceSchemeKey, 0);
			insertCount.put(serviceSchemeKey, totalCount + count);
		}
		addTraceId(serviceSchemeKey, ctx);
		//maybe other thread run finish
		servicenum--;
		// Lowering the remaining count marks this service done. Zero means it was the last one,
		// and only then is a final log written below.
		servicenums.put(serviceSchemeKey, servicenum);
		// Unmapped members collected during the run make the final log an error entry listing them
		// as JSON, with the empty text as result; the record is then not marked successful.
		if (ctx.getCustomParam("reportList") != null && servicenum == 0) {
			DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("di_isschemecollectlog");
			DynamicObject dyObj = new DynamicObject(logObj.getDynamicObjectType());
			dyObj.set("id", GlobalIdUtil.genGlobalLongId());
			dyObj.set("model", ctx.getModel().p1);
			dyObj.set("fy", ctx.getFy().p1);
			dyObj.set("period", ctx.getPeriod().p1);
			dyObj.set("scenario", ctx.getScene().p1);
			dyObj.set("currency", ctx.getCurrency().p1);
			dyObj.set("org", ctx.getOrg().p1);
			dyObj.set("scheme", ctx.getSchema().p1);
			dyObj.set("error", String.format(ResManager.loadKDString("存在未映射成员：%s",
					"DIIntegrationNewServiceHelper_8", "fi-bcm-business", new Object[0]), JSON.toJSONString(ctx.getCustomParam("reportList"))));
			dyObj.set("result", ResManager.loadKDString("空", "DIIntegrationNewServiceHelper_0",
					"fi-bcm-business", new Object[0]));
			dyObj.set("collector", RequestContext.get().getUserId());
			dyObj.set("collecttime", getCurrentDate());
			dyObj.set("executerec", schemeLog.getLong("id"));
			dyObj.set("importmode", ISImportModeUtil.getImportModeBySchemeDI(ctx.getSchema().p1));
			dyObj.set("impmodedimmem", ISImportModeUtil.getImportModeDimMem(ctx.getSchema().p1));
			SaveServiceHelper.save(new DynamicObject[] { dyObj });
		}

		// Success needs no unmapped members, a record not marked failed, and no services left.
		if (ctx.getCustomParam("reportList") == null && CollectStatusEnum.FAIL.getValue() != status && servicenum == 0) {
			schemeLog.set("checkstatus", CheckStatusEnum.SUCCESS.getValue());
			schemeLog.set("collectstatus", CollectStatusEnum.SUCCESS.getValue());
			// modifydate takes the service start time and endtime the current time, and the record
			// is saved with updateModifyDate set to false alongside them.
			schemeLog.set("modifydate",ctx.getCustomParam(STARTTIME));
			ctx.putCustomParam(ENDTIME, System.currentTimeMillis());
			schemeLog.set(ENDTIME, ctx.getCustomParam(ENDTIME));
			//增加序时簿链路计算时间
			OperateOption op = OperateOption.create();
			op.setVariableValue("updateModifyDate", "false");
			SaveServiceHelper.save(new DynamicObject[] { schemeLog }, op);
			writeSuccessLog(ctx, schemeLog);
		}
		// Services are still outstanding. Failing services don't lower this count, so after a
		// failure elsewhere it never reaches zero, and the failure counter decides whether this is
		// the last service to finish.
		if (servicenum != 0) {
			Integer servicenumtotal = (Integer) ctx.getCustomParam("servicetotalnum");
			Map<String, Integer> servicefailnum = (Map<String, Integer>) ctx.getCustomParam("servicefailnum");
			String serviceSchemeKeyFail = serviceSchemeKey + "fail";
			Integer num = servicefailnum.get(serviceSchemeKeyFail);
			// With servicetotalnum 2, one earlier failure has raised the fail counter to 1 and
			// this success leaves servicenum at 1. Since 2 - 1 <= 1, this call writes the stored
			// failure message as the final log.
			if (servicenumtotal - num <= 1) {
				Map<String, String> servicefailMsg = (Map<String, String>) ctx.getCustomParam("servicefailMsg");
				String serviceSchemeKeyFailMsg = serviceSchemeKeyFail + "Msg";

				// This service's rows were already added to insertCount above, so clearing
				// InsertOlapCount keeps writeErrorLog from adding them a second time.
				ctx.putCustomParam("InsertOlapCount",0);
				// force release to prevent client from no unlocking when exception
				DLock.forceUnlock("fi.bcm." + DIIntegrationNewServiceHelper.class.getSimpleName() + "." + ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2 + "log");
				writeErrorLog(ctx, servicefailMsg.get(serviceSchemeKeyFailMsg));
			} else {
				// Not the last one yet, so this finished service is counted for the services still
				// running.
				servicefailnum.put(serviceSchemeKeyFail, ++num);
			}
		}
		return schemeLog;
	}

	/**
	 * Appends the current request's trace id to the comma-separated list stored under the key plus
	 * 'traceId'. A contains check skips ids already in the list, and a null trace id changes
	 * nothing.
	 */
	private static void addTraceId(String serviceSchemeKey, DIIIntegrateContext ctx) {
		String traceId = RequestContext.get().getTraceId();
		if(traceId==null){
			return;
		}
		Map<String, String> servicefailMsg = (Map<String, String>) ctx.getCustomParam("servicefailMsg");
		String traceId2 = servicefailMsg.get( serviceSchemeKey + "traceId");
		if(traceId2==null){
			servicefailMsg.put(serviceSchemeKey + "traceId",traceId);
		}else if(!traceId2.contains(traceId)){
			servicefailMsg.put(serviceSchemeKey + "traceId",traceId2+","+traceId);
		}
	}

	/**
	 * Writes the successful collect log, with the insert count, timing and diagnostic texts, and
	 * then moves the schedule, flow and notice rows to their finished states.
	 */
	private static void writeSuccessLog(DIIIntegrateContext ctx, DynamicObject schemeLog) {
		DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("di_isschemecollectlog");
		Long id = GlobalIdUtil.genGlobalLongId();
		logObj.set("id", id);
		logObj.set("model", ctx.getModel().p1);
		logObj.set("fy", ctx.getFy().p1);
		logObj.set("period", ctx.getPeriod().p1);
		logObj.set("scenario", ctx.getScene().p1);
		logObj.set("currency", ctx.getCurrency().p1);
		logObj.set("org", ctx.getOrg().p1);
		logObj.set("scheme", ctx.getSchema().p1);

		String spendTimeMessage = ctx.getCustomParam("spendTimeMessage") == null ? "" : (String) ctx.getCustomParam("spendTimeMessage");
		String checkresult = ctx.getCustomParam("checkresult") == null ? "" : (String) ctx.getCustomParam("checkresult");
		Map<String, Integer> insertCount = (Map<String, Integer>) ctx.getCustomParam("insertCount");
		String serviceSchemeKey = ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2;
		Integer totalCount = insertCount.getOrDefault(serviceSchemeKey, 0);
		String countStr = String.format(ResManager.loadKDString("集成条数：%s;", "DIIntegrationNewServiceHelper_15",
				"fi-bcm-business", new Object[0]), totalCount);
		// The message runs in this order: insert count, spend-time message, check result, trace
		// ids, interface timing, clear-data scope, then locked members.
		String msg = countStr.concat(spendTimeMessage).concat(checkresult);
		String traceMsg = getTraceIdMsg(serviceSchemeKey, ctx);
		String interfaceMsg = getInterfaceMsg(serviceSchemeKey, ctx);
		String clearDataScope = ctx.getCustomParam("clearDataScope") == null ? "" : (String) ctx.getCustomParam("clearDataScope");
		String lockDimMsg = getLockDimMsg(ctx);

		logObj.set("error", msg + traceMsg + interfaceMsg + clearDataScope+lockDimMsg);
		logObj.set("result", ResManager.loadKDString("采集成功", "DIIntegrationNewServiceHelper_9",
				"fi-bcm-business", new Object[0]));
		logObj.set("collector", RequestContext.get().getUserId());
		logObj.set("collecttime", getCurrentDate());
		logObj.set("executerec", schemeLog.getLong("id"));
		logObj.set("collectorstate",CollectStatusEnum.SUCCESS.getValue());
		logObj.set("importmode", ISImportModeUtil.getImportModeBySchemeDI(ctx.getSchema().p1));
		logObj.set("impmodedimmem", ISImportModeUtil.getImportModeDimMem(ctx.getSchema().p1));
		// Elapsed milliseconds from the start set in doExecute to the end set in addSuccessLog.
		Long spend = (Long) ctx.getCustomParam(ENDTIME)-(Long) ctx.getCustomParam(STARTTIME);

		StringBuilder sb = calculate(spend);
		StringBuilder spendString = new StringBuilder();
		log.info(spendString.append("cost and starttime endtime:").append(spend).append(",").append(schemeLog.getDate(ENDTIME).getTime()).append(",").append(schemeLog.getDate("modifydate").getTime()).append(",").append(sb).toString());
		logObj.set("spend", sb.toString());

		// The operation param must be present; it picks the step shown on the log.
		String operation = ctx.getCustomParam("operation").toString();
		setDIParam(logObj, operation);
		SaveServiceHelper.save(new DynamicObject[] { logObj });
		// Schedule, flow and notice updates follow the log save; the notice receives the complete
		// status as text along with the new collect log's id.
		updateScheduleLog(ctx, CollectStatusEnum.SUCCESS.getValue());
		updateFlowStatus(ctx);
		updateNoticeLog(ctx, CollectStatusEnum.COMPLETE.getValue()+"",id);
	}

	/**
	 * Acts only for calls that carry a callid. It finds the flow status row for this call and this
	 * execution id and sets it to end, querying the id first and then loading the full object so
	 * it can be saved.
	 */
	private static void updateFlowStatus(DIIIntegrateContext ctx) {
		Long callid = (Long) ctx.getCustomParam("callid");
		if (callid == null)
			return;
		Long selfExeId = (Long) ctx.getCustomParam("executeId");
		QFilter exeidQf = new QFilter("exeid", "=", selfExeId);

		QFilter callidQf = new QFilter("callid", "=", callid);

		DynamicObject data = QueryServiceHelper.queryOne("di_flowexestatus", "id", new QFilter[] { callidQf,exeidQf });
		if (data == null)
			return;
		DynamicObject log = BusinessDataServiceHelper.loadSingle(data.getLong("id"), "di_flowexestatus");
		if (log == null)
			return;
		log.set("exestatus", FlowStatusEnum.END.getValue());
		SaveServiceHelper.save(new DynamicObject[] { log });
	}

	/**
	 * Builds the text of members not stored because they were locked, from the map under the key
	 * plus 'lockDim', grouped by IntegrationUtil.getMsgMap and written as JSON. Returns empty when
	 * nothing is recorded.
	 */
	private static String getLockDimMsg(DIIIntegrateContext ctx) {
		Map<String, Map<String, String>> schemeServicesLockDim = (Map<String, Map<String, String>>) ctx.getCustomParam("schemeServicesLockDim");
		if(schemeServicesLockDim==null || schemeServicesLockDim.size()<=0){
			return "";
		}
		String serviceSchemeKey =  ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2+"lockDim";
		Map<String, String> map = schemeServicesLockDim.get(serviceSchemeKey);
		if(map==null || map.size()<=0){
			return "";
		}
		Map<String, Map<String, List<String>>> msgMap = IntegrationUtil.getMsgMap(map);
		return String.format(
				ResManager.loadKDString("以下成员因锁定未成功入库：%1$s。", "IntegrationNewServiceHelper_20", "fi-bcm-business",new Object[0]),
				JSONObject.toJSONString(msgMap));
	}

	/**
	 * Returns the text stored under the key plus 'timeUser', or empty when there is no map or no
	 * entry.
	 */
	private static String getInterfaceMsg(String serviceSchemeKey, DIIIntegrateContext ctx) {
		Map<String, String> servicefailMsg = (Map<String, String>) ctx.getCustomParam("servicefailMsg");
		if(servicefailMsg==null ) return "";
		String timeUserKey= serviceSchemeKey + "timeUser";
		return servicefailMsg.get(timeUserKey )==null?"":servicefailMsg.get(timeUserKey );
	}

	/**
	 * Maps the convert, export and execute-all operations to their step values; a null or any
	 * other operation leaves step unchanged.
	 */
	public static void setDIParam(DynamicObject log, String operation) {
		if (operation != null && operation.equals(DIOperationEnum.OpConvert.getNumber())){
			log.set("step", ExecuteOperationEnum.TRANSFORMATION.getValue());
		} else if (operation != null && operation.equals(DIOperationEnum.OpExport.getNumber())) {
			log.set("step", ExecuteOperationEnum.EXPORT.getValue());
		} else if (operation != null && operation.equals(DIOperationEnum.OpExecuteAll.getNumber())) {
			log.set("step", ExecuteOperationEnum.ACTION_COLLECT.getValue());
		}
	}

	/**
	 * Splits milliseconds into hours, minutes, seconds and millis and skips zero units. For
	 * example, 3723045 gives mi 45, se 3723 % 60 = 3, min 62 % 60 = 2 and hour 1, so the text is 1
	 * hour, 2 minutes, 3 seconds, 45 ms; 60000 gives only 1 minute.
	 */
	public static StringBuilder calculate(Long spend) {

		long mi = spend % 1000;
		long se = spend / 1000 % 60;
		long min = spend / 1000 / 60 % 60;
		long hour = spend / 1000 / 60 / 60;

		StringBuilder sb = new StringBuilder();
		if (hour > 0) {
			sb.append(hour).append(ResManager.loadKDString("小时", "DIIntegrationNewServiceHelper_10", "fi-bcm-business", new Object[0]));
		}
		if (min > 0) {
			sb.append(min).append(ResManager.loadKDString("分钟", "DIIntegrationNewServiceHelper_11", "fi-bcm-business", new Object[0]));
		}
		if (se > 0) {
			sb.append(se).append(ResManager.loadKDString("秒", "DIIntegrationNewServiceHelper_12", "fi-bcm-business", new Object[0]));
		}
		if (mi > 0) {
			sb.append(mi).append(ResManager.loadKDString("毫秒", "DIIntegrationNewServiceHelper_13", "fi-bcm-business", new Object[0]));
		}
		// Zero or negative spans have no positive unit and fall back to the zero-seconds text.
		if (StringUtils.isEmpty(sb.toString())) {
			sb.append(ResManager.loadKDString("0秒", "DIIntegrationNewServiceHelper_14", "fi-bcm-business", new Object[0]));
		}
		return sb;

	}

	/**
	 * Runs the consumer while holding a distributed lock named from the org, scheme and currency
	 * numbers plus 'log'. try-with-resources closes the lock afterwards.
	 */
	private static void mutexLog(Consumer<DIIIntegrateContext> consumer, DIIIntegrateContext ctx) {
		try (DLock lock = DLock
				.create("fi.bcm." + DIIntegrationNewServiceHelper.class.getSimpleName() + "." + ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2 + "log")) {
			// Waits up to 10 seconds; on timeout the work is skipped and the lock-failure text is
			// thrown instead.
			if (lock.tryLock(10000)) {
				consumer.accept(ctx);
			} else
				throw new IllegalArgumentException(ResManager.loadKDString("获取锁失败", "DIIntegrationNewServiceHelper_2",
						"fi-bcm-business", new Object[0]));
		}
	}

	/**
	 * Records one service's failure. When several services run together, earlier failures only
	 * store their message and row count, and the last to finish writes a single failure log. The
	 * 666 sentinel ensures this final log is written at most once per key.
	 */
	public static void writeErrorLog(DIIIntegrateContext context, String errorMsg) {
		Integer servicenumtotal = (Integer) context.getCustomParam("servicetotalnum");
		// A missing total counts as a single service, which goes straight to the final log.
		servicenumtotal = servicenumtotal == null ? 1 : servicenumtotal;

		int count = context.getCustomParam("InsertOlapCount") == null ? 0
				: (int) context.getCustomParam("InsertOlapCount");
		//error log
		markFail(context);
		String serviceSchemeKey = context.getOrg().p2 + context.getSchema().p2 + context.getCurrency().p2;
		addTraceId(serviceSchemeKey, context);
		if (servicenumtotal > 1) {
			int total = servicenumtotal;
			int countIn = count;
			// Single-element arrays let the lambda report back whether this was the last service
			// and what the merged count is.
			boolean[] last = {false};
			int[] merged = {0};
			mutexLog(ctx -> {
			Map<String, Integer> servicefailnum = (Map<String, Integer>) context.getCustomParam("servicefailnum");
			String serviceSchemeKeyFail = serviceSchemeKey + "fail";
			Integer num = servicefailnum.get(serviceSchemeKeyFail);

			Map<String, Integer> insertCount = (Map<String, Integer>) context.getCustomParam("insertCount");
			Integer totalCount = insertCount.getOrDefault(serviceSchemeKey, 0);

			// If the counter starts at 0 with three services, the first failure sees 3 - 0 > 1 and
			// raises it to 1, the second sees 3 - 1 > 1 and raises it to 2, and the third sees 3 -
			// 2 = 1 and becomes the last.
			if (total - num > 1) {
				servicefailnum.put(serviceSchemeKeyFail, ++num);

				//多数据集成插入条数统计
				insertCount.put(serviceSchemeKey, totalCount + countIn);
				Map<String, String> servicefailMsg = (Map<String, String>) context.getCustomParam("servicefailMsg");
				String serviceSchemeKeyFailMsg = serviceSchemeKeyFail + "Msg";
				servicefailMsg.put(serviceSchemeKeyFailMsg, errorMsg);
				return;
			}
			//最后一个全并入日志
			last[0] = true;
			// The merged count is only carried out of the lock; it is not written back into
			// insertCount.
			merged[0] = totalCount + countIn;
			}, context);
			// Earlier failures stop here, and their message waits for the last service to finish.
			if (!last[0]) {
				return;
			}
			count = merged[0];
		}
		//多数据集成插入条数统计
		Integer countFinal = count;
		mutexLog(ctx -> {
			//集成并发验证
			Map<String, Integer> servicenums = (Map<String, Integer>) ctx.getCustomParam("servicenum");
			String serviceSchemeKeyIn =  ctx.getOrg().p2 + ctx.getSchema().p2 + ctx.getCurrency().p2;
			int servicenum= servicenums.get(serviceSchemeKeyIn);
			// The sentinel means a final log was already written for this key, so later calls
			// return. Setting it before the writes makes this call the only writer.
			if(servicenum== ctrlErrorLogOnlyOne ){
				return ;
			}
			servicenums.put(serviceSchemeKeyIn,ctrlErrorLogOnlyOne);
			int failStatus = getFailStatus(ctx);
			Long schemeLogId = (Long) ctx.getCustomParam("log");
			DynamicObject schemeExecuteRec = getExecuteRec(schemeLogId);
			DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("di_isschemecollectlog");
			DynamicObject dyObj = new DynamicObject(logObj.getDynamicObjectType());
			Long id = GlobalIdUtil.genGlobalLongId();
			dyObj.set("id", id);
			dyObj.set("model", ctx.getModel().p1);
			dyObj.set("fy", ctx.getFy().p1);
			dyObj.set("period", ctx.getPeriod().p1);
			dyObj.set("scenario", ctx.getScene().p1);

			Pair<Long, String> currency = ctx.getCurrency();
			dyObj.set("currency", currency.p1);
			dyObj.set("org", ctx.getOrg().p1);
			dyObj.set("scheme", ctx.getSchema().p1);
			String errorMsgTotal = String.format(
					ResManager.loadKDString("集成条数：%s;", "DIIntegrationNewServiceHelper_15", "fi-bcm-business",
							new Object[0]),
					countFinal + ";");

			String traceMsg = getTraceIdMsg(serviceSchemeKeyIn, ctx);
			String interfaceMsg = getInterfaceMsg(serviceSchemeKey, ctx);
			String clearDataScope = ctx.getCustomParam("clearDataScope") == null ? "" : (String) ctx.getCustomParam("clearDataScope");

			String lockDimMsg = getLockDimMsg(ctx);
			// The raw error message sits between the interface timing and the clear-data scope.
			dyObj.set("error", errorMsgTotal + traceMsg + interfaceMsg + errorMsg + clearDataScope+lockDimMsg);
			dyObj.set("result", ResManager.loadKDString("空", "DIIntegrationNewServiceHelper_0",
					"fi-bcm-business", new Object[0]));
			dyObj.set("collector", RequestContext.get().getUserId());
			dyObj.set("collecttime", TimeServiceHelper.now());
			dyObj.set("executerec", schemeExecuteRec.getLong("id"));
			dyObj.set("collectorstate", failStatus);
			dyObj.set("importmode", ISImportModeUtil.getImportModeBySchemeDI(ctx.getSchema().p1));
			dyObj.set("impmodedimmem", ISImportModeUtil.getImportModeDimMem(ctx.getSchema().p1));
			schemeExecuteRec.set("collectstatus", failStatus);
			ctx.putCustomParam(ENDTIME, System.currentTimeMillis());

			schemeExecuteRec.set(ENDTIME, ctx.getCustomParam(ENDTIME));
			// Spend runs from the record's modifydate to now. On the error path that modifydate
			// was set by updateExeRec, or by addSuccessLog when a success hands over the stored
			// failure.
			Long spend = (Long) ctx.getCustomParam(ENDTIME)-schemeExecuteRec.getDate("modifydate").getTime();
			StringBuilder sb = calculate(spend);
			dyObj.set("spend", sb.toString());
			//防止部分数据长、短时间时间误差
			OperateOption op = OperateOption.create();
			op.setVariableValue("updateModifyDate", "false");
			String operation = ctx.getCustomParam("operation").toString();
			setDIParam(dyObj,operation);

			SaveServiceHelper.save(new DynamicObject[]{dyObj});
			SaveServiceHelper.save(new DynamicObject[]{schemeExecuteRec},op);
			// The schedule log always gets the fail value, while the record, collect log and
			// notice get failStatus, which can be complete.
			updateScheduleLog(ctx, CollectStatusEnum.FAIL.getValue());
			updateFlowStatus(ctx);
			updateNoticeLog(ctx, failStatus+"" ,id);
		},context);
	}

	/**
	 * Moves the linked notice to the given status and links it to the new collect log; failed
	 * notices still waiting for calculation are switched to not needing it. When no notice of the
	 * call is running any more, calculation is queued and the call's pending notices are marked
	 * calculated.
	 */
	private static void updateNoticeLog(DIIIntegrateContext ctx, String exestatus,Long integratereslogId) {
		Long noticeLogId = (Long) ctx.getCustomParam("noticeLogId");
		if (noticeLogId == null)
			return;
		DynamicObject log = BusinessDataServiceHelper.loadSingle(noticeLogId, "bcm_integration_notice");
		log.set("exestatus", exestatus);
		log.set("integratereslog",integratereslogId);

		//采集失败不需要计算
		if(((CollectStatusEnum.FAIL.getValue()+"").equals(exestatus)) && NoticeStatusEnum.NOT_CALCULATED.getValue().equals(log.getString("calculatestatus"))){
			log.set("calculatestatus", NoticeStatusEnum.FAIL_NOT_NEED_CALCULATE.getValue());
		}
		SaveServiceHelper.save(new DynamicObject[] { log });

		Long callId = (Long) ctx.getCustomParam("callid");
		// Lock timeouts and query errors count as not complete, so in that case this call skips
		// calculation.
		boolean isCompleteAll = checkIsCompleteAll(callId);
		if(isCompleteAll){
			doCalculate(callId,ctx);
			updateCalculatestatus(callId);
		}
	}

	//单线程下更新所有数据
	private static void updateCalculatestatus(Long callId) {
		// Marks every not-yet-calculated notice of the call as calculated in one statement, right
		// after doCalculate has handed the work to the thread pool.
		String sql = "update t_bcm_integrationnotice set fcalculatestatus = '" + NoticeStatusEnum.CALCULATED.getValue() + "' where fcallid = " + callId + " and fcalculatestatus = '" + NoticeStatusEnum.NOT_CALCULATED.getValue() + "'";
		DB.execute(BCMConstant.DBROUTE, sql);
	}

	/**
	 * Loads the call's not-yet-calculated notices with the org, year, period and currency numbers
	 * of their execution logs. It drops repeats and hands one executeCalculate task per remaining
	 * row to the post-integration thread pool.
	 */
	private static void doCalculate(Long callId, DIIIntegrateContext ctx) {
		QFilter callQf = new QFilter("callid", "=", callId);
		QFilter calculatestatusQf = new QFilter("calculatestatus", "=", NoticeStatusEnum.NOT_CALCULATED.getValue());
		String selectField = "integrateexeclog.org.number,integrateexeclog.fy.number,integrateexeclog.period.number,integrateexeclog.currency.number";
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_integration_notice", selectField, new QFilter[]{callQf,calculatestatusQf});
		//同组织币别年期间进行去重,避免重复计算
		query = getDistinctQuery(query);
		query.forEach(e->{
			IRunner runner = ()->{
				log.info("executeCalculate param is:"+ctx.getModel().p2+";"+e.getString("integrateexeclog.org.number")+";"+ctx.getScene().p2+";"+e.getString("integrateexeclog.fy.number")+";"+e.getString("integrateexeclog.period.number"));
				// Currency is part of the deduplication key but is not passed here; model and
				// scene come from this context's numbers.
				MergeControlService.getInstance().executeCalculate(ctx.getModel().p2, e.getString("integrateexeclog.org.number"), ctx.getScene().p2, e.getString("integrateexeclog.fy.number"), e.getString("integrateexeclog.period.number"));
			};
			ThreadPoolService.runInCalAfterIntegrateThread(runner);//单线程
		});
	}

	/**
	 * Keeps the first row for each combination of org, year, period and currency numbers, in query
	 * order. For example, two notices with the same four numbers leave one row.
	 */
	private static DynamicObjectCollection getDistinctQuery(DynamicObjectCollection query) {
		DynamicObjectCollection res = new DynamicObjectCollection();

		Set<String> checkSet = new HashSet(query.size());
		for(DynamicObject obj : query){
			String key = obj.getString("integrateexeclog.org.number")+obj.getString("integrateexeclog.fy.number")+obj.getString("integrateexeclog.period.number")+obj.getString("integrateexeclog.currency.number");
			if(checkSet.add(key)){
				res.add(obj);
			}
		}
		return res;
	}

	/**
	 * True only if the per-call lock is taken within 3 seconds and no notice row of the call still
	 * has the running status.
	 */
	private static boolean checkIsCompleteAll(Long callId){
		DLock lock = DLock.create("checkIsCompleteAll." + callId);
		try {
			if (!lock.tryLock(3000)) {
				return false;
			}
			QFilter callQf = new QFilter("callid","=",callId);
			QFilter exestatusQf = new QFilter("exestatus","=",CollectStatusEnum.RUNNING.getValue()+"");
			return !QueryServiceHelper.exists("bcm_integration_notice", new QFilter[]{callQf,exestatusQf});
		}catch (Throwable e){
			log.error("checkIsCompleteAll fail :"+callId,e);
			return false;
		}finally {
			if (lock != null) {
				lock.unlock();
			}
		}
	}

	/**
	 * Loads the scheme execution record by id.
	 */
	private static DynamicObject getExecuteRec(Long schemeLogId) {
		return BusinessDataServiceHelper.loadSingle(schemeLogId, "bcm_isschemeexecuterec");
	}

	/**
	 * Wraps the stored trace id list in the TraceId text; an empty list still gives the text, and
	 * a missing map gives empty.
	 */
	private static String getTraceIdMsg(String serviceSchemeKey, DIIIntegrateContext ctx) {
		Map<String, String> servicefailMsg = (Map<String, String>) ctx.getCustomParam("servicefailMsg");
		if(servicefailMsg==null) return "";
		String traceIdMsg = servicefailMsg.get(serviceSchemeKey + "traceId") == null ? "" : servicefailMsg.get(serviceSchemeKey + "traceId");
		return String.format(ResManager.loadKDString("TraceId是%s。", "DIIntegrationNewServiceHelper_17",
				"fi-bcm-business", new Object[0]),
				traceIdMsg);
	}

	/**
	 * Returns complete when markFail has set the key plus 'complete' entry to 1; otherwise returns
	 * fail.
	 */
	private static int getFailStatus(DIIIntegrateContext context) {
		Map<String, Integer> servicefailnum = (Map<String, Integer>) context.getCustomParam("servicefailnum");
		String serviceSchemeKey = context.getOrg().p2 + context.getSchema().p2 + context.getCurrency().p2;
		String serviceSchemeKeyComplete = serviceSchemeKey + "complete";
		Integer num = servicefailnum.get(serviceSchemeKeyComplete);
		if(num != null && num == 1) return CollectStatusEnum.COMPLETE.getValue();
		return CollectStatusEnum.FAIL.getValue();
	}

	//标记完成状态，影响失败日志的采集状态
	private static void markFail(DIIIntegrateContext context){
		Map<String, Integer> servicefailnum = (Map<String, Integer>) context.getCustomParam("servicefailnum");
		String serviceSchemeKey = context.getOrg().p2 + context.getSchema().p2 + context.getCurrency().p2;
		String serviceSchemeKeyComplete = serviceSchemeKey + "complete";
		if(servicefailnum==null) return;
		// Does nothing without the shared map. Only the literal value 'complete' sets the flag,
		// and nothing here clears it.
		String failStatus = (String) context.getCustomParam("complete");
		if ("complete".equals(failStatus)){
			servicefailnum.put(serviceSchemeKeyComplete, 1);
		}
	}

	/**
	 * The execution record is updated under the shared lock before the source product's data
	 * handler creates the plan for this scheme, year and period.
	 */
	private static void executeBefore(DIIIntegrateContext context) {
		mutexLog(ctx -> updateExeRec(ctx),context);
		DIDataHandleFactory.getDataHandleService(context.getSrcProduct().getNumber())
				.createPlan(context.getSchema().p1, context.getFy().p1, context.getPeriod().p1);
	}

	/**
	 * Moves the execution record to running only from ready, ISC-process or queued, stamping
	 * modifier, this server's IP and a fresh start, and clearing the end time and param JSON. A
	 * missing record or any other status is left untouched.
	 */
	private static void updateExeRec(DIIIntegrateContext ctx) {
		Long executeRecId = (Long) ctx.getCustomParam("log");

		DynamicObject existCol = getExecuteRec(executeRecId);

		if (existCol != null) {
			int status = existCol.getInt("collectstatus");
			if (CollectStatusEnum.READY.getValue() == status
					|| CollectStatusEnum.ISCPROCESS.getValue() == status
					|| CollectStatusEnum.LINEUP.getValue() == status) {//排队中

				existCol.set("modifier", RequestContext.get().getUserId());
				existCol.set("collectstatus", CollectStatusEnum.RUNNING.getValue());
				existCol.set("exeip", NetAddressUtils.getLocalIpAddress());
				// From ISC-process the existing modifydate stays, so spend measured from it on the
				// error path starts at that earlier time.
				if (CollectStatusEnum.ISCPROCESS.getValue() != status)
					existCol.set("modifydate", getCurrentDate());
				existCol.set(ENDTIME,null);
				existCol.set("paramjson", " ");
				SaveServiceHelper.save(new DynamicObject[] { existCol });
			}
		}
	}

	/**
	 * Current time in the JVM's default zone as a Date; the zone round trip keeps the same
	 * instant.
	 */
	private static Date getCurrentDate() {
		return Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Returns the display name of the import mode. Null or the merge code gives merge; the replace
	 * code gives replace followed by the scheme's lacking dimension members; any other value gives
	 * empty.
	 */
	public static String setImportmode(Object formatValue, Long schemeId) {
		if(Objects.isNull(formatValue)||ISImpModeEnum.MERGEIMPORT.getCode().equals(formatValue)) {
			return ISImpModeEnum.MERGEIMPORT.getName();
		}else if (ISImpModeEnum.REPLACEIMPORT.getCode().equals(formatValue)) {
			return ISImpModeEnum.REPLACEIMPORT.getName()+"："+ISImportModeUtil.getTarLackDimMemberDI(schemeId);
		}
		return "";
	}

	/**
	 * Sets the given status on the linked schedule status log, if the context carries its id.
	 */
	private static void updateScheduleLog(DIIIntegrateContext ctx, int status) {
		Long scheduleLog=(Long) ctx.getCustomParam("scheduleLog");
		if(scheduleLog==null) return;
		DynamicObject log = BusinessDataServiceHelper.loadSingle(scheduleLog, "bcm_schedule_statuslog");
		log.set("status", status);
		SaveServiceHelper.save(new DynamicObject[] { log });
	}
}
