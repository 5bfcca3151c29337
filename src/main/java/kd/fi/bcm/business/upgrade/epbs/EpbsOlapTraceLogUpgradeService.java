/*
 * Copies trace-operation log rows from t_bcm_traceoplog into t_epbs_traceoplog on the log route,
 * driven by a scheduled job rather than inside upgrade itself. upgrade only registers a schedule
 * whose job class is BcmOlapTraceLogUpgradeTask and whose parameter map carries the job id under
 * "job". upgradeOlapTraceLog(map) takes such a map, splits its time window into one-month slices
 * and copies each slice page by page. After every slice, and again on exit, the reached start time
 * is written back into the job parameters, so a later run with the same map resumes from that
 * point.
 */
package kd.fi.bcm.business.upgrade.epbs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.formplugin.SavePlugin;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.ScheduleUtil;
import kd.fi.bcm.business.upgrade.BcmUpgradeService;
import kd.fi.bcm.business.util.UpgradeUtil;

/**
 *  迁移日志
 *
 */

public class EpbsOlapTraceLogUpgradeService extends BcmUpgradeService {

	private static String STARTTIME = "starttime";
	private static String ENDTIME = "endtime";
	@Override
	public Map<String, Object> upgrade() {
		try {
			// Scheduling errors are only logged, so upgrade reports success even when no schedule
			// was created.
			createSchedule();
		} catch (Exception e) {
			log.error("update audit log error:", e);
		}
		return success();
	}
	
