/*
 * Holds the state of one investment-sheet formula calculation line. This covers its cell position,
 * organization and holder/investee identifiers, rule expression, result value, error details and
 * elimination references. Most fields are public and also have accessors, and some getters
 * substitute defaults for null. A property map and a child-object list are created lazily to carry
 * extra data. clear() resets position and identity fields and drops both lazy containers so the
 * object can be reused. copy() returns a shallow clone.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.formula.model.DimFloatScopePackage;
import kd.fi.bcm.business.adjust.formula.model.ICalcLine;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateEntry;
import kd.fi.bcm.business.invest.elimination.model.RelaModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 投资无交互表格计算辅助类密封公式对象
 */
public class InvCalcLine implements Cloneable, ICalcLine {
	public ExpressStatus status;
	private List<DynamicObject> batchChildInvCalDynList;
	private Map<String, Object> _properties;
	public boolean isFromSpread = false;
	private String lineId;
	private DimFloatScopePackage dimFloatScopePackage;

	/**
	 * The stored value is cast unchecked to the caller's expected type, so a type mismatch only
	 * surfaces as a ClassCastException where the result is assigned. A missing key returns null
	 * because the map is created on demand.
	 */
	public <T> T getProperty(String key) {
		if(_properties == null){
			_properties = new HashMap<>(5);
		}
		return (T) _properties.get(key);
	}
	
	/**
	 * Creates the map on first write, sized for a handful of entries.
	 */
	public void setProperty(String key, Object value){
		if(_properties == null){
			_properties = new HashMap<>(5);
		}
		_properties.put(key, value);
	}
	public Integer row;// 行
	public Integer col;// 列
	public Long unitId;
	public Long excuteOrgId;// 公式所属组织ID
	public String unitNum;// 组织
	public String holder;
	public String invest;
	public Long holderId;
	public Long investId;
	public String catalog;
	public String relationType;
	public String ruleExpr;// 规则表达式
	public BigDecimal value;// 最终结果取值
	public String lastPeriod4V; // ytd
	public String laspPeriod4Esp; // mtd
	/**
	 * Starts at 0 and changes only through incrementOffset and resetOffSet.
	 */
	private Integer offset = 0; //偏移，拖拽左移或上移时有偏移量，需要控制计算次数
	private boolean hasPFormulaCell = false;
	private boolean isForceWalkPass = false;

	public String errorMsg;
	public long entryId;

	public Long elimEntryId;
	public RelaModel relaModel;
	public Pair relaType;
	public InvElimTemplateEntry entry;
	public String process;
	public String debugFormula;
	public boolean isCvtAlone = false;
	public int seq = 0;
	public boolean hasError = false;



	public long getEntryId() {
		return entryId;
	}

	public ExpressStatus getStatus() {
		return status;
	}

	public RelaModel getRelaModel() {
		return relaModel;
	}

	public Pair getRelaType() {
		return relaType;
	}

	public InvElimTemplateEntry getEntry() {
		return entry;
	}

	public int getSeq() {
		return seq;
	}

	public String getDebugFormula() {
		return debugFormula;
	}
	public void setHasError(boolean hasError){
		this.hasError = hasError;
	}
	public void setUnitId(Long unitId) {
		this.unitId = unitId;
	}

	public void setUnitNum(String unitNum) {
		this.unitNum = unitNum;
	}

	/**
	 * Unboxes with 0L for null, so a never-set unit and a cleared one (clear sets 0L) both read as
	 * 0.
	 */
	public long getUnitId() {
		return unitId == null ? 0L : unitId;
	}


	public void setExcuteOrgId(Long excuteOrgId) {
		this.excuteOrgId = excuteOrgId;
	}

	public Long getExcuteOrgId() {
		return excuteOrgId;
	}

	/**
	 * Returns "" rather than null, which is also what callers see after clear().
	 */
	public String getHolder() {
		return holder == null ? "" : holder;
	}

	public void setHolder(String holder) {
		this.holder = holder;
	}

	/**
	 * Same null-to-empty rule as getHolder.
	 */
	public String getInvest() {
		return invest == null ? "" : invest;
	}

	public void setInvest(String invest) {
		this.invest = invest;
	}

	public void setHolderId(Long holderId) {
		this.holderId = holderId;
	}

