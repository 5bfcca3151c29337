/*
 * Serves dimension-property data to the two-tier ERP module framework: getTreeData lists the
 * model's dimensions as one level under a synthetic root, and addDataSpecialFilter limits property
 * rows to the selected dimensions. Catalog filtering and root naming do nothing.
 */
package kd.fi.bcm.business.erp.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.twotier.ERPModuleEnum;

public class DimPropertyModuleData implements ERPModuleData{
    ERPModuleEnum erpModuleEnum;
    public DimPropertyModuleData(ERPModuleEnum erpModuleEnum) {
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
        // The selected nodes are dimension ids from the tree below, so rows are limited to those
        // dimensions.
        commonFilter.and("dimension","in",nodes);
    }

    @Override
    public DynamicObjectCollection getTreeData(QFilter lastFilter) {
        DynamicObjectCollection treeData = new DynamicObjectCollection();
        // Dimensions are read from bcm_dimension whatever the enum holds, ordered by dseq.
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_dimension", "id,name,shortnumber,number", lastFilter.toArray(), "dseq");

        // Root has id 0 and an empty parent; every dimension row gets parent "0" to sit directly
        // under it.
        DynamicObject root = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        root.set("id", 0L);
        root.set("number", "Process");
        root.set("name", "");
        root.set("parent", "");
        treeData.add(root);

        for (DynamicObject object : query) {
            DynamicObject temp = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
            temp.set("id", object.getString("id"));
            temp.set("number", object.getString("number"));
            // Shows name with short number in parentheses, e.g. "Account(AC)".
            temp.set("name", String.format("%s(%s)", object.getString("name"), object.getString("shortnumber")));
            temp.set("parent", "0");
            treeData.add(temp);
        }
        return treeData;
    }

    @Override
    public void setRootName(TreeNode catalog) {

    }


}
