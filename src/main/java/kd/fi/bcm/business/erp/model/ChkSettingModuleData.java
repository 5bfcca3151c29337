/*
 * Supplies check-formula-setting data to the two-tier ERP module framework. It narrows a setting
 * query to rules linked to the selected nodes, builds a report template tree for a model, and
 * turns chosen formula settings into per-dimension member scopes. getRelationDimMemScope and
 * getDimPropertyScope both feed getRelationMap, which loads each setting into a ChkFormulaModel
 * and collects (member id, scope) pairs by dimension number. The only state is the module enum
 * given at construction.
 */
package kd.fi.bcm.business.erp.model;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.ChkMember;
import kd.fi.bcm.business.chkcheck.model.MemberRangeEntry;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.erp.TwoTierERPHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberTypeEnum;
import kd.fi.bcm.common.enums.twotier.ERPModuleEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

public class ChkSettingModuleData implements ERPModuleData{
    /**
     * Module identity passed in by the creator and returned by getERPModuleEnum in place of the
     * interface's constant null.
     */
    ERPModuleEnum erpModuleEnum;
    public ChkSettingModuleData(ERPModuleEnum erpModuleEnum) {
        this.erpModuleEnum=erpModuleEnum;
    }

    @Override
    public ERPModuleEnum getERPModuleEnum() {
        return erpModuleEnum;
    }

    @Override
    public void addCatalogSpecialFilter(QFilter commonFilter) {

    }

    @Override
    public void addDataSpecialFilter(QFilter commonFilter, List<Long> nodes) {
        // With no selected nodes the filter is left untouched, so no id restriction is added at
        // all.
        if(nodes.isEmpty()) {
            return;
        }else {
            // Starts from the node ids themselves, so the final id filter keeps these ids as well
            // as any setting ids added below.
            Set<Long> res = new HashSet<>(nodes);
            // Ids of all settings that match the filter before this narrowing; only their entry
            // rows are read below.
            DynamicObjectCollection doc= QueryServiceHelper.query("bcm_chkformulasetting","id",commonFilter.toArray());
            // 查询条件下的id
            Set<String> ids = new HashSet<>();
            for (DynamicObject obj : doc) {
                ids.add(obj.getString("id"));
            }
            // 其实基本不会是空
            if (CollectionUtils.isEmpty(ids)) {
                return;
            }
            // Ids are joined into a literal IN list, e.g. {7, 9} becomes "7,9" inside the SQL.
            String str = String.join(",",ids);
            // 仅查询这两列
            String sql = "SELECT FID,FBASEDATAID FROM t_bcm_chkformulaentry where fid in ("+str+")";
            DBRoute BCM_DB_Router = DBRoute.of("bcm");
            // try-with-resources closes the DataSet even if reading a row throws.
            try (DataSet dataset = DB.queryDataSet("CheckUpChkListPlugin.initSetId2TemIds", BCM_DB_Router, sql)) {
                if (dataset != null) {
                    while (dataset.hasNext()) {
                        Row dataRow = dataset.next();
                        // 一旦报表包含在树中，则这个规则加入筛选条件
                        if (res.contains(dataRow.getLong("FBASEDATAID"))){
                            res.add(dataRow.getLong("FID"));
                        }
                    }
                }
            }
            // Narrows the caller's filter in place to the collected node and setting ids.
            commonFilter.and("id","in",res);
        }
    }

    @Override
    public DynamicObjectCollection getTreeData(QFilter lastFilter) {
        return null;
    }

    @Override
    public void setRootName(TreeNode catalog) {

    }

