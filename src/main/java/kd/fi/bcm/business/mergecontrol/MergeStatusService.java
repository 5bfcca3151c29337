/*
 * Reads, creates and rewrites merge-control status rows of the form bcm_mergecontrolstatus, one
 * row per model, scenario, year, period, org number and currency number, and wraps each org's rows
 * in a MergeData together with stage rows from bcm_stagecontrolstatus. Each read path builds a
 * filter, fetches rows either as loaded entities (BusinessDataServiceHelper.load) or as flat query
 * rows (QueryServiceHelper.query), passes their ids to loadStageMergeControl, and hands everything
 * to buildMergeData, which splits the rows into the org's own-currency row and a report-currency
 * row. The init paths read first, let buildMcObject build only the missing rows, and save those.
 * The update paths rewrite status fields on rows that pass a common flow filter, mostly back to
 * "B", and the calculation-status resets then also reset the merge status of parent orgs found
 * through the share nodes of the org tree. No instance state is kept; only the two static loggers
 * are shared.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.UserUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 合并控制管理入口
 * 
 */
public class MergeStatusService {

	/**
	 * Receives the save errors that the init methods log and swallow.
	 */
	private static final Log logger = LogFactory.getLog(MergeStatusService.class);
	/**
	 * Used only by updateCheckStatus to record its call arguments.
	 */
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(MergeStatusService.class);
	
	private MergeStatusService () {
		
	}
	
	/**
	 * Returns a fresh instance on every call; with no instance fields, any two instances behave
	 * the same.
	 */
	public static MergeStatusService getInstance () {
		return new MergeStatusService ();
	}
	
	/**
	 * 获取合并控制信息
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgId
	 * @return
	 */
	public MergeData loadMergeData (Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
		// Status rows are keyed by org number, not id, so the id is resolved through the member
		// tree first; the node is also needed later for its currency and parent.
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		String orgNumber = orgNode.getNumber();
		QFBuilder qcf = new QFBuilder("model", "=", modelId);
		qcf.and("scenario", "=", scenarioId);
		qcf.and("year", "=", yearId);
		qcf.and("period", "=", periodId);
		qcf.and("orgnumber", "=", orgNumber);
		// One org number has one row per currency, so several rows can come back; none is also
		// valid and leads to a MergeData with null records.
		DynamicObject[] mcs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,flowtask.action,flowtask.flowstep.sort,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());