	public void upgradeOlapTraceLog(Map<String, Object> map) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date startTime = null, endTime = null;
		Calendar now = Calendar.getInstance();
		try {
			// With no "starttime" key the window is the last two months ending now; otherwise both
			// "starttime" and "endtime" are parsed as yyyy-MM-dd HH:mm:ss strings.
			if (!map.containsKey(STARTTIME)) {
				endTime = now.getTime();
				now.add(Calendar.MONTH, -2);
				startTime = now.getTime();
			} else {
				startTime = format.parse((String) map.get(STARTTIME));
				endTime = format.parse((String) map.get(ENDTIME));
			}

			// 按月迁移
			while(startTime.getTime() < endTime.getTime()) {
				// Each pass covers start to start plus one month, clipped to endTime; a window of
				// two months and ten days gives three slices, the last only ten days long.
				now = Calendar.getInstance();
				now.setTime(startTime);
				now.add(Calendar.MONTH, 1);
				Date currentEndTime = now.getTime();
				if(currentEndTime.getTime() > endTime.getTime()) {
					currentEndTime = endTime;
				}
				// The slice is read as fopdate > start and <= end, so adjacent slices share a
				// boundary without copying a row twice.
				upgradeOlapTraceLog(format.format(startTime), format.format(currentEndTime));
				
				// 赋值开始时间
				startTime = currentEndTime;
				// 保存上次迁移的节点
				updateStartTime(startTime, endTime, map, format);
			}
		} catch (Exception e) {
			// Any parse, query or write failure is rethrown as a business exception, and the
			// finally block still saves how far the copy got.
			log.error(e);
			throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("升级失败。", "EpbsParamSetUpgradeService_1", "fi-bcm-business", new Object[0])),
					new Object[0]);
		} finally {
			updateStartTime(startTime, endTime, map, format);
		}

	}
	
	/**
	 * Pages through one slice in fid order, 5000 rows per query, and stops after the first page
	 * that is not full. For example, 12000 rows give pages of 5000, 5000 and 2000; exactly 10000
	 * rows need a third query that returns nothing and writes nothing.
	 */
	private void upgradeOlapTraceLog(String startTime, String endTime) {
		List<Object[]> params = new ArrayList<>(16);
		List<Long> pkIds = new ArrayList<>(16);
		int pageSize = 5000;
		int pageIndex = 0;
		int count = pageSize;
		String field = "fid,fusername,fopname,fopdesc,fopdate,ftraceid,fdetail,funiqueid";
		
		// 数据查询
		DataSet dataSet = null;
		try {
			while (count == pageSize) {
				params.clear();
				pkIds.clear();
				log.startWatch();
				count = 0;
				String where = String.format(" fopdate > '%s' and fopdate <= '%s'", startTime, endTime);
				String top = "TOP " + pageSize + "," + pageIndex;
				// Ordering by fid keeps the TOP size,offset pages stable, so no row is skipped or
				// read twice between pages.
				String selectSql = String.format("select %s %s from t_bcm_traceoplog where %s order by fid", top, field, where);
				dataSet = DB.queryDataSet(this.getClass().getSimpleName() + ".upgrade", DBRoute.log, selectSql);
				log.infoEnd( "t_bcm_traceoplog select "+ top + where);
				String[] fieldArr = field.split(",");
				while (dataSet.hasNext()) {
					count++;
					Row next = dataSet.next();
					List<Object> rowValues = new ArrayList<>(16);
					for(String f : fieldArr) {
						Object value = next.get(f);
						rowValues.add(value);
					}
					
					params.add(rowValues.toArray());
					pkIds.add(next.getLong("fid"));
				}
				dataSet.close();
				
				if(count > 0) {
					log.startWatch();
					// Rows with the same fid are deleted from the target first, so copying a slice
					// again replaces rows instead of duplicating them.
					String deleteSql = String.format("delete from t_epbs_traceoplog where fid in (%s)", UpgradeUtil.placeHolder(pkIds.size()));
					DB.execute(DBRoute.log, deleteSql, pkIds.toArray());
					
					// The column list is the same field string used to read each row, so every
					// params array lines up with these placeholders.
					String insertSql = String.format("insert into t_epbs_traceoplog (%s) values (%s)", field, UpgradeUtil.placeHolder(field.split(",").length));
					DB.executeBatch(DBRoute.log, insertSql, params);
					log.infoEnd( "t_epbs_traceoplog del and insert "+ top + where);
				}
				
				pageIndex += pageSize;
			}
		} finally {
			if (null != dataSet) {
				dataSet.close();
			}
			params.clear();
			pkIds.clear();
		}
		
	}

	/**
	 * Does nothing when startTime is null. Otherwise it writes both bounds back as strings and
	 * saves the map to the job named by its "job" entry.
	 */
	private void updateStartTime(Date startTime, Date endTime, Map<String, Object> map, SimpleDateFormat format) {
		if(null != startTime) {
			map.put(STARTTIME, format.format(startTime));
			map.put(ENDTIME, format.format(endTime));
			ScheduleUtil.updateJobParams((String) map.get("job"), map);
		}
	}
	
	/**
	 * Returns the id of an existing schedule with the same number, so running the upgrade again
	 * creates no second schedule. A new one expires after one year and first runs two minutes from
	 * now.
	 */
	public static String createSchedule() {
		AppTypeEnum appTypeEnum = AppTypeEnum.CM;
		String scheduleNumber = numberFormat(appTypeEnum.getAppNum(), true);
		DynamicObject scheduleDyn = ScheduleUtil.getScheduleDyn(scheduleNumber);
		if (null != scheduleDyn) {
			return (String) scheduleDyn.getPkValue();
		}

		// 计划名称
		String name = ResManager.loadKDString("合并多维追溯日志历史数据升级%s", "TaskScheduleHelper_0", "fi-bcm-business", new Object[0]);
		String scheduleName = String.format(name,
				ResManager.loadKDString("计划", "TaskScheduleHelper_1", "fi-bcm-business", new Object[0]));

		// 一年后失效
		Calendar expireTime = Calendar.getInstance();
		expireTime.add(Calendar.YEAR, 1);
		
		// 两分钟后执行
		Calendar planTime = Calendar.getInstance();
		planTime.add(Calendar.MINUTE, 2);

		Map<String, Object> paramMap = new HashMap<>(4);

		String jobName = String.format(name,
				ResManager.loadKDString("作业", "TaskScheduleHelper_2", "fi-bcm-business", new Object[0]));
		String jobNumber = numberFormat(appTypeEnum.getAppNum(), false);
		// job类名
		String className = BcmOlapTraceLogUpgradeTask.class.getName();

		// 创建服务
		ScheduleUtil.createTaskDefine(BcmOlapTraceLogUpgradeTask.class.getSimpleName(), className, appTypeEnum.getAppId());
		ScheduleUtil.ScheduleModel scheduleModel = new ScheduleUtil.ScheduleModel();
		scheduleModel.setAppId(appTypeEnum.getAppId());
		scheduleModel.setScheduleNumber(scheduleNumber);
		scheduleModel.setScheduleName(scheduleName);
		scheduleModel.setJobNumber(jobNumber);
		scheduleModel.setJobName(jobName);
		scheduleModel.setClassName(className);
		scheduleModel.setExpireTime(expireTime.getTime());
		scheduleModel.setPlanTime(planTime.getTime());
		scheduleModel.setParamMap(paramMap);
		scheduleModel.setTxthost(SavePlugin.getHostIpAddress());
		String scheduleId = ScheduleUtil.createSchedule(scheduleModel);

		// The job id is known only after the schedule exists, so it is added to the parameters
		// afterwards; updateStartTime later relies on this "job" entry.
		paramMap.put("job", scheduleModel.getJobId());
		ScheduleUtil.updateJobParams(scheduleModel.getJobId(), paramMap);
		return scheduleId;
	}

	/**
	 * Builds "<appnum>_EpbsOlapTraceLogUpgrade" and lets ScheduleUtil derive either the schedule
	 * number or the job number from it.
	 */
	private static String numberFormat(String appnum, boolean isSchedule) {
		String number = String.format("%s_%s", appnum, "EpbsOlapTraceLogUpgrade");
		return ScheduleUtil.numberFormat(number, isSchedule);
	}
}
