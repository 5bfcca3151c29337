/*
 * Represents one row of an investment elimination template, copied from a platform record into
 * plain fields. load2Model takes the full path, which also reads the floating dimensions and the
 * dimscope rows and builds a DimFloatScopePackage from them. load2ModelFromSheetSet reads fewer
 * fields and chooses its rule text by whether ruleexpr is filled. Both paths fill otherDimSetting
 * from a fixed list of optional dimension fields. The private constructor means instances come
 * only from these two factories.
 */
package kd.fi.bcm.business.invest.elimination.model;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fs.util.StringUtils;
import kd.fi.bcm.business.adjust.formula.model.DimFloatScopePackage;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.CollectionUtil;

public class InvElimTemplateEntry implements ITransfer {
	/**
	 * These field names are checked on each record, and each non-null one adds an entry keyed by
	 * its dimension number.
	 */
	private static List<String> otherDimKeys = Lists.newArrayList("datasource","multigaap","userdefine1","userdefine2","userdefine3","userdefine4","userdefine5","userdefine6");
	
	private String acct;
	private long acctId;
	private String changeType;
	private long changeTypeId;
	private String audittrail;
	private long audittrailId;
	private String mycompany;
	private Long mycompanyId;
	private String IcCompany;
	private Long IcCompanyId;
	/**
	 * Set to 0 when ruleexpr has text and 1 otherwise, in both load paths.
	 */
	private int dc = 0;
	private String ruleExpression;
	private Map<String, Pair<Long, String>> otherDimSetting;// 其余维度配置
	private boolean isSection = false;
	private long entryId;
	private boolean isBalanceLine = false;
	private int drcrdirect = 0;// 余额方向
	/**
	 * Both load paths set this to 1 when entitycomb is null, and isFillInvestCompany is true only
	 * for 1.
	 */
	private int entityType = 1;// 范围
	/**
	 * Starts at 0, but both load paths set it to 1 when the record's seq is null.
	 */
	private int seq = 0;//顺序号
	/**
	 * Only trans2Model fills this, so it stays null after load2ModelFromSheetSet.
	 */
	private Set<Long> floatScopeSet;
	private String description;//合并单元格备注信息源
	private DimFloatScopePackage dimFloatScopePackage;

	/**
	 * Keeps callers on the load factories, and otherDimSetting starts as an empty map rather than
	 * null.
	 */
	private InvElimTemplateEntry() {
		otherDimSetting = new HashMap<String, Pair<Long, String>>();
	}
	
	public String getAcct() {
		return acct;
	}
	
	public Long getMycompanyId() {
		return mycompanyId;
	}

	public void setMycompanyId(Long mycompanyId) {
		this.mycompanyId = mycompanyId;
	}

	public Long getIcCompanyId() {
		return IcCompanyId;
	}

	public void setIcCompanyId(Long icCompanyId) {
		IcCompanyId = icCompanyId;
	}

	public String getChangeType() {
		return changeType;
	}

	public String getMycompany() {
		return mycompany;
	}

	public String getAudittrail() {
		return audittrail;
	}

	public void setAudittrail(String audittrail) {
		this.audittrail = audittrail;
	}

	public long getAudittrailId() {
		return audittrailId;
	}

	public void setAudittrailId(long audittrailId) {
		this.audittrailId = audittrailId;
	}

	public boolean isFillInvestCompany() {
		return entityType == 1;
	}

	public String getIcCompany() {
		return IcCompany;
	}

	public long getAcctId() {
		return acctId;
	}

	public long getChangeTypeId() {
		return changeTypeId;
	}

	public int getDc() {
		return dc;
	}

	public boolean isSection() {
		return isSection;
	}
	
	public int getDrcrdirect() {
		return drcrdirect;
	}

	public String getRuleExpression() {
		return ruleExpression;
	}

	public long getEntryId() {
		return entryId;
	}

	public Map<String, Pair<Long, String>> getOtherDimSetting() {
		return otherDimSetting;
	}

	public boolean isBalanceLine() {
		return isBalanceLine;
	}

	public int getSeq() {
		return seq;
	}
	
