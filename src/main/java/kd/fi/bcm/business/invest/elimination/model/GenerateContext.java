/*
 * Holds the per-run state for generating elimination data for one model, scenario, year, period
 * and organization unit, on top of the ids kept by the base context. init splits dimension numbers
 * into two sets: a common set, whose members are fixed for the whole run, and a spread-default
 * set. Currency goes into one set or the other, and optional dimensions are added only when the
 * model has them. getSpreadUserDefineDim treats every other model dimension as user-defined.
 * Dimension ids, currency, org number, display names and the holding-company scheme are loaded on
 * first use and then cached in fields, while the company maps fill only when initMyOrICCompany is
 * called.
 */
package kd.fi.bcm.business.invest.elimination.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.invest.model.CtrlHoldingCompanyScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CommonModelEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 上下文
 */
@SuppressWarnings ({"unchecked", "rawtypes"})
public class GenerateContext extends AbstractContext  {
	// Captured once at construction by parsing the current request's user id as a long, so a
	// non-numeric id throws NumberFormatException here.
	private long userId = Long.parseLong(RequestContext.get().getUserId());
	// Fixed at construction, so every getNowTime call during one run returns the same timestamp.
	private Date now = TimeServiceHelper.now();
	private long orgUnitId;
	private String orgUnitNumber;
	// Null until first access, then filled by initAllDimMap with dimension number to id, in the
	// order the scheme lists its dimensions.
	private Map<String, Long> dimIdMap;
	// Null or empty means not loaded yet, and getUnitCurrency and getUnitCurrencyId then load this
	// and unitCurrencyId together from the org unit.
	private String unitCurrencyNum;
	private long unitCurrencyId;
	// Stays 0 unless the constructor taking cslId is used, and is passed as is into the
	// holding-company scheme.
	private long cslId;
	// 公共维度
	private Set<String> commDimNumSet = new LinkedHashSet<>();
	// 默认的合并维度
	private Set<String> spreadDefaultDimNumSet = new LinkedHashSet<>();
	// 我司 规则定义中使用公司 会用到系统变量的我司及内部公司
	private Map<String, Long> myCompanyMap = new HashMap<String, Long>();
	// Filled alongside myCompanyMap by initMyOrICCompany and never cleared, so repeated calls add
	// to it, with a repeated number overwriting the earlier id.
	private Map<String, Long> ICCompanyMap = new HashMap<String, Long>();
	//给维度增加缓存
	private Map<String, String> userDefineFieldMapped;
	// Only set from outside through setInvestCompanyMap, so it is null until then.
	private Map<String, Long> investCompanyMap;//<numbers,companyIds>
	private CtrlHoldingCompanyScheme ctrlHoldingCompanyScheme;
	// Only the constructor taking sheets sets this, so it is null for every other constructor.
	private List<DynamicObject> sheets;

	private Pair<Long, String> detailEntity;// 明细组织
	// When set, its second value replaces the org unit's own currency as the currency member in
	// getCommDimMap.
	private Pair<Long, String> detailEntityCurrency;// 某个组织的明细币种
	
	//书签参数赋值用数据
	private String modelShowNumber;
	private String yearName;
	private String periodName;

	public GenerateContext(long modelId, long scenarioId, long fyId, long periodId, long orgUnitId) {
		super(modelId, scenarioId, fyId, periodId);
		init(orgUnitId, false);
	}

	// Skips init, so orgUnitId stays 0, both dimension sets stay empty and getSpreadDefaultDim
	// returns an empty list, while getCommDimMap still adds year, period, scenario and process but
	// no currency.
	public GenerateContext(long modelId, long scenarioId, long fyId, long periodId) {
		super(modelId, scenarioId, fyId, periodId);
	}
	
	// A true currencyInSpread moves the currency dimension from the common set into the
	// spread-default set.
	public GenerateContext(long modelId, long scenarioId, long fyId, long periodId, long orgUnitId, boolean currencyInSpread) {
		super(modelId, scenarioId, fyId, periodId);
		init(orgUnitId, currencyInSpread);
	}
	
	public GenerateContext(long modelId, long scenarioId, long fyId, long periodId, long orgUnitId, List<DynamicObject> sheets) {
		super(modelId, scenarioId, fyId, periodId);
		this.sheets = sheets;
		init(orgUnitId, false);
	}
	
