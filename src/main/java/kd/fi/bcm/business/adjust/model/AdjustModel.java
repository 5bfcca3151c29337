/*
 * Holds the header of a report adjustment in memory as keyed properties, fills it from a platform
 * DynamicObject and turns it back into one. loadDynaObj2Model maps each known column to a typed
 * key, reduces reference fields to their id or 0, fills the common and spread dimension entry
 * lists and the belong-org list, and finally parks every other entity field in a side map. get
 * looks in the inherited store first and the side map second, so callers see one set of
 * properties. genDynamicObject reverses the trip: the inherited build runs first, then the
 * org-check flag and the side-map values are written onto its result.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.fi.bcm.business.adjust.servicehelper.AdjustUpgradeServiceHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang.BooleanUtils;

public class AdjustModel extends DynaEntityObject{

	/**
	 * Used only by genDynamicObject to record side-map values that could not be written, without
	 * stopping the loop.
	 */
	private final static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustModel.class);;
	
	
	/**
	 * Property keys shared by the typed getters and setters, loadDynaObj2Model and isIncludeField;
	 * the same strings are used to read fields from the DynamicObject.
	 */
	public static final String MODEL = "model";
	protected static final String ENTITY = "entity";
	public static final String SCENARIO = "scenario";
	public static final String PERIOD = "period";
	public static final String YEAR = "year";
	
	protected static final String MODIFY_TIME = "modifytime";
	protected static final String CREATOR = "creator";
	protected static final String MODIFIER = "modifier";
	protected static final String DESCRIPTION = "description"; 

	public static final String STATUS = "status";
	protected static final String CHECK_STATUS = "checkstatus";

	protected static final String PROCESS = "process";
	protected static final String AUDIT_TRAIL = "audittrail";
	protected static final String BUSINESS_TYPE = "bussnesstype";
	protected static final String CREATE_TIME = "createTime";
	
	public static final String ENTRY_SOURCE = "entrysource";
	protected static final String INPUT_MODE = "inputmode";
	public static final String JOURNAL_TYPE = "journaltype";
	protected static final String BALANCE_TYPE = "balancetype";
	protected static final String CHECK_RECORD = "checkrecord";
	protected static final String IS_CONTINUOUS = "iscontinuous";
	protected static final String COMMEMB_ENTRY = "commembentry";

	protected static final String MODIFY_STATUS = "modifystatus";

	
	protected static final String UPDATE_CYCLE = "updatecycle";
	protected static final String MULTIPLE_CURRENCY = "multiplecurrency";
	protected static final String LINKAGE_LINK_SOURCE = "linkagelinksource";
	protected static final String SPREAD_MEMB_ENTRY = "spreadmembentry";
	
	protected static final String CVT_BEFORE_CURRENCY = "cvtbeforecurrency";
	
	protected static final String SUBMITTER = "submitter";
	protected static final String SUBMIT_TIME = "submittime";
	protected static final String CANCEL_SUBMITTER = "cancelsubmitter";
	protected static final String CANCEL_SUBMIT_TIME = "cancelsubmittime";
	protected static final String RATIFIER = "ratifier";
	protected static final String RATIFY_TIME = "ratifytime";
	protected static final String REVIEWER = "reviewer";
	protected static final String REVIEW_TIME = "reviewtime";
	protected static final String CALLBACKER = "callbacker";
	protected static final String CALLBACK_TIME = "callbacktime";

	/**
	 * Dimension number that isMergeinspread looks for among the spread dimension entries.
	 */
	public static final String MERGENODE = "bcm_mergenode";
	//联动生成规则
	public static final String LINKCREATETYPE = "linkcreatetype";
	public static final String SOURCETYPE = "sourcetype";
	public static final String BELONGORGLIST = "belongorglist";
	
	//校验组织结构
	public static final String ISCHECKOLAPORG = "ischeckolaporg";
	
	//借方
	public static final String DEBIT = "debit";
	//贷方
		public static final String CREDIT = "credit";
	private static final long serialVersionUID = 1L;
	
	/**
	 * Side store for values that have no slot in the inherited property map: the belong-org id
	 * list, the base-accessible flag and every leftover entity field copied by loadDynaObj2Model.
	 * It is final and created with the object, so it is never null.
	 */
	private final HashMap<String,Object> userdefineProMap = new HashMap<>();

	/**
	 * Writes to the side map only, so the key never shows up in keySet() and is reached through
	 * get's fallback.
	 */
	public void setProperty(String key,Object value){
		userdefineProMap.put(key, value);
	}
	
	public Object get(Object key){
		 // Inherited value wins; the side map is consulted only when that value is null, so a key
		 // present in both stores resolves to the inherited one.
		 Object val = super.get(key);
		if(val == null){
			val = userdefineProMap.get(key);
		}
		return val;
	}
	public AdjustModel() {
		super();
		// The three lists are created here so the add methods and loadDynaObj2Model can append
		// without null checks; a fresh model always returns empty lists.
		put(COMMEMB_ENTRY, new ArrayList<CommDimensionEntry>(10));
		put(SPREAD_MEMB_ENTRY, new ArrayList<SpreadDimensionEntry>(10));
		userdefineProMap.put(BELONGORGLIST, new ArrayList<Long>(10));
		// Fixes the entity number that the entry entity numbers below are built on.
		setDataEntityNumber("bcm_rptadjust");
	}
	
	/**
	 * 从头节点获取是否忽略平台系统组织模型
	 * @return
	 */
	public boolean isIgnoreOrgStruct() {
		Object val = this.get(ISCHECKOLAPORG);
		// Unset reads as false; the setter stores a Boolean, so the cast holds for values written
		// through it.
		return val != null && (Boolean)val;
	}

	/**
	 * 设置调整是否忽略组织结构校验
	 * @param isIgnoreOrgStruct
	 */
	public void setIgnoreOrgStruct(Boolean isIgnoreOrgStruct) {
		// BooleanUtils.isTrue turns null into false, so the stored value is always a real Boolean.
		this.put(ISCHECKOLAPORG, BooleanUtils.isTrue(isIgnoreOrgStruct));
	}
	
	/**
	 * 是否基础表可以调整
	 * @param isBaseAccessible
	 */
	public void setBaseAccessible(Boolean isBaseAccessible) {
		this.userdefineProMap.put("isbaseaccessible", BooleanUtils.isTrue(isBaseAccessible));
	}
	
	/**
	 * 是否基础表可以发起调整，仅对ERAdj流程有效
	 * @return
	 */
	public boolean isBaseAccessible() {
		// Both conditions must hold: the process must equal "ERAdj" and the side-map flag must be
		// true; any other process returns false even when the flag is set.
		return "ERAdj".equals(getProcess())
				&& BooleanUtils.isTrue(userdefineProMap == null ? null:(Boolean) userdefineProMap.get("isbaseaccessible"));
	}
	
	/**
	 * 获取调整中系统组织集合
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Long> getBelongOrgList() {
		// Returns the live list held in the side map, so callers that add to it change what
		// genDynamicObject later writes.
		return (List<Long>) this.userdefineProMap.get(BELONGORGLIST);
	}

	/**
	 * 分录维度中是否包含合并节点维度
	 * @return
	 */
	public boolean isMergeinspread() {
		// False for an empty entry list.
		return getSpreadDimensionEntries().stream().anyMatch(entry -> MERGENODE.equals(entry.getNumber()));
	}
	
	@SuppressWarnings("unchecked")
	public List<CommDimensionEntry> getCommDimensionEntries() {
		// Cast relies on the constructor having stored an ArrayList of CommDimensionEntry under
		// this key.
		return (List<CommDimensionEntry>) this.get(COMMEMB_ENTRY);
	}

	public void addCommDimensionEntries(CommDimensionEntry e) {
		getCommDimensionEntries().add(e);
	}

	@SuppressWarnings("unchecked")
	public List<SpreadDimensionEntry> getSpreadDimensionEntries() {
		return (List<SpreadDimensionEntry>) this.get(SPREAD_MEMB_ENTRY);
	}

	public void addSpreadDimensionEntries(SpreadDimensionEntry e) {
		getSpreadDimensionEntries().add(e);
	}
	
	public void setModelId(Long modelId) {
		this.put(MODEL, IDUtils.toLong2(modelId));
	}

	public long getModelId() {
		return IDUtils.toLong2(this.get(MODEL));
	}

	public void setScenarioId(long id) {
		this.put(SCENARIO, id);
	}

	public long getScenarioId() {
		// Falls back to 0 when the scenario has not been set; the year and period getters follow
		// the same rule.
		return get(SCENARIO, 0L);
	}

	public void setYearId(long id) {
		this.put(YEAR, id);
	}


	public long getYearId() {
		return get(YEAR, 0L);
	}

	public void setPeriodId(long id) {
		this.put(PERIOD, id);
	}


	public long getPeriodId() {
		return get(PERIOD, 0L);
	}

	public String getData() {
		return (String) this.get("data");
	}

	public void setData(String data) {
		this.put("data", data);
	}
	public String getSpreadJson() {
		return (String) this.get("spreadJson");
	}

	public void setSpreadJson(String spreadJson) {
		this.put("spreadJson", spreadJson);
	}

	
	public void setJournaltype(int journaltype){
		this.put(JOURNAL_TYPE, journaltype);
	}
	
	public int getJournaltype(){
		// An unset journal type reads as 0 instead of failing on unboxing.
		if(this.get(JOURNAL_TYPE) == null){
			return 0;
		}else{
			return (int)this.get(JOURNAL_TYPE);
		}
	}
	
	public void setBalancetype(int balancetype){
		this.put(BALANCE_TYPE, balancetype);
	}
	
	public int getBalancetype(){
		// Unlike getJournaltype there is no default: the value must be set first, as
		// loadDynaObj2Model does, or the unboxing cast throws. The same holds for the audit trail,
		// creator, modifier and workflow user getters below.
		return (int)this.get(BALANCE_TYPE);
	}

	public void setStatus(String status) {
		this.put(STATUS, status);
	}

	public String getStatus() {
		return (String)this.get(STATUS);
	}
	
	public void setCheckStatus(String checkstatus) {
		this.put(CHECK_STATUS, checkstatus);
	}

	public String getCheckStatus() {
		return (String)this.get(CHECK_STATUS);
	}
	
	public void setAudittrail(long id) {
		this.put(AUDIT_TRAIL, id);
	}

	public long getAudittrail() {
		return (long)this.get(AUDIT_TRAIL);
	}
	
	public void setProcess(String process) {
		this.put(PROCESS, process);
	}

	public String getProcess() {
		return (String)this.get(PROCESS);
	}
	
	public void setBussnesstype(String bussnesstype) {
		this.put(BUSINESS_TYPE, bussnesstype);
	}

	public String getBussnesstype() {
		return (String)this.get(BUSINESS_TYPE);
	}
	
	public void setMultiplecurrency(String multiplecurrency) {
		this.put(MULTIPLE_CURRENCY, multiplecurrency);
	}
	
	public String getMultiplecurrency() {
		// Null and empty both read as "0", matching the default applied in loadDynaObj2Model.
		return StringUtils.isEmpty((String)this.get(MULTIPLE_CURRENCY)) ? "0" : (String)this.get(MULTIPLE_CURRENCY);
	}
	
	public void setUpdatecycle(String updatecycle) {
		this.put(UPDATE_CYCLE, updatecycle);
	}
	
	public String getUpdatecycle() {
		return (String)this.get(UPDATE_CYCLE);
	}
	
	public void setBelongOrg(Long belongOrg) {
		this.put("belongOrg", belongOrg);
	}
	
	public Long getBelongOrg() {
		return (Long)this.get("belongOrg");
	}
	
	public void setInputMode(String inputMode) {
		this.put(INPUT_MODE, inputMode);
	}

	public String getInputMode() {
		return (String)this.get(INPUT_MODE);
	}
		
	public void setEntrySource(String entrysource) {
		this.put(ENTRY_SOURCE, entrysource);
	}

	public String getEntrySource() {
		return (String)this.get(ENTRY_SOURCE);
	}
	
	public Date getCreateTime() {
		return (Date)this.get(CREATE_TIME);
	}
	public void setCreateTime(Date createTime) {
		this.put(CREATE_TIME, createTime);
	}
	public Date getModifyTime() {
		return (Date)this.get(MODIFY_TIME);
	}
	
	public void setModifyTime(Date modifyTime) {
		this.put(MODIFY_TIME, modifyTime);
	}
	
	public long getCreatorId() {
		return (long)this.get(CREATOR);
	}
	
	public void setCreatorId(long creatorId) {
		this.put(CREATOR, creatorId);
	}
	
	public long getModifierId() {
		return (long)this.get(MODIFIER);
	}
	
	public void setModifierId(long modifierId) {
		this.put(MODIFIER, modifierId);
	}

	public String getDescription() {
		return (String)this.get(DESCRIPTION);
	}

	public void setDescription(String description) {
		this.put(DESCRIPTION, description);
	}
	
	public long getMergeId() {
		// The merge id lives under the entity key; 0 when unset.
		return this.get(ENTITY) == null ? 0L : (Long) this.get(ENTITY);
	}

	public void setMergeId(long entity) {
		this.put(ENTITY, entity);
	}
	
	public void setIsContinuous(String iscontinuous) {
		this.put(IS_CONTINUOUS, iscontinuous);
	}
	
	public String getIsContinuous() {
		return (String)this.get(IS_CONTINUOUS);
	}
	
	public Long getCheckrecordId() {
		return (Long) get(CHECK_RECORD);
	}
	
	public void setCheckrecordId(Long checkrecord) {
		this.put(CHECK_RECORD, checkrecord);
	}
	
	public long getCvtBeforeCurrencyId() {
		return get(CVT_BEFORE_CURRENCY, 0L);
	}

	public void setCvtBeforeCurrencyId(long cvtBeforeCurrency) {
		this.put(CVT_BEFORE_CURRENCY, cvtBeforeCurrency);
	}
	
	public long getTemplateId() {
		return get("template", 0L);
	}

	public void setTemplateId(long templateId) {
		this.put("template", templateId);
	}
	
	public String getModifyStatus() {
		// Defaults to "0" when no modify status was stored.
		return get(MODIFY_STATUS, "0");
	}
	
	public void setModifyStatus(String modifyStatus) {
		this.put(MODIFY_STATUS, modifyStatus);
	}
	
	public long getLinkagelinksourceId() {
		return get(LINKAGE_LINK_SOURCE, 0l);
	}

	public void setLinkagelinksourceId(long linkagelinksourceId) {
		this.put(LINKAGE_LINK_SOURCE, linkagelinksourceId);
	}
	
	public long getSubmitterId() {
		return (long)this.get(SUBMITTER);
	}
	
	public void setSubmitterId(long submitterId) {
		this.put(SUBMITTER, submitterId);
	}
	
	public Date getSubmitTime() {
		return (Date)this.get(SUBMIT_TIME);
	}
	public void setSubmitTime(Date submitTime) {
		this.put(SUBMIT_TIME, submitTime);
	}
	
	public long getCancelSubmitterId() {
		return (long)this.get(CANCEL_SUBMITTER);
	}
	
	public void setCancelSubmitterId(long cancelSubmitterId) {
		this.put(CANCEL_SUBMITTER, cancelSubmitterId);
	}
	
	public Date getCancelSubmitTime() {
		return (Date)this.get(CANCEL_SUBMIT_TIME);
	}
	public void setCancelSubmitTime(Date cancelSubmitTime) {
		this.put(CANCEL_SUBMIT_TIME, cancelSubmitTime);
	}
	
	public long getRatifierId() {
		return (long)this.get(RATIFIER);
	}
	
	public void setRatifierId(long ratifierId) {
		this.put(RATIFIER, ratifierId);
	}
	
	public Date getRatifyTime() {
		return (Date)this.get(RATIFY_TIME);
	}
	public void setRatifyTime(Date ratifyTime) {
		this.put(RATIFY_TIME, ratifyTime);
	}
	
	public long getReviewerId() {
		return (long)this.get(REVIEWER);
	}
	
	public void setReviewerId(long reviewerId) {
		this.put(REVIEWER, reviewerId);
	}
	
	public Date getReviewTime() {
		return (Date)this.get(REVIEW_TIME);
	}
	public void setReviewTime(Date reviewTime) {
		this.put(REVIEW_TIME, reviewTime);
	}
	
	public long getCallBackerId() {
		return (long)this.get(CALLBACKER);
	}
	
	public void setCallBackerId(long callBackerId) {
		this.put(CALLBACKER, callBackerId);
	}
	
	public Date getCallBackTime() {
		return (Date)this.get(CALLBACK_TIME);
	}
	public void setCallBackTime(Date callBackTime) {
		this.put(CALLBACK_TIME, callBackTime);
	}
	
	public void loadDynaObj2Model(DynamicObject dyna) {
		// Single null test reused by every defaultIfNull call below, e.g. an empty model reference
		// gives defaultIfNull(p, null, 0L, ...) and so model id 0.
		Predicate<Object> p = t -> t == null;
		this.setId(dyna.getLong("id"));
		this.setName(dyna.getString("name"));
		this.setNumber(dyna.getString("number"));
		this.setModelId(defaultIfNull(p, dyna.getDynamicObject(MODEL), 0l, v -> ((DynamicObject) v).getLong("id")));
		this.setScenarioId(defaultIfNull(p, dyna.getDynamicObject(SCENARIO), 0l, v -> ((DynamicObject) v).getLong("id")));
		this.setYearId(defaultIfNull(p, dyna.getDynamicObject(YEAR), 0l, v -> ((DynamicObject) v).getLong("id")));
		this.setPeriodId(defaultIfNull(p, dyna.getDynamicObject(PERIOD), 0l, v -> ((DynamicObject) v).getLong("id")));
		this.setAudittrail(defaultIfNull(p, dyna.getDynamicObject(AUDIT_TRAIL), 0l, v -> ((DynamicObject) v).getLong("id")));
		this.setMergeId(defaultIfNull(p, dyna.getDynamicObject(ENTITY), 0l, v -> ((DynamicObject) v).getLong("id")));

		// Stores into the side map, not the inherited one; the same call is repeated after
		// setProcess below.
		this.setBaseAccessible(dyna.getBoolean("isbaseaccessible"));
		this.setCreatorId(defaultIfNull(p, dyna.getDynamicObject(CREATOR), 0l, v -> ((DynamicObject) v).getLong("id")));
		this.setModifierId(defaultIfNull(p, dyna.getDynamicObject(MODIFIER), 0l, v -> ((DynamicObject) v).getLong("id")));

		// Goes through the setter so a null column becomes false.
		this.setIgnoreOrgStruct(dyna.getBoolean(ISCHECKOLAPORG));
		
		this.setCreateTime(dyna.getDate(CREATE_TIME));
		this.setModifyTime(dyna.getDate(MODIFY_TIME));
		this.setData(dyna.getString("data"));
		this.setSpreadJson(dyna.getString("spreadjson"));
		this.setStatus(dyna.getString(STATUS));
		this.setCheckStatus(dyna.getString(CHECK_STATUS));
		
		this.setProcess(dyna.getString(PROCESS));
		this.setBaseAccessible(dyna.getBoolean("isbaseaccessible"));

		
		this.setJournaltype(dyna.getInt(JOURNAL_TYPE));
		this.setBalancetype(dyna.getInt(BALANCE_TYPE));
		this.setDescription(dyna.getString(DESCRIPTION));
		this.setIsContinuous(dyna.getString(IS_CONTINUOUS));
		// Reads the check record as a plain long from the DynamicObject instead of unpacking a
		// reference object.
		this.setCheckrecordId(dyna.getLong(CHECK_RECORD));

		// A missing entry source becomes "0"; the source type two lines below defaults to the AUTO
		// enum value as a string.
		this.setEntrySource(defaultIfNull(p, dyna.getString(ENTRY_SOURCE),"0",v->(String)v));
		this.setTemplatecatalog(dyna.getString("templatecatalog_id"));
		this.setMultiplecurrency(StringUtils.isEmpty(dyna.getString(MULTIPLE_CURRENCY)) ? "0" : dyna.getString(MULTIPLE_CURRENCY));
		this.setBussnesstype(dyna.getString(BUSINESS_TYPE));
		this.setSourceType(defaultIfNull(p, dyna.getString(SOURCETYPE),ElimRptAdjSourceTypeEnum.AUTO.getValue()+"",v->(String)v));
		this.setUpdatecycle(dyna.getString(UPDATE_CYCLE));
		// Uses the "_id" column, so only the id is read and no reference object is loaded.
		this.setBelongOrg(dyna.getLong("belongOrg_id"));
		this.setInputMode(dyna.getString(INPUT_MODE));
		this.setCvtBeforeCurrencyId(defaultIfNull(p, dyna.getDynamicObject(CVT_BEFORE_CURRENCY), 0l, v->((DynamicObject)v).getLong("id")));
		DynamicObjectCollection entries = dyna.getDynamicObjectCollection(COMMEMB_ENTRY);
		// Entries are built against this model and appended to the list created in the
		// constructor, so calling this method twice on one model doubles the entries.
		getCommDimensionEntries().addAll(new CommDimensionEntry(this).loadDynaObject(entries, () -> this));

		entries = dyna.getDynamicObjectCollection(SPREAD_MEMB_ENTRY);
		getSpreadDimensionEntries().addAll(new SpreadDimensionEntry(this).loadDynaObject(entries, () -> this));
		// The belong-org collection is read only when the entity type declares it; otherwise the
		// list stays empty.
		if(dyna.getDynamicObjectType().getProperty(BELONGORGLIST) != null) {
			 entries= dyna.getDynamicObjectCollection(BELONGORGLIST);
			 entries.forEach(entry->{
				  // Each row contributes the id of its belongorgmem reference; order follows the
				  // collection.
				  this.getBelongOrgList().add(entry.getLong("belongorgmem.id"));
			   });
		}
		this.setTemplateId(dyna.getLong("template.id"));
		this.setLinkagelinksourceId(dyna.getLong(LINKAGE_LINK_SOURCE));
		this.setModifyStatus(dyna.getString(MODIFY_STATUS));
		this.setSubmitterId(defaultIfNull(p, dyna.getDynamicObject(SUBMITTER), 0l, v -> ((DynamicObject) v).getLong("id")));
		this.setSubmitTime(dyna.getDate(SUBMIT_TIME));
		this.setCancelSubmitterId(defaultIfNull(p, dyna.getDynamicObject(CANCEL_SUBMITTER), 0l, v -> ((DynamicObject) v).getLong("id")));
		this.setCancelSubmitTime(dyna.getDate(CANCEL_SUBMIT_TIME));
		this.setRatifierId(defaultIfNull(p, dyna.getDynamicObject(RATIFIER), 0l, v -> ((DynamicObject) v).getLong("id")));
		this.setRatifyTime(dyna.getDate(RATIFY_TIME));
		this.setReviewerId(defaultIfNull(p, dyna.getDynamicObject(REVIEWER), 0l, v -> ((DynamicObject) v).getLong("id")));
		this.setReviewTime(dyna.getDate(REVIEW_TIME));
		this.setCallBackerId(defaultIfNull(p, dyna.getDynamicObject(CALLBACKER), 0l, v -> ((DynamicObject) v).getLong("id")));
		this.setCallBackTime(dyna.getDate(CALLBACK_TIME));
		this.setLinkCreateType(dyna.getString(LINKCREATETYPE));
		// 其余未映射的字段保存到自定义属性中
		DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(dyna.getDynamicObjectType().getName());
		// Must run after every typed setter above: any field already present as a key is skipped,
		// so only unmapped fields reach the side map.
		for(String field : ((BasedataEntityType) copy.getDynamicObjectType()).getFields().keySet()) {
			if(!keySet().contains(field)) {
				Object val = dyna.get(field);
				if(val instanceof DynamicObject) {
					// Reference values are reduced to their id so the side map holds plain values,
					// the same way the typed reference fields are stored.
					val=defaultIfNull(p, val, 0l, v -> ((DynamicObject) v).getLong("id"));
				}
				this.setProperty(field, val);
			}
		}
		// Called last, once every property, entry and side-map value is in place.
		AdjustUpgradeServiceHelper.repairAdjustModelLayOut(this);
	} 



	@Override
	public DynamicObject genDynamicObject() {
		// The inherited build comes first; the steps below only add to or overwrite fields on its
		// result.
		DynamicObject dyn = super.genDynamicObject();
		if(dyn.getDynamicObjectType().getProperty(ISCHECKOLAPORG) != null) {
			// Written as the strings "1" or "0", and only when the target type has the field.
			dyn.set(ISCHECKOLAPORG, this.isIgnoreOrgStruct() ? "1":"0");
		}
		 for (Map.Entry<String, Object> entry : userdefineProMap.entrySet()) {
			 try {
				 if(BELONGORGLIST.equals(entry.getKey())) {
					   // The belong-org list is handed to the repair helper with the flag true
					   // instead of being set directly as a field.
					   AdjustRepairDataServiceHelper.repairHeadBelongOrgList(dyn, (List)entry.getValue(),true); 
				   }else if(!entry.getKey().contains("_") && !entry.getKey().contains(".")){
					   dyn.set(entry.getKey(), entry.getValue());
				   }
			} catch (Throwable t) {
				LOG.error(entry.getKey() +"_" + entry.getValue() ,t);
			}
		 }
		 return dyn;
	}

	public String getLinkCreateType() {
		return (String)this.get(LINKCREATETYPE);
	}
	
	public void setLinkCreateType(String linkcreatetype) {
		this.put(LINKCREATETYPE, linkcreatetype);
	}
	
	public String getSourceType() {
		return (String)this.get(SOURCETYPE);
	}
	
	public void setSourceType(String sourceType) {
		this.put(SOURCETYPE, sourceType);
	}
	
	public void setTemplatecatalog(String templatecatalog) {
		this.put("templatecatalog", templatecatalog);
	}
	
	public String getTemplatecatalog() {
		return  (String)this.get("templatecatalog");
	}
	/**
	 * Returns defaultValue when p accepts v, otherwise f applied to v; f is never called for a
	 * value the predicate accepts.
	 */
	private <R> R defaultIfNull(Predicate<Object> p, Object v,R defaultValue, Function<Object, R> f) {
		if(p.test(v)) {
			return defaultValue;
		}
		return f.apply(v);
	}

	/**
	 * 需要写入数据库的字段
	 */
	public boolean isIncludeField(Object key){
		// Adds the listed keys to the inherited rule; per the comment above these are the fields
		// written to the database.
		return super.isIncludeField(key) ||
				SCENARIO.equals(key)||
				YEAR.equals(key)||
				PERIOD.equals(key)||
				MODEL.equals(key)||
				PROCESS.equals(key)||
				AUDIT_TRAIL.equals(key)||
				COMMEMB_ENTRY.equals(key)||
				SPREAD_MEMB_ENTRY.equals(key);
	}

	@Override
	public String getCommonDataEntityNumber() {
		// Gives "bcm_rptadjust.commembentry"; the spread variant below gives
		// "bcm_rptadjust.spreadmembentry".
		return "bcm_rptadjust" + "." + COMMEMB_ENTRY;
	}

	@Override
	public String getSpreadDataEntityNumber() {
		return "bcm_rptadjust" + "." + SPREAD_MEMB_ENTRY;
	}
	
	public boolean isRADJ() {
		// True whenever OrgRelaProcessMembPool does not class the process as a relation process,
		// which includes a null process if that check returns false for it.
		return !OrgRelaProcessMembPool.isRelaProcess(this.getProcess());
	}

}