	public Long getHolderId() {
		return holderId;
	}

	public Long getInvestId() {
		return investId;
	}

	public void setInvestId(Long investId) {
		this.investId = investId;
	}

	public String getRuleExpr() {
		return ruleExpr;
	}

	public void setRuleExpr(String ruleExpr) {
		this.ruleExpr = ruleExpr;
	}

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
	}

	public String getLastPeriod4V() {
		return lastPeriod4V;
	}

	public void setLastPeriod4V(String lastPeriod4V) {
		this.lastPeriod4V = lastPeriod4V;
	}

	public String getLaspPeriod4Esp() {
		return laspPeriod4Esp;
	}

	public void setLaspPeriod4Esp(String laspPeriod4Esp) {
		this.laspPeriod4Esp = laspPeriod4Esp;
	}

	public Integer getOffset() {
		return  this.offset;
	}

	public void incrementOffset() {
		this.offset++;
	}

	public void resetOffSet() {
		this.offset = 0;
	}

	public Integer getRow() {
		return row;
	}

	public void setRow(Integer row) {
		this.row = row;
	}

	public Integer getCol() {
		return col;
	}

	public void setCol(Integer col) {
		this.col = col;
	}

	public boolean isHasPFormulaCell() {
		return hasPFormulaCell;
	}

	public boolean isForceWalkPass() {
		return isForceWalkPass;
	}

	public void setForceWalkPass(boolean forceWalkPass) {
		isForceWalkPass = forceWalkPass;
	}

	public void setHasPFormulaCell(boolean hasPFormulaCell) {
		this.hasPFormulaCell = hasPFormulaCell;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getRelationType() {
		return relationType;
	}

	public void setRelationType(String relationType) {
		this.relationType = relationType;
	}

	/**
	 * The clone is shallow: the copy shares the property map, the child list, relaModel, entry and
	 * other references with the original until one side replaces them.
	 */
	public InvCalcLine copy() {
		return this.clone();
	}

	@Override
	protected InvCalcLine clone() {
		try {
			// The class implements Cloneable, so Object.clone succeeds here. The catch only guards
			// the checked exception and would return a blank line.
			return (InvCalcLine) super.clone();
		} catch (CloneNotSupportedException e) {
			return new InvCalcLine();
		}
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	@Override
	public String getLineId() {
		return lineId;
	}

	@Override
	public void setLineId(String lineId) {
		this.lineId = lineId;
	}

	public boolean isFromSpread() {
		return isFromSpread;
	}

	/**
	 * Only position, period and identity fields and the two lazy containers are reset. status,
	 * value, ruleExpr, errorMsg, offset, lineId and the elimination fields keep their values.
	 */
	public void clear() {
		setLaspPeriod4Esp(null);
		setLastPeriod4V(null);
		// Row and column become 0, not null, and ids become 0L.
		setRow(0);
		setCol(0);
		setHolder(null);
		setInvest(null);
		setUnitNum(null);
		setUnitId(0L);
		setHolderId(0L);
		setInvestId(0L);
		// Nulling the map and list instead of emptying them leaves any clone that shares them
		// untouched.
		_properties = null;
		batchChildInvCalDynList = null;
	}
	public void setFromSpread(boolean fromSpread) {
		isFromSpread = fromSpread;
	}

	@Override
	public DimFloatScopePackage getDimFloatScopePackage() {
		return dimFloatScopePackage;
	}

	public void setDimFloatScopePackage(DimFloatScopePackage dimFloatScopePackage) {
		this.dimFloatScopePackage = dimFloatScopePackage;
	}

	public List<DynamicObject> getBatchChildInvCalDynList() {
		return batchChildInvCalDynList;
	}

	public void addInvCalDyn(DynamicObject invCalDyn) {
		// Ignores null objects and those whose "entity" value LongUtil.isvalidLong rejects. The
		// list therefore holds only entries that pass that check.
		if (invCalDyn == null || !LongUtil.isvalidLong(invCalDyn.get("entity"))) {
			return;
		}
		// Until the first accepted add, getBatchChildInvCalDynList returns null, not an empty
		// list.
		if(batchChildInvCalDynList == null){
			batchChildInvCalDynList = Lists.newArrayList();
		}
		batchChildInvCalDynList.add(invCalDyn);

	}
}