	public void setSeq(int seq) {
		this.seq = seq;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setDimFloatScopePackage(DimFloatScopePackage dimFloatScopePackage){
		this.dimFloatScopePackage = dimFloatScopePackage;
	}

	public DimFloatScopePackage getDimFloatScopePackage(){
		return this.dimFloatScopePackage;
	}

	@Override
	public void trans2Model(long modelId, DynamicObject entry) {
		entryId = entry.getLong("id");
		// Collects the dimension ids marked as floating, which transDimFloatScopePackage then uses
		// to filter the dimscope rows.
		floatScopeSet = entry.getDynamicObjectCollection("floatscope").stream().map(p->p.getLong("fbasedataid.id")).collect(Collectors.toSet());
		acct = entry.getString("account.number");
		acctId = entry.getLong("account_id");
		drcrdirect = entry.getInt("account.drcrdirect");
		changeType = entry.getString("changetype.number");
		changeTypeId = entry.getLong("changetype_id");
		audittrail = entry.getString("audittrail.number");
		audittrailId = entry.getLong("audittrail_id");
		mycompany = entry.getString("mycompany.number");
		mycompanyId = entry.getLong("mycompany_id");

		IcCompany = entry.getString("internalcompany.number");
		IcCompanyId = entry.getLong("internalcompany_id");
		// dc follows ruleexpr here, but ruleExpression is always read from ruleexprsource.
		dc = StringUtils.isNotEmpty(entry.getString("ruleexpr")) ? 0 : 1;
		ruleExpression = entry.getString("ruleexprsource");
		// A rule whose trimmed, lower-cased text starts with bn, such as " BN(...)", marks a
		// balance line, so the rule text must not be null.
		isBalanceLine = ruleExpression.trim().toLowerCase(Locale.ENGLISH).startsWith("bn");
		isSection = entry.getBoolean("segcalculate");
		entityType = entry.get("entitycomb") == null ? 1 : entry.getInt("entitycomb");
		seq = entry.get("seq") == null ? 1 : entry.getInt("seq");
		description = entry.getString("description");
		// Order matters, because floatScopeSet must be filled above before
		// transDimFloatScopePackage filters on it.
		transOtherDimensionInfo(entry);
		transDimFloatScopePackage(modelId,entry);
	}
	private void transDimFloatScopePackage(long modelId,DynamicObject entry){
		// Uses the thread-cached scheme of this model to turn dimension ids into Dimension
		// objects.
		SchemeContext ctx = SchemeContext.getInstanceThreadCahce(modelId);
		DimFloatScopePackage rowFloatScopePackage = new DimFloatScopePackage();
		entry.getDynamicObjectCollection("dimscope").forEach(dimscope -> {
			if(CollectionUtil.isEmpty(floatScopeSet) || floatScopeSet.contains(dimscope.getLong("dimension.id"))){//未启用浮动维度，则默认全部
				Dimension dimension = ctx.getDimensionById(dimscope.getLong("dimension.id"));
				// Rows are grouped per dimension, so two member rows for the same dimension add
				// two ranges to one DimensionScope.
				DimensionScope dimensionScope = rowFloatScopePackage.getFloatScope().computeIfAbsent(dimension,
						a -> new DimensionScope(modelId+"", dimension));
				dimensionScope.addDimeMemRange(dimscope.getLong("dimensionmember"),dimscope.getInt("scope"));
			}
		});
		// Replaces any previous package with the one built from this record.
		setDimFloatScopePackage(rowFloatScopePackage);
	}

	public void trans2ModelFromSheetSet(DynamicObject entry) {
		entryId = entry.getLong("id");
		acct = entry.getString("account.number");
		acctId = entry.getLong("account_id");
		drcrdirect = entry.getInt("account.drcrdirect");
		changeType = entry.getString("changetype.number");
		changeTypeId = entry.getLong("changetype_id");
		audittrail = entry.getString("audittrail.number");
		audittrailId = entry.getLong("audittrail_id");
		mycompany = entry.getString("mycompany.number");
		mycompanyId = entry.getLong("mycompany_id");

		IcCompany = entry.getString("internalcompany.number");
		IcCompanyId = entry.getLong("internalcompany_id");
		dc = StringUtils.isNotEmpty(entry.getString("ruleexpr")) ? 0 : 1;
		// Here the rule text follows dc, taking ruleexpr when filled and ruleexprdept otherwise,
		// and no float scope or segcalculate is read.
		ruleExpression = dc == 0 ? entry.getString("ruleexpr") : entry.getString("ruleexprdept");
		isBalanceLine = ruleExpression.trim().toLowerCase(Locale.ENGLISH).startsWith("bn");
		entityType = entry.get("entitycomb") == null ? 1 : entry.getInt("entitycomb");
		seq = entry.get("seq") == null ? 1 : entry.getInt("seq");
		description = entry.getString("description");
		transOtherDimensionInfo(entry);
	}

	/**
	 * 载入维度信息
	 * @param entry
	 */
	private void transOtherDimensionInfo(DynamicObject entry) {
		DynamicObject dyna = null;
		for (String dim : otherDimKeys) {
			if (entry.get(dim) != null) {
				dyna = entry.getDynamicObject(dim);
				// A present field is read as a member object keyed by its own dimension number, so
				// two fields of one dimension keep only the later one.
				otherDimSetting.put(dyna.getString("dimension.number"), Pair.onePair(dyna.getLong("id"), dyna.getString("number")));
			}
		}
	}
	
	public static InvElimTemplateEntry load2ModelFromSheetSet(long modelId,DynamicObject dyna) {
		InvElimTemplateEntry entry = new InvElimTemplateEntry();
		entry.trans2ModelFromSheetSet(dyna);
		return entry;
	}
	
	public static InvElimTemplateEntry load2Model(long modelId, DynamicObject dyna) {
		InvElimTemplateEntry entry = new InvElimTemplateEntry();
		entry.trans2Model(modelId,dyna);
		return entry;
	}

	public Set<Long> getFloatScopeSet() {
		return floatScopeSet;
	}

	public boolean isFloat(){
		return !CollectionUtil.isEmpty(floatScopeSet);
	}

}
