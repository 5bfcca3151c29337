/*
 * Supplies the report-template catalog tree and the dimension members and properties that selected
 * report templates refer to. Catalog queries are limited to template-catalog types. Data queries
 * first drop templates listed in bcm_extmodelref, then restrict results to the chosen catalog
 * nodes. For scopes, each template id becomes a TemplateModel, and its rptData is deserialized
 * into a SpreadManager so both the model entries and the spread's dynamic base-point lines can be
 * walked. Members flagged custom feed getDimPropertyScope and the rest feed
 * getRelationDimMemScope, all grouped by dimension number through putDim2MembId2Ranges.
 */
package kd.fi.bcm.business.erp.model;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.CustomProperty;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.twotier.ERPModuleEnum;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 *  报表模板类型数据获取
 *
 */
public class ReportTemplateModuleData implements ERPModuleData {

    /**
     * Set once in the constructor; only its getpEntity is used here, to name the catalog entity
     * for tree queries.
     */
    ERPModuleEnum erpModuleEnum;

    public ReportTemplateModuleData(ERPModuleEnum erpModuleEnum) {
        this.erpModuleEnum = erpModuleEnum;
    }

    @Override
    public ERPModuleEnum getERPModuleEnum() {
        return erpModuleEnum;
    }

    @Override
    public void addCatalogSpecialFilter(QFilter commonFilter) {
        // 只查询模板分类
        commonFilter.and(TemplateCatalogTypeEnum.getTemplateCalcog());
    }

