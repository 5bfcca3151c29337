/*
 * Buffers formula-calculation log rows for one model and worksheet entry and writes them to
 * T_BCM_INVFORMULA_LOG in batches. addLog queues a row and flushes once the buffer reaches the
 * limit from the InvestFourmlaLogSetting parameter, or 500 when that parameter is absent. publish
 * flushes the remainder, so callers must invoke it when done. Each flush runs on a pool thread in
 * its own new transaction, and insert failures are only logged. Static helpers delete logs by
 * entry id and read a single log row.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 权益底稿公式计算日志
 */
public class InvSheetEntryFormulaLog {

	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(InvSheetEntryFormulaLog.class);
	public static final String EMPTYSTR = " ";
	public static final Integer LIMIT_COUNT = 500;
	public static final String ENTITYNAME = "bcm_invsheetformula_log";
	public static final String INSERTSQL = "INSERT INTO T_BCM_INVFORMULA_LOG(fid,fmodelld,finventryid,fresformula,fpformulalog,fcreatedate) values (?,?,?,?,?,?)";
	private final Integer limitSize;
	private final List<Object[]> detailLogParams = new CopyOnWriteArrayList<>();
	/**
	 * Captured at construction, so every row from this logger gets the same creation date.
	 */
	private final Date now = TimeServiceHelper.now();
	private final Long modelId;
	private final Long invEntryId;

	public InvSheetEntryFormulaLog(Long modelId, Long invEntryId) {
		this.invEntryId = invEntryId;
		this.modelId = modelId;
		JSONObject json = ParamSettingServiceHelper.getJSON(0L, "InvestFourmlaLogSetting");
		limitSize = json == null ? LIMIT_COUNT : json.getInteger("limitsize");
	}

	public Integer getLimitSize() {
		return limitSize;
	}

	public static void deleteLogByInvEntryId(Collection<Long> invEntryIds) {
		PlatUtil.executeWithTX(tx -> DeleteServiceHelper.delete(ENTITYNAME, new QFBuilder("inventryid", "in", invEntryIds).toArray()));
	}

	public static DynamicObject queryLogByLogId(Object logId) {
		return QueryServiceHelper.queryOne(ENTITYNAME,
				"id,resformula,pformulalog", new QFBuilder("id", "=", logId).toArray());
	}


	public void addLog(Long logId, String resFormula, String pFormulaLog) {
		// 空值手工设置为1个空白字符串，业务上取值的时候要注意这一点
		Object[] detailLogParam = new Object[]{logId, modelId, invEntryId, resFormula == null ? EMPTYSTR : resFormula, pFormulaLog == null ? EMPTYSTR : pFormulaLog, now};
		detailLogParams.add(detailLogParam);
		executeDBBatch(false);
	}

	private void executeDBBatch(boolean isForceRun) {
		if (CollectionUtil.isEmpty(detailLogParams)) {
			return;
		}
		// The size check, snapshot and clear run under the lock, so only one thread takes a given
		// snapshot and submits it.
		synchronized (this) {
			// Example with a limit of 500: the 500th addLog writes all 500 rows, while the 499
			// calls before it only buffer.
			if (isForceRun || detailLogParams.size() >= getLimitSize()) {
				List<Object[]> detailLogParamsCopy = new ArrayList<>(detailLogParams);
				detailLogParams.clear();
				// The write is asynchronous. The caller neither waits for it nor sees its errors.
				ThreadPoolService.runInThread(() -> PlatUtil.executeWithTXNew(tx -> {
					try {
						DB.executeBatch(DBRoute.of("bcm"), INSERTSQL, detailLogParamsCopy);
					} catch (Throwable t) {
						log.error(ResManager.loadKDString("权益底稿公式计算日志推送失败，失败信息为：",
								"InvSheetEntryFormulaLog_1", "fi-bcm-business", new Object[0]), t);
					}
				}));
			}
		}
	}

	public void publish() {
		executeDBBatch(true);
	}
}
