/*
 * Serves equity template data to the two-tier ERP module framework: catalog queries keep
 * investment catalogs and top-level nodes, data queries keep templates in the selected catalogs
 * plus catalog 0, and the tree root is labelled as the template category.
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

public class EquityTemplateModuleData implements ERPModuleData{
    ERPModuleEnum erpModuleEnum;
    public EquityTemplateModuleData(ERPModuleEnum erpModuleEnum){
        this.erpModuleEnum=erpModuleEnum;
    }
    @Override
    public ERPModuleEnum getERPModuleEnum() {
        return erpModuleEnum;
    }

    @Override
    public void addCatalogSpecialFilter(QFilter commonFilter) {
        // A catalog passes if it has the investment catalog type or parent id 0; the OR is grouped
        // before the AND.
        commonFilter.and(new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.INVCATALOG.getType()).or("parent.id", "=", 0));
    }

    @Override
    public void addDataSpecialFilter(QFilter commonFilter, List<Long> nodes) {
        // Adds 0 to the caller's list in place, so the list must be mutable, the caller sees the
        // change, and a repeated call adds 0 again.
        nodes.add(0L);
        commonFilter.and("templatecatalog","in",nodes);
    }

    @Override
    public DynamicObjectCollection getTreeData(QFilter lastFilter) {
        // Tree rows come from the enum's parent entity with id, name, number and parent.
        return QueryServiceHelper.query(erpModuleEnum.getpEntity(),"id,name,number,parent",lastFilter.toArray());
    }

    @Override
    public void setRootName(TreeNode catalog) {
        catalog.setText(ResManager.loadKDString("模板分类", "AbstractTemplateTreePlugin_0", "fi-bcm-formplugin"));
    }
}