	public GenerateContext(long modelId, long scenarioId, long fyId, long periodId, long orgUnitId, long cslId) {
		super(modelId, scenarioId, fyId, periodId);
		this.cslId = cslId;
		init(orgUnitId, false);
	}

	// Both sets keep insertion order, and the order built here becomes the order of ids returned
	// by getSpreadDefaultDim.
	private void init(long orgUnitId, boolean currencyInSpread) {
		this.orgUnitId = orgUnitId;
		commDimNumSet.add(PresetConstant.FY_DIM);
		commDimNumSet.add(PresetConstant.PERIOD_DIM);
		commDimNumSet.add(PresetConstant.SCENE_DIM);
		commDimNumSet.add(PresetConstant.PROCESS_DIM);
		
		spreadDefaultDimNumSet.add(PresetConstant.ENTITY_DIM);
		spreadDefaultDimNumSet.add(PresetConstant.ACCOUNT_DIM);
		if (currencyInSpread) {
			spreadDefaultDimNumSet.add(PresetConstant.CURRENCY_DIM);
		} else {
			commDimNumSet.add(PresetConstant.CURRENCY_DIM);
		}
		// Audit trail and change type are spread only when MemberReader reports that the model has
		// them.
		if (MemberReader.isExistAuditTrailDimension(getModelId())) {
			spreadDefaultDimNumSet.add(PresetConstant.AUDITTRIAL_DIM);
		}
		if (MemberReader.isExistChangeTypeDimension(getModelId())) {
			spreadDefaultDimNumSet.add(PresetConstant.CHANGETYPE_DIM);
		}
		spreadDefaultDimNumSet.add(PresetConstant.INTERNALCOMPANY_DIM);
		// isExistDim loads dimIdMap here.
		if (isExistDim(PresetConstant.MYCOMPANY_DIM)) {
			spreadDefaultDimNumSet.add(PresetConstant.MYCOMPANY_DIM);
		}
		if (isExistDim(PresetConstant.RULE_DIM)) {
			spreadDefaultDimNumSet.add(PresetConstant.RULE_DIM);
		}
		if (isExistDim(PresetConstant.DATASORT_DIM)) {
			spreadDefaultDimNumSet.add(PresetConstant.DATASORT_DIM);
		}
	}

	/**
	 * 公共维度成员-需要去调整用
	 * @return 维度ID 维度成员ID
	 */
	public Map<Long, Long> getCommDimMap() {
		// The linked map keeps the order year, period, scenario, process, then currency. Each of
		// these dimensions must exist in the model, because getDimIdByNumber unboxes the id it
		// looks up.
		Map<Long, Long> map = new LinkedHashMap<>();		
		map.put(this.getDimIdByNumber(PresetConstant.FY_DIM), getFyId());		
		map.put(this.getDimIdByNumber(PresetConstant.PERIOD_DIM), getPeriodId());
		map.put(this.getDimIdByNumber(PresetConstant.SCENE_DIM), getScenarioId());
		if (DimensionServiceHelper.isCM02Model(getModelId())) {
			// 管理合并，使用内部抵销流程维度
			map.put(this.getDimIdByNumber(PresetConstant.PROCESS_DIM), getMembId(PresetConstant.PROCESS_DIM, ElimTypeEnum.EJE.getNumber()));
		}else {
			//默认使用 公司间抵销流程
			map.put(this.getDimIdByNumber(PresetConstant.PROCESS_DIM), getMembId(PresetConstant.PROCESS_DIM, ElimTypeEnum.EOE.getNumber()));
		}
		// Currency is pinned only when it is a common dimension, and a set detail entity currency
		// takes precedence over the unit currency. A number that is not found gives member id 0
		// through getMembId.
		if (commDimNumSet.contains(PresetConstant.CURRENCY_DIM)) {
			map.put(this.getDimIdByNumber(PresetConstant.CURRENCY_DIM), getMembId(PresetConstant.CURRENCY_DIM, detailEntityCurrency != null ? detailEntityCurrency.p2 : getUnitCurrency()));
		}
		return map;
	}
	//合并固定维度
	public List<Long> getSpreadDefaultDim() {
		// Gives one id per spread-default dimension in set order, for example entity, account,
		// internal company, then any optional ones init added.
		List<Long> list = new ArrayList<Long>(spreadDefaultDimNumSet.size());
		for (String dim : spreadDefaultDimNumSet) {
			list.add(this.getDimIdByNumber(dim));
		}
		return list;
	}
	
