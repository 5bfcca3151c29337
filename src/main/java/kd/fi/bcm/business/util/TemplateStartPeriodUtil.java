/*
 * Decides whether a report template is in force for a period, using the template's effective and
 * expiring dates, the period's date bounds and the template's configured start period. Periods
 * come from bcm_periodmembertree with month and day bounds and a dseq order. Start periods per
 * template come from bcm_temp_startperiod and are loaded once per model into ThreadCache.
 * getPeriodForMRpt collects the periods attached to the scene member numbered MRpt.
 */
package kd.fi.bcm.business.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 模板开始日期相关工具类
 */
public class TemplateStartPeriodUtil {

	/**
	 * 获取MRpt场景的期间
	 * 
	 * @param modelId
	 * @return
	 */
	public static List<DynamicObject> getPeriodForMRpt(long modelId) {

		QFilter qFilter = new QFilter("model", "=", modelId);
		// Selects the scene member numbered "MRpt" in the given model.
		qFilter.and("number", "=", "MRpt");
		// 场景成员
		DynamicObject[] col = BusinessDataServiceHelper.load("bcm_scenemembertree", "sceneperiod", new QFilter[] { qFilter });

		List<DynamicObject> dyos = new ArrayList<>();
		for (DynamicObject dot : col) {
			List<Long> ids = new ArrayList<>(16);
			DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
			sceneperiod.forEach(p -> {
				// Each sceneperiod entry holds its period through fbasedataid.
				ids.add(p.getDynamicObject("fbasedataid").getLong("id"));
			});
			if (!ids.isEmpty()) {
				// Each scene member's periods are queried separately, sorted by dseq, and appended
				// in member order.
				queryPeriods(ids).forEach(e -> dyos.add(e));
			}
		}

		return dyos;
	}

	/**
	 * 判断模板是否在开始期间内.
	 * 
	 * @param firstDate
	 *            期间开始日期
	 * @param lastDate
	 *            期间结束日期
	 * @param tempDyo
	 *            模板
	 * @param periodDyo
	 *            期间
	 * @param periodTempMap
	 *            模板开始期间
	 * @return
	 */
	public static boolean isRangeForStartPeriod(long modelId, Date firstDate, Date lastDate, DynamicObject tempDyo,
			DynamicObject periodDyo, Map<Long, DynamicObject> periodTempMap) {

		Date effectivedate = tempDyo.getDate("effectivedate");
		Date expiringdate = tempDyo.getDate("expiringdate");
		// A template with no dates at all is always in range.
		if (effectivedate == null && expiringdate == null) {
			return true;
		}

		// 先过滤一次
		LocalDate dfEffeDate = LocalDate.of(1900, 8, 8);
		// A missing effective date becomes 1900-08-08 at local midnight, so for any later period
		// only the expiry bound decides.
		Date defaultEffDate = Date.from(dfEffeDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
		effectivedate = effectivedate == null ? defaultEffDate : effectivedate;
		// 将时分秒都改为0
		DateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// The format-then-parse round trip sets the time of day to midnight in the default
			// zone. The parse takes its own formatted output, so the empty catch is not expected
			// to run.
			effectivedate = sdf2.parse(sdf2.format(effectivedate));
			if (expiringdate != null) {
				expiringdate = sdf2.parse(sdf2.format(expiringdate));
			}
		} catch (ParseException e) {
		}
		boolean flag = false;
		// The template is in range if it starts on or before the period start and has not expired
		// before it, or if it starts within the period's first and last dates.
		if (effectivedate.getTime() <= firstDate.getTime()
				&& (expiringdate == null || expiringdate.getTime() >= firstDate.getTime())) {
			flag = true;
		} else if (effectivedate.getTime() >= firstDate.getTime() && effectivedate.getTime() <= lastDate.getTime()) {
			flag = true;
		}
		if (flag) {
			LocalDateTime localEffectivedate = dateToLocalDateTime(effectivedate);
			LocalDateTime localFirstDate = dateToLocalDateTime(firstDate);
			// The start-period check applies only when the effective date falls in the same year
			// and month as the period start.
			if (localEffectivedate.getYear() == localFirstDate.getYear()
					&& localEffectivedate.getMonthValue() == localFirstDate.getMonthValue()) {

				if (periodTempMap == null) {
					// The model's start-period map is loaded lazily when the caller passed none.
					periodTempMap = getAllTempStartPeriods(modelId);
				}

				DynamicObject startPeriodDyo = periodTempMap.get(tempDyo.getLong("id"));
				if (startPeriodDyo instanceof DynamicObject) {

					// When the template's start period comes later in dseq order, the effday
					// values decide. Example: a start period effday of 16 against a period effday
					// of 1 gives false.
					if (startPeriodDyo.getInt("dseq") > periodDyo.getInt("dseq")) {
						return periodDyo.getInt("effday") > startPeriodDyo.getInt("effday");
					}

					// A December effective date with start period M_M13 is in force only for M_M13
					// itself.
					if (localEffectivedate.getMonthValue() == 12
							&& "M_M13".equals(startPeriodDyo.getString("number"))) {
						return "M_M13".equals(periodDyo.getString("number"));
					}
				}

			}
		}
		return flag;
	}

