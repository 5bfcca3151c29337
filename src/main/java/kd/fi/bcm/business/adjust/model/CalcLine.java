/*
 * Mutable holder for one formula line of an adjustment template calculation. It carries the line's
 * row and column, organisation, parsed status, debug text and computed value, plus template,
 * entry, spread manager and org tree node references. Its line id is built lazily from the
 * template number, organisation and row, and CalcLinePool uses it as the key that deduplicates
 * lines. Batch child templates contribute dynamic objects through addCalDyn.
 */
package kd.fi.bcm.business.adjust.model;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.adjust.formula.model.DimFloatScopePackage;
import kd.fi.bcm.business.adjust.formula.model.ICalcLine;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * @describe 调整公式行列表达式对象
 */
public class CalcLine implements Cloneable, ICalcLine {
    private static final Log logger = LogFactory.getLog(CalcLine.class);
    //批量子模版的动态对象集合
    private List<DynamicObject> batchChildInvCalDynList;
    /**
     * Cached once computed; changing org or row afterwards does not change it, only setLineId
     * does.
     */
    private String lineId;
    private DimFloatScopePackage dimFloatScopePackage;
    private Integer row;
    private Integer col;
    private Long orgId;
    private ExpressStatus status;
    private String debugFormula;
    private BigDecimal value;
    private String ruleExpr;
    private IDNumberTreeNode unitOrgTreeNode;
    private CommonAdjustTemplateModel tmp;
    private CommonTemplateEntry entry;
    private SpreadManager spreadManager;

    public CalcLine() {
    }

    public Long getOrgId() {
        return orgId;
    }

    /**
     * Shallow copy: the clone shares the template, entry, status and, if already created, the
     * batch child list. addCalDyn on either object then affects both.
     */
    public CalcLine clone() {
        try {
            return (CalcLine) super.clone();
        } catch (CloneNotSupportedException e) {
            logger.error(e);
            return new CalcLine();
        }
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getRuleExpr() {
        return ruleExpr;
    }

    public void setRuleExpr(String ruleExpr) {
        this.ruleExpr = ruleExpr;
    }

    public ExpressStatus getStatus() {
        return status;
    }

    public void setStatus(ExpressStatus status) {
        this.status = status;
    }

    public String getDebugFormula() {
        return debugFormula;
    }

    public void setDebugFormula(String debugFormula) {
        this.debugFormula = debugFormula;
    }

    public BigDecimal getValue() {
        return this.value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public CommonTemplateEntry getEntry() {
        return entry;
    }

    public void setEntry(CommonTemplateEntry entry) {
        this.entry = entry;
    }

    public void setTmp(CommonAdjustTemplateModel tmp) {
        this.tmp = tmp;
    }

    public CommonAdjustTemplateModel getTmp() {
        return tmp;
    }

    public void setUnitOrgTreeNode(IDNumberTreeNode unitOrgTreeNode) {
        this.unitOrgTreeNode = unitOrgTreeNode;
    }

    public IDNumberTreeNode getUnitOrgTreeNode() {
        return this.unitOrgTreeNode;
    }

    public void setSpreadManager(SpreadManager spreadManager) {
        this.spreadManager = spreadManager;
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public Integer getCol() {
        return this.col;
    }

    public Integer getRow() {
        return this.row;
    }

    public String getLineId() {
        if (lineId == null) {
            // Template number "T01", org 100 and row 5 give "T01#100#5". A null org or row appears
            // as "null", and a missing template throws a NullPointerException.
            lineId = getTmp().getNumber() + "#" + getOrgId() + "#" + getRow();
        }
        return lineId;
    }

    public void setLineId(String lineId) {
        this.lineId = lineId;
    }

    public DimFloatScopePackage getDimFloatScopePackage() {
        return dimFloatScopePackage;
    }

    public void setDimFloatScopePackage(DimFloatScopePackage dimFloatScopePackage) {
        this.dimFloatScopePackage = dimFloatScopePackage;
    }

    /**
     * 批量子模版模式下，获取对应子批量模版动态属性集合
     */
    public List<DynamicObject> getBatchChildCalDynList() {
        // The empty list returned for the null case is immutable. Otherwise the live list is
        // returned.
        return batchChildInvCalDynList == null ? Collections.emptyList() : batchChildInvCalDynList;
    }

    /**
     * 收集实体有效的动态对象
     */
    public void addCalDyn(DynamicObject calDyn) {
        // Skips null objects and any whose "entity" value LongUtil.isvalidLong rejects.
        if (calDyn == null || !LongUtil.isvalidLong(calDyn.get("entity"))) {
            return;
        }
        if (batchChildInvCalDynList == null) {
            batchChildInvCalDynList = Lists.newArrayList();
        }
        this.batchChildInvCalDynList.add(calDyn);
    }

}