	//合并备注维度
	public List<Long> getSpreadUserDefineDim() {
		List<Long> list = new ArrayList<Long>();
		for (Map.Entry<String, Long> entry : getAllDimMap().entrySet()) {
			// Any dimension in neither set counts as user-defined, and the result follows dimIdMap
			// order, which is the scheme's dimension order.
			if(!commDimNumSet.contains(entry.getKey())&&!spreadDefaultDimNumSet.contains(entry.getKey())) {
				list.add(entry.getValue());
			}
		}
		return list;
	}
	//备注维度映射取值
	public Map<String, String> getUserDefineDimFieldMapped(){
		// Loaded once per context and cached, although a null result is looked up again on the
		// next call.
		if(userDefineFieldMapped==null) {
			userDefineFieldMapped = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(getModelId(), false);
		}
		return userDefineFieldMapped;
	}
	
	/**
	 * 获取某个维度的成员ID
	 * @param dimNum 维度编码
	 * @param number 成员编码
	 * @return 成员ID，未找到时为0
	 */
	public Long getMembId(String dimNum, String number){
		IDNumberTreeNode memNode = BcmThreadCache.findMemberByNum(this.getModelNum(), dimNum, number);
		// NotFoundTreeNode is a sentinel compared by identity, and it maps to 0 so callers get a
		// member id of 0 instead of an exception.
		return memNode == IDNumberTreeNode.NotFoundTreeNode ? 0 : memNode.getId();
	}
	
	public long getUser() {
		return userId;
	}
	
	public Date getNowTime() {
		return now;
	}
	
	public long getOrgUnitId() {
		return this.orgUnitId;
	}

	// Does not reset orgUnitNumber or the cached currency, so values already loaded for the
	// previous unit remain.
	public void setOrgUnitId(Long unitId){this.orgUnitId = unitId;}
	
	public String getOrgUnitNumber() {
		// Looked up once among the model's entity members and reused by later calls.
		if(orgUnitNumber == null) {
			IDNumberTreeNode member = MemberReader.findEntityMemberById(Long.valueOf(this.getModelId()), Long.valueOf(this.orgUnitId));
			orgUnitNumber = member.getNumber();
		}
		return orgUnitNumber;
	}
	
	public long getDimIdByNumber(String number) {
		if (dimIdMap == null)
			initAllDimMap();
		// An unknown dimension number makes the map return null, which throws NullPointerException
		// when unboxed to long.
		return dimIdMap.get(number);
	}

	// 根据编码初始化我司及内部公司成员
	public void initMyOrICCompany(Set<String> numbers) {
		// Null or empty input returns early and leaves both maps unchanged.
		if (numbers == null || numbers.isEmpty()) {
			return;
		}
		QFBuilder qf = new QFBuilder();
		qf.add("number", "in", numbers);
		qf.add("model", "=", this.getModelId());
		// The or clause also matches the system variables from getInvDimVars(false) held under the
		// dimension-variable model, so those variables receive ids as well.
		qf
				.or(new QFilter("model", "=", CommonModelEnum.DIMENSION_VAR.getModelId()).and(new QFilter("number", "in", SystemVarsEnum.getInvDimVars(false))));
		// My-company members are queried only when the model has that dimension, while the
		// internal-company query always runs with the same filter.
		if (isExistDim(PresetConstant.MYCOMPANY_DIM)) {
			DynamicObjectCollection myCompanys = MemberServiceHelper.queryBaseMember("bcm_mycompanymembertree", "id,number", qf.toArray());
			myCompanys.forEach(dyna -> myCompanyMap.put(dyna.getString("number"), dyna.getLong("id")));
		}

		DynamicObjectCollection icCompanys = MemberServiceHelper.queryBaseMember("bcm_icmembertree", "id,number", qf.toArray());
		icCompanys.forEach(dyna -> ICCompanyMap.put(dyna.getString("number"), dyna.getLong("id")));
	}