    @Override
    public void addDataSpecialFilter(QFilter commonFilter, List<Long> nodes) {
        // 附表不显示
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "bcm_extmodelref", "id,template", commonFilter.toArray());
        // The reference query runs with the filter as received, before the id and catalog
        // conditions below are appended to the same object.
        List<Long> noIncludes = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("template")).collect(Collectors.toList());
        // Skips the not-in condition when no template is referenced, so no empty list is added to
        // the filter.
        if (!noIncludes.isEmpty()) {
            commonFilter.and("id", "not in", noIncludes);
        }
        commonFilter.and("templatecatalog", "in", nodes);
    }

    @Override
    public DynamicObjectCollection getTreeData(QFilter lastFilter) {
        return QueryServiceHelper.query(
                erpModuleEnum.getpEntity(), "id,name,number,parent", lastFilter.toArray());
    }

    @Override
    public void setRootName(TreeNode catalog) {
        catalog.setText(ResManager.loadKDString("模板分类", "AbstractTemplateTreePlugin_0",
                "fi-bcm-formplugin", new Object[]{}));
    }

    @Override
    public Map<String, List<Pair<Long, Integer>>> getRelationDimMemScope(long modelId, List<Long> dataIds) {
        // Results from all templates merge into one map; a member met in several templates or
        // places is added once per occurrence, with no deduplication.
        Map<String, List<Pair<Long, Integer>>> dim2MembId2Ranges = new HashMap<>(16);
        for (Long dataId : dataIds) {
            TemplateModel tmpModel = TemplateUtil.getTemplateModel(dataId);
            for (ViewPointDimensionEntry viewEntry : tmpModel.getViewPointDimensionEntries()) {
                // Viewpoint entries take no scope from the entry; their member id is stored with the
                // fixed VALUE_10 range.
                putDim2MembId2Ranges(dim2MembId2Ranges,
                        viewEntry.getDimension().getNumber(), viewEntry.getMember().getId(), RangeEnum.VALUE_10.getValue());
            }
            // Page members carry their own scope, unlike viewpoint members.
            for (PageDimensionEntry pageEntry : tmpModel.getPageDimensionEntries()) {
                for (Member member : pageEntry.getMembers()) {
                    putDim2MembId2Ranges(dim2MembId2Ranges,
                            pageEntry.getDimension().getNumber(), member.getId(), member.getScope());
                }
            }
            for (FilterDimensionEntry filterEntry : tmpModel.getFilterDimensionEntries()) {
                List<FilterDimMember> members = filterEntry.getMembers();
                for (FilterDimMember member : members) {
                    // Custom filter members are property-based and are collected by
                    // getDimPropertyScope instead.
                    if (!member.isCustom()) {
                        putDim2MembId2Ranges(dim2MembId2Ranges,
                                filterEntry.getDimension().getNumber(), member.getId(), member.getScope());
                    }
                }
            }
            for (AreaRangeEntry rangeEntry : tmpModel.getAreaRangeEntries()) {
                for (RowDimensionEntry rowDimEntry : rangeEntry.getRowDimEntries()) {
                    for (Member member : rowDimEntry.getMembers()) {
                        putDim2MembId2Ranges(dim2MembId2Ranges,
                                rowDimEntry.getDimension().getNumber(), member.getId(), member.getScope());
                    }
                }
                for (ColDimensionEntry colDimEntry : rangeEntry.getColDimEntries()) {
                    for (Member member : colDimEntry.getMembers()) {
                        putDim2MembId2Ranges(dim2MembId2Ranges,
                                colDimEntry.getDimension().getNumber(), member.getId(), member.getScope());
                    }
                }
            }
            // Dynamic-row settings exist only in the serialized spread data, so it is deserialized
            // to reach base points and their member settings.
            SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(tmpModel.getRptData());
            for (PositionInfo posInfo : spreadManager.getAreaManager().getPostionInfoSet()) {
                for (BasePointInfo basePoint : posInfo.getBasePoints()) {
                    for (BasePointInnerLineInfo lineInfo : basePoint.getBasePointInnerLineInfo()) {
                        IDimMember addOfMember = lineInfo.getMemberAddOf();
                        // A line without an add-of member is skipped; when one is present, it is
                        // recorded with the fixed VALUE_10 range.
                        if (addOfMember != null) {
                            putDim2MembId2Ranges(dim2MembId2Ranges,
                                    addOfMember.getDimension().getNumber(), addOfMember.getId(), RangeEnum.VALUE_10.getValue());
                        }
                        for (DynaMembScopeInfo membScope : lineInfo.getDynaMembScopes()) {
                            // Dynamic member scopes use rangeId as the range value; custom ones
                            // are left for getDimPropertyScope.
                            if (!membScope.isCustom()) {
                                putDim2MembId2Ranges(dim2MembId2Ranges,
                                        membScope.getMember().getDimension().getNumber(), membScope.getMember().getId(), membScope.getRangeId());
                            }
                        }
                    }
                }
            }
        }
        return dim2MembId2Ranges;
    }

    /**
     * 按维度编码归集成员id及范围
     */
    private void putDim2MembId2Ranges(Map<String, List<Pair<Long, Integer>>> dim2MembId2Ranges, String dimNum, long dimMembId, int range) {
        // putIfAbsent returns null when it has just stored a new one-element list, so the pair is
        // appended only when a list already existed, which adds it exactly once per call. Example:
        // the first call for dimension A with member 1 stores [(1, r)]; a second call for A with
        // member 2 gets that list back and appends, giving [(1, r), (2, r)].
        List<Pair<Long, Integer>> membId2Ranges = dim2MembId2Ranges.putIfAbsent(dimNum, Lists.newArrayList(Pair.onePair(dimMembId, range)));
        if (membId2Ranges != null) {
            membId2Ranges.add(Pair.onePair(dimMembId, range));
        }
    }

    @Override
    public Map<String, List<Pair<Long, Integer>>> getDimPropertyScope(long modelId, List<Object> dataIds) {
        // Counterpart of getRelationDimMemScope for property-based scope: it reads the same filter
        // entries and spread lines but keeps only the custom ones, and adds page property entries.
        Map<String, List<Pair<Long, Integer>>> dim2MembId2Ranges = new HashMap<>(16);
        for (Object dataId : dataIds) {
            TemplateModel tmpModel = TemplateUtil.getTemplateModel(dataId);
            for (PageDimPropEntry pagePropEntry : tmpModel.getPagePropEntries()) {
                // Both the page property entry's id and each of its custom property ids are stored
                // under the entry's dimension with the fixed VALUE_10 range.
                putDim2MembId2Ranges(dim2MembId2Ranges, pagePropEntry.getDimension().getNumber(),
                        pagePropEntry.getId(), RangeEnum.VALUE_10.getValue());
                for (CustomProperty property : pagePropEntry.getCustomProperties()) {
                    putDim2MembId2Ranges(dim2MembId2Ranges, pagePropEntry.getDimension().getNumber(),
                            property.getId(), RangeEnum.VALUE_10.getValue());
                }
            }
            for (FilterDimensionEntry filterEntry : tmpModel.getFilterDimensionEntries()) {
                List<FilterDimMember> members = filterEntry.getMembers();
                for (FilterDimMember member : members) {
                    if (member.isCustom()) {
                        // For custom filter members, the attached property's id and scope are
                        // recorded instead of the member's own.
                        MembProperty membProperty = member.getMembProperty();
                        putDim2MembId2Ranges(dim2MembId2Ranges,
                                filterEntry.getDimension().getNumber(), membProperty.getId(), membProperty.getScope());
                    }
                }
            }
            // The spread data is deserialized again per template because this method does not
            // share state with getRelationDimMemScope.
            SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(tmpModel.getRptData());
            for (PositionInfo posInfo : spreadManager.getAreaManager().getPostionInfoSet()) {
                for (BasePointInfo basePoint : posInfo.getBasePoints()) {
                    for (BasePointInnerLineInfo lineInfo : basePoint.getBasePointInnerLineInfo()) {
                        for (DynaMembScopeInfo membScope : lineInfo.getDynaMembScopes()) {
                            // Only custom dynamic scopes are taken here, the complement of the
                            // check in getRelationDimMemScope.
                            if (membScope.isCustom()) {
                                putDim2MembId2Ranges(dim2MembId2Ranges, membScope.getMember().getDimension().getNumber(),
                                        membScope.getMember().getId(), membScope.getRangeId());
                            }
                        }
                    }
                }
            }
        }
        return dim2MembId2Ranges;
    }

}