	/**
	 * 判断生效日期是否在期间的起止日内
	 * 
	 * @param effectDate
	 * @param expiringdate
	 * @param object
	 * @return
	 */
	public static boolean isEffectStartPeriod(LocalDateTime effectDate, LocalDateTime expiringdate,
			DynamicObject object) {
		int day = effectDate.getDayOfMonth();
		int month = effectDate.getMonthValue();
		int effMonth = object.getInt("effmonth");
		int effDay = object.getInt("effday");
		int expMonth = object.getInt("expmonth");
		int expDay = object.getInt("expday");
		// The effect date must fall within the period's window, which here lies in a single month.
		// Example: a window of month 3, days 1–15 with effect day 10 in month 3 passes.
		if (month == effMonth && month == expMonth && day >= effDay && day <= expDay) {
			if (expiringdate != null) {
				int expirMonth = expiringdate.getMonthValue();
				// An expiry in a different month from the effect date counts as in effect, for
				// example an expiry in April.
				if (month != expirMonth) {
					return true;
				}
				int expirDay = expiringdate.getDayOfMonth();
				// A same-month expiry must also fall within the window, so an expiry on day 20 of
				// month 3 fails.
				if (expirMonth == effMonth && expirMonth == expMonth && expirDay >= effDay && expirDay <= expDay) {
					return true;
				}
				return false;
			}
			return true;
		}
		return false;
	}

	public static LocalDateTime dateToLocalDateTime(Date date) {
		// Uses the JVM default zone, matching the midnight truncation in isRangeForStartPeriod.
		ZoneId zoneId = ZoneId.systemDefault();
		ZonedDateTime zonedDateTime = date.toInstant().atZone(zoneId);
		return zonedDateTime.toLocalDateTime();
	}

	/**
	 * 获取模板开始期间
	 * 
	 * @param templateId
	 * @return
	 */
	public static long getTempStartPeriod(long templateId) {

		DynamicObject object = QueryServiceHelper.queryOne("bcm_temp_startperiod",
				"startperiod.id", new QFilter("template", "=", templateId).toArray());
		// Returns 0 when the template has no start-period row.
		long id = 0L;
		if (object != null) {
			id = object.getLong("startperiod.id");
		}
		return id;
	}

	/**
	 * 查模型下所有模板的开始期间
	 * 
	 * @param modelId
	 * @return
	 */
	private static Map<Long, DynamicObject> getAllTempStartPeriods(long modelId) {
		// Held in ThreadCache per model, keyed "getAllTempStartPeriods|<modelId>".
		return (Map<Long, DynamicObject>) ThreadCache.get(String.join("|", "getAllTempStartPeriods", modelId + ""), () -> {

			Map<Long, Long> periodTempMap = new HashMap<>(16);
			Map<Long, DynamicObject> periodDyoTempMap = new HashMap<>(16);
			List<Long> ids = new ArrayList<>(16);
			QueryServiceHelper.query("bcm_temp_startperiod", "template.id,startperiod.id",
					new QFilter[] { new QFilter("model", "=", Long.valueOf(modelId)) }).stream()
							.forEach(c -> {
								periodTempMap.put(c.getLong("template.id"), c.getLong("startperiod.id"));
								ids.add(c.getLong("startperiod.id"));
							});
			if (!ids.isEmpty()) {
				Map<Long, DynamicObject> map = queryPeriods(ids).stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
				periodTempMap.forEach((k, v) -> {
					DynamicObject object = map.get(v);
					// Templates whose start period is not found in the period tree are left out of
					// the map.
					if (object instanceof DynamicObject) {
						periodDyoTempMap.put(k, object);
					}
				});
			}
			return periodDyoTempMap;
		});
	}

	public static DynamicObjectCollection queryPeriods(List<Long> periods) {
		// Fetches the month and day bounds and dseq that the checks above use, ordered by dseq.
		return QueryServiceHelper.query("bcm_periodmembertree", "id,number,effmonth,effday,expmonth,expday,dseq",
				new QFilter[] { new QFilter("id", "in", periods) }, "dseq");
	}
}