	public Map<String, Long> getMyCompanyMap() {
		return myCompanyMap;
	}

	public Map<String, Long> getICCompanyMap() {
		return ICCompanyMap;
	}

	private void initAllDimMap() {
		// Checks for null again so that direct calls do nothing once the map exists, and 16 is
		// only the initial capacity.
		if (dimIdMap == null) {
			dimIdMap = new LinkedHashMap<String, Long>(16);
			SchemeContext.getInstance(this.getModelId()).getDimensions().forEach(dim -> {
				dimIdMap.put(dim.getNumber(), dim.getId());
			});
		}
	}

	public Map<String, Long> getAllDimMap() {
		if (dimIdMap == null)
			initAllDimMap();
		return dimIdMap;
	}

	public boolean isExistDim(String dimNum) {
		return getAllDimMap().containsKey(dimNum);
	}

	public String getUnitCurrency() {
		// Loading is decided by the number, not the id, so setCurrencyInfo with a non-empty number
		// skips the lookup entirely.
		if (StringUtils.isEmpty(unitCurrencyNum)) {
			initCurrency();
		}
		return unitCurrencyNum;
	}

	public long getUnitCurrencyId() {
		if (StringUtils.isEmpty(unitCurrencyNum)) {
			initCurrency();
		}
		return unitCurrencyId;
	}

	// Presets both values, so initCurrency does not run while the number is non-empty.
	public void setCurrencyInfo(String number, long id) {
		this.unitCurrencyNum = number;
		this.unitCurrencyId = id;
	}

	private void initCurrency() {
		// Takes the currency number from the org unit's entity member, then resolves its id by
		// that number within this model.
		IDNumberTreeNode orgUnitNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), Long.valueOf(orgUnitId));
		unitCurrencyNum = orgUnitNode.getCurrency();
		unitCurrencyId = MemberReader.findCurrencyMemberByNum(getModelNum(), unitCurrencyNum).getId();
	}

	public CtrlHoldingCompanyScheme getCtrlHoldingCompanyScheme() {
		if (ctrlHoldingCompanyScheme == null) {
			// Built on first use from the context's ids, with cslId as stored (0 unless given),
			// and reused afterward.
			ctrlHoldingCompanyScheme = new CtrlHoldingCompanyScheme(Long.valueOf(this.getModelId()), Long.valueOf(this.getCslId()), Long.valueOf(this.getScenarioId()),
					Long.valueOf(this.getFyId()), Long.valueOf(this.getPeriodId()));
		}
		return ctrlHoldingCompanyScheme;
	}

	public Map<String, Long> getInvestCompanyMap() {
		return investCompanyMap;
	}
	
	public void setInvestCompanyMap(Map<String, Long> investCompanyMap) {
		this.investCompanyMap = investCompanyMap;
	}
	
	public Pair<Long, String> getDetailEntity() {
		return detailEntity;
	}

	public void setDetailEntity(Pair<Long, String> detailEntity) {
		this.detailEntity = detailEntity;
	}
	
	public Pair<Long, String> getDetailEntityCurrency() {
		return detailEntityCurrency;
	}

	public void setDetailEntityCurrency(Pair<Long, String> detailEntityCurrency) {
		this.detailEntityCurrency = detailEntityCurrency;
	}

	public List<DynamicObject> getSheets() {
		return sheets;
	}

	public long getCslId() {
		return cslId;
	}

	public String getModelShowNum() {
		if(kd.bos.util.StringUtils.isEmpty(modelShowNumber)){
			// Read from the cached model record, and an empty shownumber is fetched again on every
			// call.
			DynamicObject model = MemberServiceHelper.queryMemberFromCache("bcm_model", "number,shownumber", getModelId());
			modelShowNumber = model.getString("shownumber");
		}
		return modelShowNumber;
	}

	public String getFyName(){
		if(StringUtils.isEmpty(yearName)){
			// Year and period names are cached in the same way, each looked up by id under this
			// model's number.
			yearName = MemberReader.findFyMemberById(getModelNum(), getFyId()).getName();
		}
		return yearName;
	}

	public String getPeriodName(){
		if(StringUtils.isEmpty(periodName)){
			periodName = MemberReader.findPeriodMemberById(getModelNum(), getPeriodId()).getName();
		}
		return periodName;
	}
}