		// An empty id list makes loadStageMergeControl skip its query and return an empty map.
		List<Long> mergeControlIds = Arrays.stream(mcs).map(r->r.getLong("id")).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> stageMergeControlMap = loadStageMergeControl(mergeControlIds, false);
		// With isManual false the report currency is the parent's currency, or the org's own when
		// it has no parent; the array is wrapped because buildMergeData takes a List.
		return buildMergeData(orgNode, new ArrayList<>(Arrays.asList(mcs)), false, null, stageMergeControlMap);
	}
	
	/**
	 * 获取合并控制
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgId
	 * @param currencyNumber
	 * @return
	 */
	public MergeData loadMergeDataByCurrencyNumber (Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String currencyNumber) {
		
		// Same read as loadMergeData; only the choice of report currency differs.
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		String orgNumber = orgNode.getNumber();
		QFBuilder qcf = new QFBuilder("model", "=", modelId);
		qcf.and("scenario", "=", scenarioId);
		qcf.and("year", "=", yearId);
		qcf.and("period", "=", periodId);
		qcf.and("orgnumber", "=", orgNumber);
		DynamicObject[] mcs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,flowtask.action,flowtask.flowstep.sort,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
		List<Long> mergeControlIds = Arrays.stream(mcs).map(r->r.getLong("id")).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> stageMergeControlMap = loadStageMergeControl(mergeControlIds, false);
		// isManual true makes buildMergeData use currencyNumber as report currency and throw when
		// it is null.
		return buildMergeData(orgNode, new ArrayList<>(Arrays.asList(mcs)), true, currencyNumber, stageMergeControlMap);
	}

	/**
	 * QueryServiceHelper.query获取合并控制信息
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgId
	 * @return
	 */
	public MergeData getMergeData (Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
		 // Query-based twin of loadMergeData: same filter and fields, but rows come back as a flat
		 // DynamicObjectCollection and the stage rows are fetched the same way (isQuery true).
		 IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		 String orgNumber = orgNode.getNumber();
		QFBuilder qcf = new QFBuilder("model", "=", modelId);
		qcf.and("scenario", "=", scenarioId);
		qcf.and("year", "=", yearId);
		qcf.and("period", "=", periodId);
		qcf.and("orgnumber", "=", orgNumber);

		DynamicObjectCollection mcs = QueryServiceHelper.query("bcm_mergecontrolstatus", "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,flowtask.action,flowtask.flowstep.sort,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
		List<Long> mergeControlIds = mcs.stream().map(r->r.getLong("id")).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> stageMergeControlMap = loadStageMergeControl(mergeControlIds, true);
		return buildMergeData(orgNode, mcs, false, null, stageMergeControlMap);

	}

	/**
	 * QueryServiceHelper.query获取合并控制
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgId
	 * @param currencyNumber
	 * @return
	 */
	public MergeData getMergeDataByCurrencyNumber (Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String currencyNumber) {

		// Query-based twin of loadMergeDataByCurrencyNumber; a null currencyNumber makes
		// buildMergeData throw.
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		String orgNumber = orgNode.getNumber();
		QFBuilder qcf = new QFBuilder("model", "=", modelId);
		qcf.and("scenario", "=", scenarioId);
		qcf.and("year", "=", yearId);
		qcf.and("period", "=", periodId);
		qcf.and("orgnumber", "=", orgNumber);
		DynamicObjectCollection mcs = QueryServiceHelper.query("bcm_mergecontrolstatus", "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,flowtask.action,flowtask.flowstep.sort,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());

		List<Long> mergeControlIds = mcs.stream().map(r->r.getLong("id")).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> stageMergeControlMap = loadStageMergeControl(mergeControlIds, true);
		return buildMergeData(orgNode, mcs, true, currencyNumber, stageMergeControlMap);
	}
	
	/**
	 * Picks the report currency, then sorts the rows by currencynumber. Manual mode takes
	 * currencyNumber as given; otherwise the parent's currency is used, and an org without a
	 * parent uses its own, so its own-currency row is also its report row.
	 */
	private MergeData buildMergeData(IDNumberTreeNode orgNode, List<DynamicObject> dynList, boolean isManual, String currencyNumber, Map<Long, List<DynamicObject>> stageMergeControlMap) {
		String ecCurrency = orgNode.getCurrency();
		String pcCurrency;
		if (isManual) {
			if (currencyNumber == null) {
				throw new KDBizException("Currency is null");
			}
			pcCurrency = currencyNumber;
		} else if (orgNode.getParent() != null) {
			pcCurrency = orgNode.getParent().getCurrency();
		} else {
			pcCurrency = ecCurrency;
		}
		DynamicObject ecData = null;
		DynamicObject pcData = null;
		List<DynamicObject> allConvertList = new ArrayList<>(10);
		// A null list, which the batch methods pass for an org with no rows, yields null ecData
		// and pcData and an empty convert list.
		if (null != dynList) {
			// Both checks run on every row, so one row becomes both ecData and pcData when the two
			// currencies match. Example: own currency CNY, parent in USD, rows CNY, USD and HKD
			// give ecData CNY, pcData USD and allConvertList [USD, HKD]. When two rows share a
			// currency, the later one wins.
			for (DynamicObject dyn : dynList) {
				if (Objects.equals(ecCurrency, dyn.getString("currencynumber"))) {
					ecData = dyn;
				} else {
					allConvertList.add(dyn);
				}
				if (Objects.equals(pcCurrency, dyn.getString("currencynumber"))) {
					pcData = dyn;
				}
			}
		}
		// The whole stage map is passed, not only the entries for these rows; in the batch methods
		// every MergeData gets the same map.
		return new MergeData(ecData, pcData, allConvertList, orgNode, stageMergeControlMap);
	}

	/**
	 * 加载阶段合并控制信息
	 * @param mergeControlIds
	 * @param isQuery 是否使用QueryServiceHelper查询
	 * @return
	 */
	private Map<Long, List<DynamicObject>> loadStageMergeControl(List<Long> mergeControlIds, boolean isQuery) {
		Map<Long, List<DynamicObject>> dataMap = new HashMap<>(16);
		// An empty id list would give an empty in-filter, so the query is skipped; the returned
		// map is never null.
		if (!mergeControlIds.isEmpty()) {
			QFilter qFilter = new QFilter("mergecontrol", "in", mergeControlIds);
			if (isQuery) {
				DynamicObjectCollection stageStatusList = QueryServiceHelper.query("bcm_stagecontrolstatus", "id,model,mergecontrol,mergecontrol.orgnumber,mergecontrol.currencynumber,lockstage,lockstage.id,lockstage.number,lockstage.stage,chkstatus,flowtask,flowtask.id,flowtask.action,flowtask.flowstep.sort,flowstatus,modifier,modifytime", qFilter.toArray());
				dataMap = stageStatusList.stream().collect(Collectors.groupingBy(m -> m.getLong("mergecontrol")));
			} else {
				DynamicObject[] stageStatusArray = BusinessDataServiceHelper.load("bcm_stagecontrolstatus", "id,model,mergecontrol,mergecontrol.orgnumber,mergecontrol.currencynumber,lockstage,lockstage.id,lockstage.number,lockstage.stage,chkstatus,flowtask,flowtask.id,flowtask.action,flowtask.flowstep.sort,flowstatus,modifier,modifytime", qFilter.toArray());
				dataMap = Arrays.stream(stageStatusArray).collect(Collectors.groupingBy(m -> m.getLong("mergecontrol.id")));
			}
		}
		return dataMap;
	}
	
	/**
	 * Shorthand for the query-based batch read with each org's parent currency as report currency.
	 */
	public Map<Long, MergeData> batchGetMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
		return batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds, false, null);
	}
	
	/**
	 * Shorthand with the parent currency as report currency.
	 */
	public MergeData getOrInitMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
		return this.getOrInitMcData(modelId, scenarioId, yearId, periodId, orgId, null);
	}
	
	/**
	 * Reads the org's rows, asks buildMcObject for any missing own-currency or report-currency
	 * row, and when some are missing saves them and reads again so the result holds the new rows
	 * with their ids.
	 */
	public MergeData getOrInitMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String pcCurrencyNumber) {
		
		MergeData mergeData;
		if (pcCurrencyNumber == null) {
			mergeData = this.loadMergeData(modelId, scenarioId, yearId, periodId, orgId);
		} else {
			mergeData = this.loadMergeDataByCurrencyNumber(modelId, scenarioId, yearId, periodId, orgId, pcCurrencyNumber);
		}
		
		// buildMcObject uses pcCurrencyNumber when given and otherwise the parent's currency, the
		// same choice the read above made.
		List<DynamicObject> dataList = this.buildMcObject(modelId, scenarioId, yearId, periodId, orgId, pcCurrencyNumber, mergeData);
		
		// Nothing missing: the first read is returned and no transaction handle is opened.
		if (dataList.isEmpty()) {
			return mergeData;
		}
		// The save runs inside the handle from TX.requiresNew, which try-with-resources closes.
		try(TXHandle tx = TX.requiresNew()) {
			try {
				SaveServiceHelper.save(dataList.toArray(new DynamicObject[0]));
			} catch (Exception ex) {
				logger.error("Init MergeStatus Error: ", ex);
			} finally {
				// The reread sits in finally so it runs whether or not the save succeeded.
				if (pcCurrencyNumber == null) {
					mergeData = this.loadMergeData(modelId, scenarioId, yearId, periodId, orgId);
				} else {
					mergeData = this.loadMergeDataByCurrencyNumber(modelId, scenarioId, yearId, periodId, orgId, pcCurrencyNumber);
				}		
			}
		}
		return mergeData;
	}
	
	/**
	 * 批量初始化数据
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgIds
	 */
	public void batchInitMcData (Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
		
		// Delegates with no report currency, so each org's parent currency is used.
		this.batchInitMcData(modelId, scenarioId, yearId, periodId, orgIds, null);
	}
	
	/**
	 * 批量初始化数据
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgIds			主体
	 * @param pcCurrencyNumber	报告币别
	 */
	public void batchInitMcData (Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds, String pcCurrencyNumber) {
		// Org number plus currency number of every row already queued, so each missing row is
		// queued once.
		Set<String> orgAndCurrency = new HashSet<>(16);
		List<DynamicObject> dataList = new ArrayList<>(orgIds.size());
		// Reads current rows for all orgs in one query in the given scenario only; no referenced
		// scenario is consulted here.
		Map<Long, MergeData> mcMap = this.batchQueryMcData(modelId, scenarioId, yearId, periodId, orgIds, pcCurrencyNumber);
		for (Long orgId : orgIds) {
			// batchQueryMcData puts an entry for every org id, and buildMcObject also accepts
			// null.
			MergeData mergeData = mcMap.get(orgId);
			List<DynamicObject> newDyns = this.buildMcObject(modelId, scenarioId, yearId, periodId, orgId, pcCurrencyNumber, mergeData);
			newDyns.forEach(dyn -> {
				// The key joins the two numbers with no separator. Without this check the same
				// missing row would be saved twice when an id repeats or two ids resolve to the
				// same org number.
				if (orgAndCurrency.add(dyn.getString("orgnumber") + dyn.getString("currencynumber"))) {
					//组织+币别唯一
					dataList.add(dyn);
				}
			});
		}
		
		// No missing rows: nothing is saved and no transaction handle is opened.
		if (dataList.isEmpty()) {
			return;
		}
		try(TXHandle tx = TX.requiresNew()) {			
			try {
				OperateOption op = OperateOption.create();
	    		op.setVariableValue("updateModifyDate", "false"); // 初始化时不需要修改数据最后一次更新时间
				SaveServiceHelper.save(dataList.toArray(new DynamicObject[0]), op);
			} catch (Exception ex) {
				logger.error("Batch Init MergeStatus Error: ", ex);			
			}
		}	
	}
	
	/**
	 * Reads all orgs' rows in one call, which for a versioned scenario takes unversioned orgs'
	 * rows from the referenced scenario, then builds one MergeData per requested id. Rows are
	 * grouped by org number, so ids sharing a number get the same rows, and an org with no rows
	 * still gets an entry with null records.
	 */
	public Map<Long, MergeData> batchGetMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds, boolean isManual, String currencyNumber) {
		List<DynamicObject> mcs = this.batchQueryMergeDataByOrgIds(modelId, scenarioId, yearId, periodId, orgIds);
		Map<String, List<DynamicObject>> orgMap = mcs.stream().collect(Collectors.groupingBy(m -> m.getString("orgnumber")));
		
		List<Long> mergeControlIds = mcs.stream().map(r->r.getLong("id")).collect(Collectors.toList());
		// One stage query covers the rows of all orgs.
		Map<Long, List<DynamicObject>> stageMergeControlMap = loadStageMergeControl(mergeControlIds, true);
		
		Map<Long, MergeData> map = new HashMap<>(orgIds.size());		
		for (Long orgId : orgIds) {
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
			String orgNumber = orgNode.getNumber();
			List<DynamicObject> dynList = orgMap.get(orgNumber);
			map.put(orgId, buildMergeData(orgNode, dynList, isManual, currencyNumber, stageMergeControlMap));
		}
		return map;
	}
	
	/**
	 * 根据组织Id查询合并控制
	 * <p>版本化情景下，未版本化的组织取引用情景的合并控制数据
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgIds
	 * @return 合并控制列表
	 */
	public List<DynamicObject> batchQueryMergeDataByOrgIds(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
		// Delegates with no currency filter.
		return batchQueryMergeDataByOrgIds(modelId, scenarioId, yearId, periodId, orgIds, null);
	}
	
	/**
	 * 
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgIds
	 * @param currencyNums
	 * @return
	 */
	public List<DynamicObject> batchQueryMergeDataByOrgIds(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds, Collection<String> currencyNums) {
		
		// When the scenario's isversioned property is true, orgs listed by
		// MergeEntityService.getVersionedOrgs are read in the scenario itself and all other orgs
		// in the scenario named by scenequote.id; otherwise every org is read in the given
		// scenario.
		String modelNumber = MemberReader.findModelNumberById(modelId);
		Set<String> orgNumbers = getOrgNumber4Id(modelId, orgIds);
		IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, scenarioId);
		boolean isVersioned = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
		
		List<DynamicObject> mcs;
		if (isVersioned) {
			long quoteSceneId = sceneNode.getProperty("scenequote.id");
			Set<String> versionedOrgs = MergeEntityService.getInstance().getVersionedOrgs(modelId, scenarioId, yearId, periodId, orgIds);
			// All requested numbers minus the versioned ones are the orgs that fall back. Example:
			// orgs A, B and C with only B versioned: B is read in this scenario, A and C in the
			// referenced one.
			Set<String> unVersionedOrgs = new HashSet<>(orgNumbers);
			unVersionedOrgs.removeAll(versionedOrgs);
			mcs = batchQueryMergeData(modelId, scenarioId, yearId, periodId, versionedOrgs, currencyNums);
			// Both results end up in one list; callers group only by org number, so an unversioned
			// org's rows from the referenced scenario are used as its own.
			mcs.addAll(batchQueryMergeData(modelId, quoteSceneId, yearId, periodId, unVersionedOrgs, currencyNums));
		} else {
			mcs = batchQueryMergeData(modelId, scenarioId, yearId, periodId, orgNumbers, currencyNums);
		}
		return mcs;
	}
	
	
	/**
	 * Groups rows the same way as batchGetMcData but without the versioned-scenario fallback; a
	 * non-null pcCurrencyNumber is used as every org's report currency, null means each parent's
	 * currency. An entry is put for every org id, which batchInitMcData relies on.
	 */
	public Map<Long, MergeData> batchQueryMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds, String pcCurrencyNumber) {
		
		Set<String> orgNumbers = getOrgNumber4Id(modelId, orgIds);
		
		List<DynamicObject> mcs = batchQueryMergeData(modelId, scenarioId, yearId, periodId, orgNumbers);
		Map<String, List<DynamicObject>> orgMap = mcs.stream().collect(Collectors.groupingBy(m -> m.getString("orgnumber")));
		
		List<Long> mergeControlIds = mcs.stream().map(r->r.getLong("id")).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> stageMergeControlMap = loadStageMergeControl(mergeControlIds, true);
		
		Map<Long, MergeData> map = new HashMap<>(orgIds.size());
		
		for (Long orgId : orgIds) {
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
			String orgNumber = orgNode.getNumber();			
			List<DynamicObject> dynList = orgMap.get(orgNumber);
			// Objects.nonNull turns the currency argument into the manual flag, so null selects
			// the parent currency rather than causing buildMergeData to throw.
			map.put(orgId, buildMergeData(orgNode, dynList, Objects.nonNull(pcCurrencyNumber), pcCurrencyNumber, stageMergeControlMap));
		}
		
		return map;
	}
	
	/**
	 * 按组织批量查询合并控制信息
	 * <p>注意：仅查询自身单位合并控制信息
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgNumbers
	 * @return
	 */
	private List<DynamicObject>  batchQueryMergeData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> orgNumbers) {
		
		// Delegates with no currency filter.
		return batchQueryMergeData(modelId, scenarioId, yearId, periodId, orgNumbers, null);
	}
	
	
	/**
	 * 按组织批量查询合并控制信息
	 * <p>注意：只查询自身合并控制信息
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgNumbers		组织编码
	 * @param currencyNums		币别编码，为空时不过滤
	 * @return
	 */
	private List<DynamicObject>  batchQueryMergeData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<String> orgNumbers, Collection<String> currencyNums) {
		// An empty org set would give an empty in-filter, so a new empty ArrayList is returned
		// without a query.
		if (orgNumbers.isEmpty()) {			
			return new ArrayList<>();
		}
		QFBuilder qcf = new QFBuilder("model", "=", modelId);
		qcf.and("scenario", "=", scenarioId);
		qcf.and("year", "=", yearId);
		qcf.and("period", "=", periodId);
		qcf.and("orgnumber", "in", orgNumbers);
		// A null or empty currency collection leaves currency unfiltered, since
		// CollectionUtils.isNotEmpty is false for both.
		if (CollectionUtils.isNotEmpty(currencyNums)) {
			qcf.add("currencynumber", "in", currencyNums);
		}
		return QueryServiceHelper.query("bcm_mergecontrolstatus", "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,flowtask.action,flowtask.flowstep.sort,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
	}
	
	/**
	 * 按组织批量加载合并控制信息
	 * <p>注意：仅查询自身单位合并控制信息
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgIds
	 * @return
	 */
	public Map<Long, MergeData> batchLoadMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
		
		// Delegates with each org's parent currency as report currency.
		return batchLoadMcData(modelId, scenarioId, yearId, periodId, orgIds, false, null);
	}
	
	/**
	 * Entity-loading batch read: one load for all orgs in the given scenario, no versioned
	 * fallback, stage rows also loaded as entities; grouping by org number and one entry per org
	 * id work as in batchGetMcData.
	 */
	public Map<Long, MergeData> batchLoadMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds, boolean isManual, String currencyNumber) {
		Set<String> orgNumbers = getOrgNumber4Id(modelId, orgIds);
		QFBuilder qcf = new QFBuilder("model", "=", modelId);
		qcf.and("scenario", "=", scenarioId);
		qcf.and("year", "=", yearId);
		qcf.and("period", "=", periodId);
		qcf.and("orgnumber", "in", orgNumbers);
		DynamicObject[] mcs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,flowtask.action,flowtask.flowstep.sort,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
		Map<String, List<DynamicObject>> orgMap = Stream.of(mcs).collect(Collectors.groupingBy(m -> m.getString("orgnumber")));
		
		List<Long> mergeControlIds = Stream.of(mcs).map(r->r.getLong("id")).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> stageMergeControlMap = loadStageMergeControl(mergeControlIds, false);
		
		Map<Long, MergeData> map = new HashMap<>(orgIds.size());		
		for (Long orgId : orgIds) {
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
			String orgNumber = orgNode.getNumber();
			List<DynamicObject> dynList = orgMap.get(orgNumber);
			map.put(orgId, buildMergeData(orgNode, dynList, isManual, currencyNumber, stageMergeControlMap));
		}
		return map;
	}
	/**
	 * 多会计周期，多组织批量获取合并控制信息
	 * <p>注意:仅加载自身
	 * @param modelId
	 * @param scenarioIds
	 * @param yearIds
	 * @param periodIds
	 * @param orgIds
	 * @return
	 */
	public Map<String, MergeData> batchGetMcData4Periods(Long modelId, Collection<Long> scenarioIds, Collection<Long> yearIds, Collection<Long> periodIds, Collection<Long> orgIds) {
		
		// Each row is keyed scenario_year_period_orgnumber so the loop below, which builds the
		// same key from the ids, finds the rows of one grid cell.
		List<DynamicObject> mcs = batchQueryMergeData4Periods(modelId, scenarioIds, yearIds, periodIds, orgIds);
		Map<String, List<DynamicObject>> orgMap = mcs.stream().collect(Collectors.groupingBy(m -> String.join("_", m.getString("scenario"),
				m.getString("year"), m.getString("period"), m.getString("orgnumber"))));
		
		String modelNumber = MemberReader.findModelNumberById(modelId);
		// Referenced scenarios of the versioned ones; a set, so a shared reference is queried
		// once. It stays empty when no scenario is versioned, and the query below then returns
		// nothing without running.
		Collection<Long> quoteScenarioIds = new HashSet<>(16);
		for (Long scenarioId : scenarioIds) {
			IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, scenarioId);
			boolean isSceneQuote = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
			if (isSceneQuote) {
				quoteScenarioIds.add(sceneNode.getProperty("scenequote.id"));
			}
		}
		
		List<DynamicObject> quoteMcs = batchQueryMergeData4Periods(modelId, quoteScenarioIds, yearIds, periodIds, orgIds);
		Map<String, List<DynamicObject>> quoteOrgMap = quoteMcs.stream().collect(Collectors.groupingBy(m -> String.join("_", m.getString("scenario"),
				m.getString("year"), m.getString("period"), m.getString("orgnumber"))));
		
		// Stage rows are fetched for both direct and referenced rows, since either kind can end up
		// in a MergeData.
		List<Long> mergeControlIds = Stream.concat(mcs.stream(), quoteMcs.stream()).map(r->r.getLong("id")).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> stageMergeControlMap = loadStageMergeControl(mergeControlIds, true);
		
		// Result keys use the requested scenario id, even when the rows behind them came from the
		// referenced scenario.
		Map<String, MergeData> map = new HashMap<>(orgIds.size());		
		
		for (Long scenarioId : scenarioIds) {
			IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, scenarioId);
			boolean isSceneQuote = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
			// Read for every scenario but used only when isSceneQuote is true.
			long quoteScenarioId = sceneNode.getProperty("scenequote.id");
			
			for (Long yearId : yearIds) {
				for (Long periodId : periodIds) {
					Set<String> versionedOrgs = new HashSet<>(16);
					if (isSceneQuote) {
						// getVersionedOrgs takes year and period, so it is asked once per year and
						// period of a versioned scenario; for other scenarios the set stays empty
						// and each org reads its own rows.
						versionedOrgs = MergeEntityService.getInstance().getVersionedOrgs(modelId, scenarioId, yearId, periodId, orgIds);						
					}
					
			        for (Long orgId : orgIds) {
			        	IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
			        	String orgNumber = orgNode.getNumber();
			        	String key = String.join("_", String.valueOf(scenarioId), String.valueOf(yearId), String.valueOf(periodId), orgNumber);
			        	List<DynamicObject> dynList;
			        	// Example: scenario 10 is versioned and refers to scenario 5; for year 2,
			        	// period 3 and unversioned org A, the entry keyed 10_2_3_A is built from
			        	// rows stored under 5_2_3_A.
			        	if (isSceneQuote && !versionedOrgs.contains(orgNumber)) {
			        		String queryKey = String.join("_", String.valueOf(quoteScenarioId), String.valueOf(yearId), String.valueOf(periodId), orgNumber);
			        		dynList = quoteOrgMap.get(queryKey);
			        	} else {
			        		dynList = orgMap.get(key);			        		
			        	}
			        	// The report currency always comes from the parent here; this method takes
			        	// no currency argument.
			        	map.put(key, buildMergeData(orgNode, dynList, false, null, stageMergeControlMap));
			        }
				}
			}
		}
		return map;
	}
	
	/**
	 * Returns an empty list without querying when there are no scenarios, as happens for the
	 * referenced-scenario call when none is versioned.
	 */
	private List<DynamicObject> batchQueryMergeData4Periods(Long modelId, Collection<Long> scenarioIds, Collection<Long> yearIds, Collection<Long> periodIds, Collection<Long> orgIds) {
		if (scenarioIds.isEmpty()) {
			return new ArrayList<>(16);
		}
		Collection<String> orgNumbers = getOrgNumber4Id(modelId, orgIds);
		QFBuilder qcf = new QFBuilder("model", "=", modelId);
		qcf.and("scenario", "in", scenarioIds);
		qcf.and("year", "in", yearIds);
		qcf.and("period", "in", periodIds);
		qcf.and("orgnumber", "in", orgNumbers);
		// model, scenario, year and period are added to the fields because the caller builds its
		// grouping keys from them.
		return QueryServiceHelper.query("bcm_mergecontrolstatus", "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,flowtask.action,flowtask.flowstep.sort,begintime,endtime,orgnumber,currencynumber,modifier.name,model,scenario,year,period", qcf.toArray());
	}
	
	/**
	 * 构造缺失的合并控制对象（本位币及报告币别）
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgId
	 * @param pcCurrency
	 * @param mergeData
	 * @return
	 */
	private List<DynamicObject> buildMcObject(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String pcCurrency, MergeData mergeData) {
		// Returns new, unsaved rows only for what the org lacks: its own-currency row, and a
		// report-currency row when its parent is not the member numbered Entity and the report
		// currency differs from its own. Existing rows are never returned, so an empty list means
		// nothing is missing.
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		// A null MergeData is handled as an org with no rows.
		if (mergeData == null) {
			mergeData = new MergeData(null, null, new ArrayList<>(), orgNode, new HashMap<>());
		}
		DynamicObject ecData = mergeData.getEcData();
		DynamicObject pcData = mergeData.getPcData();
		String orgNumber = orgNode.getNumber();
		String ecCurrency = orgNode.getCurrency();
		// A passed currency wins; otherwise the parent's. Without a parent it stays null, and the
		// parent check below then skips the report row.
		if (pcCurrency == null && orgNode.getParent() != null) {
			pcCurrency = orgNode.getParent().getCurrency();
		} 
		List<DynamicObject> dataList = new ArrayList<>();
		if (ecData == null) {
			ecData = newDynamicObject(modelId, scenarioId, yearId, periodId, orgNumber, ecCurrency);
			dataList.add(ecData);
		}
	
		// Example: own currency CNY, parent P in USD, no rows: a CNY and a USD row are returned.
		// With a parent numbered Entity, or with P also in CNY, only the CNY row is built, since
		// it already serves as report row.
		if (orgNode.getParent() != null && !"Entity".equals(orgNode.getParent().getNumber()) && (pcData == null && !Objects.equals(ecCurrency, pcCurrency))) {
			pcData = newDynamicObject(modelId, scenarioId, yearId, periodId, orgNumber, pcCurrency);
			dataList.add(pcData);
		}

		return dataList;
	}
	
	private DynamicObject newDynamicObject(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber, String currencyNumber) {
		// Builds an unsaved row for one org and currency with calculatestatus, mergestatus and
		// chkstatus at B and the current user and time as creator and create time; callers save
		// it.
		DynamicObject mergeData = BusinessDataServiceHelper.newDynamicObject("bcm_mergecontrolstatus");
		mergeData.set("model", modelId);
		mergeData.set("scenario", scenarioId);
		mergeData.set("year", yearId);
		mergeData.set("period", periodId);
		mergeData.set("orgNumber", orgNumber);
		mergeData.set("currencynumber", currencyNumber);
		
		mergeData.set("calculatestatus", "B");
		mergeData.set("mergestatus", "B");
		mergeData.set("chkstatus", "B");
		
		mergeData.set("creator", UserUtils.getUserId());
		mergeData.set("createtime", TimeServiceHelper.now());
		return mergeData;
	}
	
	/**
	 * 重置计算状态，并重置上级的合并状态
	 * @param modelId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param orgNumber
	 */
	public void updateCalcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber) {
		// Resets merge, calculation and check status to B on every currency row of the org whose
		// calculation status is C, then resets the parents. Rows are skipped when flowstatus is C,
		// or when a flow task is set and its action is the APPR code of StageOpTypeEnum; the other
		// update methods apply this same flow filter.
		QFBuilder qf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
				.and("period", "=", periodId).and("orgnumber", "=", orgNumber).and("calculatestatus", "=", "C")
				.and("flowstatus","!=","C").and(new QFilter("flowtask.id","is null",null).or("flowtask.action","!=",StageOpTypeEnum.APPR.getCode()));
        DynamicObject[] mergeObjs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "id,mergestatus,calculatestatus,chkstatus", qf.toArray());
        // When no row matches, the method returns here and parents are not reset either.
        if (ArrayUtils.isEmpty((mergeObjs))) return;
        for (DynamicObject dyn : mergeObjs) {
        	dyn.set("mergestatus", "B");
        	dyn.set("calculatestatus", "B");
        	dyn.set("chkstatus", "B");
        }
        
        SaveServiceHelper.update(mergeObjs);
		// A null currency sends the parent reset down its own-currency path, so parents of the org
		// and of all its share nodes are reset.
		updateParentMergeStatusByCurrencyNum(modelId, scenarioId, yearId,periodId,orgNumber,null);

	}
	
	/**
	 * Chooses between a full reset of the org and a reset of one currency. No currency, or the
	 * org's own, calls updateCalcStatus for all rows; any other currency resets only rows in that
	 * currency and then only parents in that currency.
	 */
	public void updateCalcStatusByCurrencyNum(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber, String currencyNumber) {

		//合并试算跳过
    	if (ThreadCache.exists("all_in_one_thread")) {
    		return;    		
    	}
    	boolean isEc = true;
    	IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId),orgNumber);
    	if (null == currencyNumber) {    		
    		// Without a currency the org must be a real member: an id of zero or below, or the
    		// number Entity, returns without changes.
    		if (orgNode.getId() <= 0 || "Entity".equals(orgNumber)) {
    			return;
    		}
    		currencyNumber = orgNode.getCurrency();
    	} else {
    		// Example: org in CNY; passing CNY goes to updateCalcStatus, passing USD takes the
    		// branch below that touches only USD rows.
    		isEc = currencyNumber.equals(orgNode.getCurrency());
    	}
    	if (isEc) {
			updateCalcStatus(modelId, scenarioId, yearId, periodId, orgNumber);    		
    	} else {
	    	// Same filter as updateCalcStatus plus the currency.
	    	QFBuilder qfBuilder = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
					.and("period", "=", periodId).and("currencynumber","=",currencyNumber)
	    			.and("orgnumber", "=", orgNumber).and("calculatestatus", "=", "C")
					.and("flowstatus","!=","C").and(new QFilter("flowtask.id","is null",null).or("flowtask.action","!=",StageOpTypeEnum.APPR.getCode()));
	        DynamicObject[] mergeObjs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
	                "id,mergestatus,calculatestatus,chkstatus", qfBuilder.toArray());
	        if (ArrayUtils.isEmpty((mergeObjs))) return;
	        for (DynamicObject dyn : mergeObjs) {
	        	dyn.set("mergestatus", "B");
	        	dyn.set("calculatestatus", "B");
	        	dyn.set("chkstatus", "B");
	        }
	        
	        SaveServiceHelper.update(mergeObjs);
			// Passing the currency makes the parent reset keep only share nodes whose parent uses
			// it.
			updateParentMergeStatusByCurrencyNum(modelId, scenarioId, yearId,periodId,orgNumber,currencyNumber);
    	}
        
	}
	
	/**
     * 批量更新主体下所有币别的状态
     * <p>注意：对于共享主体适用
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param orgIds
     */
    public void batchUpdateMergeStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
    	
    	// Ids become a set of numbers, so ids sharing a number are queried once.
    	Set<String> orgNumbers = getOrgNumber4Id(modelId, orgIds);
    

    	// Sets mergestatus to B on every currency row of the orgs that passes the flow filter,
    	// whatever its current value; calculation status, check status and parents are left as
    	// they are.
    	QFBuilder qf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
				.and("period", "=", periodId).and("orgnumber", "in", orgNumbers)
				.and("flowstatus","!=","C").and(new QFilter("flowtask.id","is null",null).or("flowtask.action","!=",StageOpTypeEnum.APPR.getCode()));
        DynamicObject[] mergeObjs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "id,calculatestatus,flowstatus,orgnumber,mergestatus", qf.toArray());
        // Nothing matched: no update is issued.
        if (ArrayUtils.isEmpty((mergeObjs))) return;
        for (DynamicObject dyn : mergeObjs) {
        	dyn.set("mergestatus", "B");
        }
    	
    	OperateOption op = OperateOption.create();
		op.setVariableValue("updateModifyDate", "false"); // 不修改数据最后一次更新时间
		SaveServiceHelper.update(mergeObjs, op);
    }
    
    /**
     * 批量更新主体和币别状态
     * <p>注意：对于共享主体适用
     * <p>如果是主体自身本位币，则重置该主体所有币别的状态，否则只重置该币别的状态
     * <p>同时重置受影响上级的合并状态（含共享）
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param currencyNumber
     * @param orgNumbers
     */
    public void batchUpdateCalcStatusByCurrencyNum(Long modelId, Long scenarioId, Long yearId, Long periodId, String currencyNumber, Collection<String> orgNumbers) {
    	
    	// currencyNumber must not be null, since equals is called on it. Only rows whose merge or
    	// calculation status is C are loaded, so rows already at B are not rewritten. Own rows and
    	// parent rows are collected and written in one update at the end.
    	QFBuilder qfBuilder = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
				.and("period", "=", periodId).and("orgnumber", "in", orgNumbers).and(new QFilter("mergestatus", "=", "C").or("calculatestatus", "=", "C"))
				.and("flowstatus","!=","C").and(new QFilter("flowtask.id","is null",null).or("flowtask.action","!=",StageOpTypeEnum.APPR.getCode()));
        DynamicObject[] mergeObjs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "id,mergestatus,calculatestatus,flowstatus,chkstatus,orgnumber,currencynumber", qfBuilder.toArray(), "id asc");
        Map<String, List<DynamicObject>> orgMap = Stream.of(mergeObjs).collect(Collectors.groupingBy(m -> m.getString("orgnumber")));        
        String modelNumber = MemberReader.findModelNumberById(modelId);
        List<DynamicObject> updateList = new ArrayList<>(10);
        for (String orgNumber : orgNumbers) {
        	IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, orgNumber);
        	// Decided per org, because the same currency can be one org's own currency and
        	// another's converted currency.
        	boolean isEc = currencyNumber.equals(orgNode.getCurrency());
        	List<DynamicObject> list = orgMap.get(orgNumber);
        	if (null != list) {
	        	// Own currency: every row of the org is reset, whatever its currency.
	        	if (isEc) {
	        		for (DynamicObject statusDyn : list) {
		        		statusDyn.set("mergestatus", "B");
		        		statusDyn.set("calculatestatus", "B");
		        		statusDyn.set("chkstatus", "B");
		        		updateList.add(statusDyn);
	        		}
	        	} else {
	        		for (DynamicObject statusDyn : list) {
	        			// Other currency: only rows in that currency are reset.
	        			if (currencyNumber.equals(statusDyn.getString("currencynumber"))) {
			        		statusDyn.set("mergestatus", "B");
	        				statusDyn.set("calculatestatus", "B");
	        				statusDyn.set("chkstatus", "B");
			        		updateList.add(statusDyn);
	        			}
	        			
	        		}
	        	}
        	} 	
        }
        
        //影响父
        Set<Long> orgIdSet = new HashSet<>(16);
        // Collects the orgs whose parents are affected; unlike the reset above, this also runs for
        // an org that had no matching rows.
        for (String orgNumber : orgNumbers) {
        	IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, orgNumber);
        	List<IDNumberTreeNode> shareNodes = new ArrayList<>(orgNode.getShareNodes());
        	shareNodes.add(orgNode);
        	// Own currency: the org and all its share nodes count. Other currency: only nodes
        	// whose parent has an id above zero, is not Entity and uses that currency. Example:
        	// currency USD, org in CNY under a CNY parent with a share node under a USD parent:
        	// only the share node's id is added.
        	boolean isEc = currencyNumber.equals(orgNode.getCurrency());
        	if (isEc) {
        		orgIdSet.addAll(shareNodes.stream().map(o->o.getId()).collect(Collectors.toList()));
        	} else {
        		for (IDNumberTreeNode shareNode : shareNodes) {
        			IDNumberTreeNode parentNode = shareNode.getParent();
        			if (parentNode != null && parentNode.getId() > 0L && !"Entity".equals(parentNode.getNumber()) && currencyNumber.equals(parentNode.getCurrency())) {
        				orgIdSet.add(shareNode.getId());
        			}
        		}
        	}
        }
        // Parent rows are reset only where their merge status is C and the flow filter passes, and
        // then in every currency.
        Set<Long> allParentOrgIds = OrgServiceHelper.findParentOrgIdsForIsMergeAndCSTE(modelId, scenarioId, yearId, periodId, orgIdSet);
		if (allParentOrgIds.size() > 0) {
			Set<String> resetParentOrgNumbers = getOrgNumber4Id(modelId, allParentOrgIds);
        	QFBuilder qcf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
    				.and("period", "=", periodId).and("orgnumber", "in", resetParentOrgNumbers).and("mergestatus", "=", "C")
    				.and("flowstatus","!=","C").and(new QFilter("flowtask.id","is null",null).or("flowtask.action","!=",StageOpTypeEnum.APPR.getCode()));
        	DynamicObject[] parentMergeObjs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
        			"id,mergestatus,calculatestatus,flowstatus,chkstatus,orgnumber,currencynumber", qcf.toArray(), "id asc");
        	for (DynamicObject mcDyn : parentMergeObjs) {
	        	mcDyn.set("mergestatus", "B");
        		updateList.add(mcDyn);
        	}
		}
		 
		// Skips the update when nothing changed.
		if (!updateList.isEmpty()) {
	    	OperateOption op = OperateOption.create();
			op.setVariableValue("updateModifyDate", "false"); // 不修改数据最后一次更新时间
	    	SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]), op);		
		}
    	
    }
	
	/**
	 * Resets mergestatus to B on the parents affected by a change to one org in one currency. A
	 * null currency means the org's own; when a currency is passed, the org's currency must be
	 * non-null because equals is called on it.
	 */
	public void updateParentMergeStatusByCurrencyNum(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber, String currencyNumber) {
    	boolean isEc = true;
    	IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId),orgNumber);
    	if (null == currencyNumber) {
    		currencyNumber = orgNode.getCurrency();
    	} else {
    		isEc = orgNode.getCurrency().equals(currencyNumber);
    	}
    	// The org is added to a copy, leaving the list from getShareNodes as it was.
    	List<IDNumberTreeNode> shareNodes = new ArrayList<>(orgNode.getShareNodes());
    	shareNodes.add(orgNode);
    	Set<Long> changeShareOrgIds = new HashSet<>(16);
    	// Own currency: parents of every node count. Other currency: only nodes whose parent has
    	// an id above zero, is not Entity and uses that currency.
    	if (isEc) {
    		changeShareOrgIds = shareNodes.stream().map(o->o.getId()).collect(Collectors.toSet());
    	} else {
    		for (IDNumberTreeNode shareNode : shareNodes) {
    			IDNumberTreeNode parentNode = shareNode.getParent();
    			if (parentNode != null && parentNode.getId() > 0 && !"Entity".equals(parentNode.getNumber()) && currencyNumber.equals(parentNode.getCurrency())) {
    				changeShareOrgIds.add(shareNode.getId());
    			}
    		}
    	}
    	
		Set<Long> allChangeParentOrgIds = OrgServiceHelper.findParentOrgIdsForIsMergeAndCSTE(modelId, scenarioId, yearId, periodId, changeShareOrgIds);
		// No affected parents: no query and no update.
		if (allChangeParentOrgIds.size() > 0) {
			Set<String> resetParentOrgNumbers = getOrgNumber4Id(modelId, allChangeParentOrgIds);
			QFBuilder qcf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
					.and("period", "=", periodId).and("orgnumber", "in", resetParentOrgNumbers).and("mergestatus", "=", "C")
					.and("flowstatus","!=","C").and(new QFilter("flowtask.id","is null",null).or("flowtask.action","!=",StageOpTypeEnum.APPR.getCode()));
			// Every currency row of an affected parent is reset, not only rows in currencyNumber.
			DynamicObject[] mcs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,flowtask.action,flowtask.flowstep.sort,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray(), "id asc");
			for (DynamicObject mcDyn : mcs) {
	        	mcDyn.set("mergestatus", "B");
	        }
	    	OperateOption op = OperateOption.create();
			op.setVariableValue("updateModifyDate", "false"); // 不修改数据最后一次更新时间
			SaveServiceHelper.update(mcs, op);
		} 
	}
	
	/**
	 * Maps ids to org numbers through the member tree; the result is a set, so ids sharing a
	 * number collapse and order is lost.
	 */
	private Set<String> getOrgNumber4Id(Long modelId, Collection<Long> orgIds) {
		
		Set<String> orgNumbers = new HashSet<>(orgIds.size());
        for (Long orgId : orgIds) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String orgNumber = orgNode.getNumber();
            orgNumbers.add(orgNumber);
        }
        return orgNumbers;
		
	}
	
	public void updateCheckStatus(Long modelId) {
		// Writes checkstatus C with SQL on the bcm route for every row of the model whose
		// flowstatus is C, across all scenarios, years, periods and orgs, through DB.update
		// instead of the entity save calls the other methods use.
		DBRoute dbRoute = DBRoute.of("bcm");
		String updateSql = "update t_bcm_mergecontrol set fcheckstatus = ?  where fmodelid = ? and fflowstatus ='C'　";
		DB.update(dbRoute, updateSql, new Object[] { "C", modelId });
	}
	
	public void updateChkStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber, String currencyNumber, String status) {
		// Sets chkstatus to the given value on the org's rows in one currency that pass the flow
		// filter; does nothing when none match and never creates a row.
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
				.and("period", "=", periodId).and("orgnumber", "=", orgNumber).and("currencynumber","=",currencyNumber)
				.and("flowstatus","!=","C").and(new QFilter("flowtask.id","is null",null).or("flowtask.action","!=",StageOpTypeEnum.APPR.getCode()));
        DynamicObject[] mcs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "id,mergestatus,calculatestatus,flowstatus,chkstatus,orgnumber,currencynumber", qfBuilder.toArray());
        if (mcs.length > 0) {
            for (DynamicObject mcDyn : mcs) {
            	mcDyn.set("chkstatus", status);
            }
        	OperateOption op = OperateOption.create();
    		op.setVariableValue("updateModifyDate", "false");
    		SaveServiceHelper.update(mcs, op);
        }
	}
	
	public void updateCheckStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String status) {
		log.info(String.format("Call the update and merge reconciliation status interface, with the interface parameters being:modelId = %s,scenarioId = %s,yearId = %s,periodId = %s,orgId = %s,status = %s", modelId,scenarioId,yearId,periodId,orgId,status));
		// Sets checkstatus for an org in its own currency, creating that row when it is missing.
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		// Unknown orgs and leaf orgs are ignored; only orgs with children are changed.
		if (orgNode == IDNumberTreeNode.NotFoundTreeNode || orgNode.isLeaf()) {
			return;
		}
		String orgNumber = orgNode.getNumber();
		String currency = orgNode.getCurrency();
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
				.and("period", "=", periodId).and("orgnumber", "=", orgNumber).and("currencynumber","=",currency);

        DynamicObject[] mcs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "id,flowstatus,checkstatus", qfBuilder.toArray());

        if (mcs.length == 0) {
        	// No row yet: a new one with the default B statuses plus the given checkstatus is
        	// built and saved.
        	DynamicObject mcData = this.newDynamicObject(modelId, scenarioId, yearId, periodId, orgNumber, currency);
        	mcData.set("checkstatus", status);
        	SaveServiceHelper.save(new DynamicObject[] {mcData});
        } else {
        	// Rows with flowstatus C keep their value, but every loaded row is passed to the
        	// update, changed or not.
        	Arrays.stream(mcs).filter(o -> !"C".equals(o.getString("flowstatus"))).forEach(m -> m.set("checkstatus", status));
        	OperateOption op = OperateOption.create();
    		op.setVariableValue("updateModifyDate", "false");
        	SaveServiceHelper.update(mcs, op);
        }	
	}
}
