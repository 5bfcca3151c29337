/*
 * Defines the contract each two-tier ERP module provider fulfils: filters for the catalog and data
 * queries, the tree data and root label, plus optional template tree, organization tree and scope
 * lookups. Optional members return null or an empty map unless overridden, and getLastData reads
 * the entity and property names from getERPModuleEnum.
 */
package kd.fi.bcm.business.erp.model;

import com.google.common.base.Joiner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.twotier.ERPModuleEnum;

public interface ERPModuleData {
    /**
     * An interface field is implicitly static final, so this stays null; implementations must
     * override getERPModuleEnum or getLastData dereferences null.
     */
    ERPModuleEnum erpModuleEnum=null;
    default ERPModuleEnum getERPModuleEnum(){
        return erpModuleEnum;
    }

    void addCatalogSpecialFilter(QFilter commonFilter);

    void addDataSpecialFilter(QFilter commonFilter, List<Long> nodes);

    /**
     * 获取这个实体的所有树数据，root(0),模板(0)
     * @param lastFilter
     * @return
     */
    DynamicObjectCollection getTreeData(QFilter lastFilter);

    void setRootName(TreeNode catalog);

    default AbstractTreeNode<Object> getTempTree(long modelId) {
        return null;
    }

    default AbstractTreeNode<Object> getOrgTree(long modelId) {
        return null;
    }

    /**
     * 按条件查询实体的id及模块属性
     * @param lastFilter
     * @return
     */
    default DynamicObjectCollection getLastData(QFilter lastFilter) {
        // The select list is "id" followed by the module's props, e.g. props [a, b] give "id,a,b".
        return QueryServiceHelper.query(getERPModuleEnum().getEntity(),"id,"+ Joiner.on(",").join(getERPModuleEnum().getProps()),lastFilter.toArray());
    }

    default Map<String, List<Pair<Long,Integer>>> getRelationDimMemScope(long modelId, List<Long> dataId) {
        // Default is an empty immutable map, so callers must not add to it.
        return Collections.emptyMap();
    }

    default Map<String, List<Pair<Long,Integer>>> getDimPropertyScope(long modelId,List<Object> dataId) {
        return Collections.emptyMap();
    }
}