    @Override
    public AbstractTreeNode<Object> getTempTree(long modelId) {
        //获取相关模板及相关目录树
        QFilter thisFilter = new QFilter("model", "=", modelId);

        //只获取报表
        thisFilter.and(new QFilter("templatetype", "not in", Lists.newArrayList(TemplateTypeEnum.MSN.getType() + "", TemplateTypeEnum.OTHERWP.getType() + "")));
        // Together with the type exclusion above, only templates with status '1' reach the tree.
        thisFilter.and("status", "=", '1');

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add(TemplateCatalogTypeEnum.getTemplateCalcog());
        // Catalog rows for the template catalog types of this model, ordered by sequence, become
        // the tree skeleton.
        DynamicObjectCollection rootNodeList = QueryServiceHelper.query("bcm_templatecatalog", "id,name,number,parent,isleaf", qfBuilder.toArray(), "sequence");


        TemplateTreeNode root = new TemplateTreeNode("root", ResManager.loadKDString("全部", "ChkTreeBuilder_0", "fi-bcm-formplugin"));
        // The template filter is passed as a method reference, so the builder obtains the filter
        // array when it needs it.
        root = TreeBuilder.getTemplateTreeNew(rootNodeList, root, thisFilter::toArray, "2", null);
        root.SetIsOpened(true);
        return root;
    }

    @Override
    public AbstractTreeNode<Object> getOrgTree(long modelId) {
        // Delegates to the interface default, which returns null.
        return ERPModuleData.super.getOrgTree(modelId);
    }

    @Override
    public Map<String, List<Pair<Long, Integer>>> getRelationDimMemScope(long modelId, List<Long> dataId) {
        // false selects dimension-bound members plus members referenced by V formulas.
        return getRelationMap(modelId, dataId, false);
    }

    @Override
    public Map<String, List<Pair<Long, Integer>>> getDimPropertyScope(long modelId, List<Object> dataId) {
        // Entries that are not numbers are dropped, e.g. [5L, "x", 7] becomes [5, 7].
        List<Long> result = new ArrayList<>();
        for (Object o : dataId) {
            if (o instanceof Number) {
                result.add(((Number) o).longValue());
            }
        }
        return getRelationMap(modelId, result, true);
    }

    public Map<String, List<Pair<Long, Integer>>> getRelationMap(long modelId, List<Long> dataId,boolean isCustom) {
        // Keyed by dimension number; duplicate pairs across settings are not merged.
        Map<String, List<Pair<Long, Integer>>> map = new HashMap<>(16);
        DynamicObject[] dynamicObjects = ChkCheckServiceHelper.batchGetDynamicObjects("bcm_chkformulasetting", dataId);
        // Member data for all settings is fetched in one batch and shared by every
        // loadDynaObj2Model call below.
        Map<String, Map<Long, DynamicObject>> memberMap = ChkCheckServiceHelper.batchGetMemberDataForLoadDynaObj2Model(Arrays.asList(dynamicObjects));
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Maps short dimension numbers to full numbers for resolving V formula references.
        Map<String, String> numberMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        for (DynamicObject formula : dynamicObjects) {
            ChkFormulaModel chkFormulaModel = new ChkFormulaModel();
            chkFormulaModel.loadDynaObj2Model(formula, memberMap, false);
            for (MemberRangeEntry memerge : chkFormulaModel.getMemberRangeEntries()) {
                String number = memerge.getDimension().getNumber();
                // A list is created for every dimension in a range entry, even if no member passes
                // the test below.
                List<Pair<Long, Integer>> pairs = map.computeIfAbsent(number, k -> new ArrayList<>());
                for (ChkMember mem : memerge.getAllMembProperties()) {
                    // Acts as an exclusive-or: with isCustom false only members whose bound type
                    // is DIMENSION are kept; with isCustom true only the other bound types are
                    // kept.
                    if((isCustom&&!ChkMemberTypeEnum.DIMENSION.getMemberType().equals(mem.getMembboundtype()))||(ChkMemberTypeEnum.DIMENSION.getMemberType().equals(mem.getMembboundtype())&&!isCustom)) {
                        pairs.add(Pair.onePair(mem.getId(), mem.getScope()));
                    }
                }

            }
            // V references in the left and right formulas are only added in the non-custom case,
            // into the same map.
            if(!isCustom) {
                List<String> formulas = new ArrayList<>(10);
                formulas.addAll(ChkFormulaServiceHelper.getVList(chkFormulaModel.getLeftformula()));
                formulas.addAll(ChkFormulaServiceHelper.getVList(chkFormulaModel.getRightformula()));
                for (String formulaStr : formulas) {
                    TwoTierERPHelper.addVFormulaPair(formulaStr, numberMap, map, modelNum);
                }
            }
        }
        return map;
    }
}
