/*
 * Declares the extension-data functions that business rule scripts call, each taking the rule's
 * IOutline as its context. Queries return an ExtendResultSet or a script object, and single values
 * come back as a BigDecimal or Object. Writes are collected into a SaveCommand or a list of
 * InvEDSaveComInfo, which the matching save overload takes. The overloads that take investOrg,
 * investedOrg, ownType, isCustomed and mergeOrg address rows by those values instead of by an
 * XDMScopeInfo.
 */
package kd.fi.bcm.business.bizrule.extendscript.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.computing.model.WhenFilterItem;

/**
 * 业务规则拓展数据函数服务
 */
public interface IBizRuleExtFuncService {

    ScriptObject getXDMSet(Object[] args, int argsNum, IOutline outline);

    String[] xSyn(IOutline outline, Map<String, Object> hashMap, Object[] params);

    void xRuns(IOutline outline, ScriptAllMemberExtDimensionNode node, XDMScopeInfo xdmScopeInfo, String[] expressions);

    /**
     * Takes a data model number and a scope. getColSumSetResult instead takes an ExtendsModel and
     * an extra QFilter.
     */
    ExtendResultSet getColSumSet(IOutline outline, String number, String dataModelNum, XDMScopeInfo xdmScopeInfo);

    ExtendResultSet getColSumSetResult(IOutline outline, String number, XDMScopeInfo xdmScopeInfo,
                                       ExtendsModel extendsModel, QFilter specialFilter);

    void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap,
                     String datamodelNum, Object value, String colNumber, XDMScopeInfo xdmScopeInfo);

    /**
     * Takes a SaveCommand from an earlier call and returns a SaveCommand, the type that
     * save(IOutline, SaveCommand) accepts.
     */
    SaveCommand insertRow(IOutline outline, String datamodelNum, SaveCommand oldSaveCommand, String colNumbers, Object[] values);

    void copy(IOutline outline, String dataModelNum, String tarATCode, String ctxDimStr, SaveCommand oldSaveCommand);

    void save(IOutline outline, SaveCommand saveCommand);

    /**
     * Overload for the InvEDSaveComInfo list that the investment-relation insertRow also receives.
     */
    void save(IOutline outline, List<InvEDSaveComInfo> saveCommand);

    void batchInsertRows(IOutline outline, String datamodelNum, long datamodelId, long extGroupId,
                         String colNumbers, Object[] values, int count);

    void delRows(IOutline outline, String datamodelNum, XDMScopeInfo xdmScopeInfo);

    BigDecimal getColSum(IOutline outline, String number, String dataModelNum, XDMScopeInfo xdmScopeInfo);

    /**
     * Returns an array, while the investment-relation getColValue returns a single Object and also
     * takes a dimension map.
     */
    Object[] getColValue(IOutline outline, long id, String number, String datamodelNum, XDMScopeInfo xdmScopeInfo);

    WhenFilterItem when(IOutline outline, Object[] args);

    void xCopy(IOutline outline, Object[] args);

    void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap,
                     String dataModelNum, Object value, String colNumber, String investOrg, String investedOrg,
                     String ownType, boolean isCustomed, String mergeOrg);

    void insertRow(IOutline outline, String dataModelNum, List<InvEDSaveComInfo> saveCommands, String investOrg,
                   String investedOrg, String ownType, String columns, Object[] values, boolean isCustomed,
                   String mergeOrg);

    void delRows(IOutline outline, String dataModelNum, String investOrg, String investedOrg, String ownType,
                 boolean isCustomed, String mergeOrg);

    Object getColValue(IOutline outline, long id, String number, String dataModelNum, String investOrg,
                       String investedOrg, String ownType, boolean isCustomed, Map<String, String> dimMap, String mergeOrg);
}
