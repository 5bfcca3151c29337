/*
 * Carries the context for filtering an organisation structure: model, scenario, year number,
 * period, an optional cut-off date, a caller-origin code and behaviour flags. The year can be
 * given as a number or resolved from a year id through MemberReader. Several setters return this
 * so calls can be chained. getUniqueKey derives a string key from the four core identifiers, and a
 * record table is created lazily on first access.
 */
package kd.fi.bcm.business.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Date;

import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.entity.EntityBizRecord;

/**
 * 组织参数结构
 *
 */
public class FilterOrgStructParam {

	/**
	 * Caller-origin codes for the from field; the values 1 to 7 are all distinct, with
	 * FROM_REPORT_SAME taking 7.
	 */
	public static int FROM_COMMON = 1;
	public static int FROM_REPORT = 2;
	public static int FROM_REPORT_SAME = 7;
	public static int FROM_CHECK = 3;
	public static int FROM_TASK = 4;
	public static int FROM_CHECKELIM = 5;
	public static int FROM_MERGESTRUCT = 6;

	private long modelId;
	private long sceneId;
	private String yearNum;
	private long periodId;
	private Date specialLastDate;
	/**
	 * Defaults to FROM_COMMON when no origin is set.
	 */
	private int from = FROM_COMMON;
	private boolean autoDelChild = true;
	private boolean checkStructInfo = true;
	/**
	 * Stays null until getEffRecordDictionary first creates it.
	 */
	private Table<String, Long, EntityBizRecord> effRecordDictionary;
	
	private boolean isForced;
	private boolean isCacheName=true;

	public FilterOrgStructParam(long modelId, long sceneId, String yearNum, long periodId) {
		this.modelId = modelId;
		this.sceneId = sceneId;
		this.yearNum = yearNum;
		this.periodId = periodId;
	}

	/**
	 * Resolves the year number in two lookups: the model number from modelId, then the fiscal-year
	 * member by yearId within that model, whose number is kept.
	 */
	public FilterOrgStructParam(long modelId, long sceneId, long yearId, long periodId) {
		this.modelId = modelId;
		this.sceneId = sceneId;
		this.yearNum = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId),yearId).getNumber();
		this.periodId = periodId;
	}

	/**
	 * Runs the year-id constructor first, so the MemberReader lookup happens before both flags are
	 * overridden.
	 */
	public FilterOrgStructParam(long modelId, long sceneId, long yearId, long periodId, boolean checkStructInfo,
			boolean autoDelChild) {
		this(modelId, sceneId, yearId, periodId);
		this.autoDelChild = autoDelChild;
		this.checkStructInfo = checkStructInfo;
	}

	/**
	 * Returns this for chaining, like setAutoDelChild, setCheckStructInfo and setSpecialLastDate;
	 * setForced and setFrom return void and cannot be chained.
	 */
	public FilterOrgStructParam setCacheName(boolean cacheName) {
		isCacheName = cacheName;
		return this;
	}

	public boolean isCacheName() {
		return isCacheName;
	}

	public long getModelId() {
		return modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}

	public long getSceneId() {
		return sceneId;
	}

	public void setSceneId(long sceneId) {
		this.sceneId = sceneId;
	}

	public String getYearNum() {
		return yearNum;
	}

	public void setYearNum(String yearNum) {
		this.yearNum = yearNum;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public boolean isAutoDelChild() {
		return autoDelChild;
	}

	public FilterOrgStructParam setAutoDelChild(boolean autoDelChild) {
		this.autoDelChild = autoDelChild;
		return this;
	}

	public boolean isCheckStructInfo() {
		return checkStructInfo;
	}

	public FilterOrgStructParam setCheckStructInfo(boolean checkStructInfo) {
		this.checkStructInfo = checkStructInfo;
		return this;
	}

	public Date specialLastDate() {
		return specialLastDate;
	}

	public FilterOrgStructParam setSpecialLastDate(Date specialLastDate) {
		this.specialLastDate = specialLastDate;
		return this;
	}

	/**
	 * Joins the four core values with "-": model 1, scene 2, year "FY1", period 3 gives
	 * "1-2-FY1-3". The from code, the flags and specialLastDate are not part of the key, and a
	 * null yearNum appears as "null".
	 */
	public String getUniqueKey() {
		return String.join("-", modelId + "", sceneId + "", yearNum + "", periodId + "");
	}

	public boolean isForced() {
		return isForced;
	}

	public void setForced(boolean forced) {
		isForced = forced;
	}

	/**
	 * Creates an empty HashBasedTable on first call and returns that same instance afterwards, so
	 * callers fill it in place.
	 */
	public Table<String, Long, EntityBizRecord> getEffRecordDictionary() {
		if (effRecordDictionary == null) {
			effRecordDictionary = HashBasedTable.create();
		}
		return effRecordDictionary;
	}

}
