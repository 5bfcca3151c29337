/*
 * Serves equity draft data to the two-tier ERP module framework: catalog queries keep paper
 * template catalogs and top-level nodes, data queries keep templates in the selected catalogs, and
 * the tree root is labelled as the template category.
 */
package kd.fi.bcm.business.erp.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.twotier.ERPModuleEnum;

public class EquityDraftModuleData implements ERPModuleData{
    ERPModuleEnum erpModuleEnum;
    public EquityDraftModuleData(ERPModuleEnum erpModuleEnum) {
        this.erpModuleEnum=erpModuleEnum;
    }

    @Override
    public ERPModuleEnum getERPModuleEnum() {
        return erpModuleEnum;
    }

    @Override
    public void addCatalogSpecialFilter(QFilter commonFilter) {
        // The OR is built inside one QFilter so the AND applies to the whole pair: a catalog
        // passes if it is a paper template catalog or has parent id 0.
        commonFilter.and(new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType()).or("parent.id", "=", 0));
    }

    @Override
    public void addDataSpecialFilter(QFilter commonFilter, List<Long> nodes) {
        // Keeps only rows whose template catalog is among the selected nodes.
        commonFilter.and("templatecatalog","in",nodes);
    }

    @Override
    public DynamicObjectCollection getTreeData(QFilter lastFilter) {
        // Tree rows come from the enum's parent entity with id, name, number and parent.
        return QueryServiceHelper.query(erpModuleEnum.getpEntity(),"id,name,number,parent",lastFilter.toArray());
    }

    @Override
    public void setRootName(TreeNode catalog) {
        // Label comes from the resource bundle.
        catalog.setText(ResManager.loadKDString("模板分类", "AbstractTemplateTreePlugin_0", "fi-bcm-formplugin"));
    }
}
