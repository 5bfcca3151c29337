/*
 * Serves dimension-member data to the two-tier ERP module framework. getTreeData flattens the
 * module's parent entity rows into a two-level tree under a synthetic root. getDimPropertyScope
 * groups selected (dimension, member, scope) tuples by dimension, expands each member by its
 * scope, collects the custom property values of the matched members, and maps them to ids of
 * defined property values. The filter hooks add nothing.
 */
package kd.fi.bcm.business.erp.model;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.twotier.ERPModuleEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class DimMemberModuleData implements ERPModuleData{
    ERPModuleEnum erpModuleEnum;
    public DimMemberModuleData(ERPModuleEnum erpModuleEnum) {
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

    }

    @Override
    public DynamicObjectCollection getTreeData(QFilter lastFilter) {
        DynamicObjectCollection treeData = new DynamicObjectCollection();
        // Rows come from the enum's parent entity, ordered by dseq.
        DynamicObjectCollection query = QueryServiceHelper.query(erpModuleEnum.getpEntity(), "id,name,shortnumber,number", lastFilter.toArray(), "dseq");

        DynamicObject root = BusinessDataServiceHelper.newDynamicObject(erpModuleEnum.getEntity());
        // The synthetic root has id 0 and an empty parent; each child below uses parent "0" so it
        // hangs directly under it.
        root.set("id", 0L);
        root.set("number", "Process");
        root.set("name", "");
        root.set("parent", "");
        treeData.add(root);

        for (DynamicObject object : query) {
            DynamicObject temp = BusinessDataServiceHelper.newDynamicObject(erpModuleEnum.getEntity());
            // Ids are stored as strings.
            temp.set("id", object.getString("id"));
            temp.set("number", object.getString("number"));
            // Display text is name plus short number, e.g. "Cash" and "CS" give "Cash(CS)".
            temp.set("name", String.format("%s(%s)", object.getString("name"), object.getString("shortnumber")));
            temp.set("parent", "0");
            treeData.add(temp);
        }
        return treeData;
    }

    @Override
    public void setRootName(TreeNode catalog) {

    }

    @Override
    public AbstractTreeNode<Object> getOrgTree(long modelId) {
        return ERPModuleData.super.getOrgTree(modelId);
    }

    @Override
    public Map<String, List<Pair<Long, Integer>>> getDimPropertyScope(long modelId, List<Object> dataId) {
        Map<String, List<Pair<Long, Integer>>> dimPropertyMap = new HashMap<>(16);
        // id + 维度num
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<String,List<Pair<Long,Integer>>> dimMemMap=new HashMap<>();
        // Only Tuple entries are used: p1 is the dimension number, p2 the member id, p3 the scope;
        // e.g. ("A",1,3) and ("A",2,1) give A -> [(1,3),(2,1)].
        for (Object o : dataId) {
            if (o instanceof Tuple) {
                Tuple<String,Long,Integer> tuple=(Tuple)o;
                dimMemMap.computeIfAbsent(tuple.p1,k -> Lists.newArrayList()).add(Pair.onePair(tuple.p2,tuple.p3));
            }
        }
        for(Map.Entry<String,List<Pair<Long,Integer>>> entry:dimMemMap.entrySet()) {
            // Collects property values across all members of one dimension, so a value is queried
            // once however many members share it.
            Set<String> pros=new HashSet<>();
            Set<String> dimensionProp = MemberReader.getDimensionProp(modelNum, entry.getKey());
            String entityNum = MemberReader.getEntityNumberByDim(modelNum, entry.getKey());
            for (Pair<Long, Integer> pair : entry.getValue()) {
                IDNumberTreeNode node = MemberReader.findMemberById(modelId, entityNum, pair.p1);
                // The range item expands the member by its scope; matchItems calls the callback
                // for each member it matches.
                MembRangeItem rangeItem = new MembRangeItem(entityNum, node.getId(), node.getLongNumber(), node.getNumber(), pair.p2, false, modelId);
                rangeItem.matchItems(e->{
                    for (String prop : dimensionProp) {
                        // The matched member is looked up again once per property, and that
                        // property's value is read from it.
                        IDNumberTreeNode scopeNode = MemberReader.findMemberById(modelId, entityNum, e.getId());
                        pros.add(scopeNode.getCustomPropVal(prop));
                    }
                });
            }
            // Dimensions whose matched members yield no property values add no entry and skip the
            // query.
            if(!pros.isEmpty()) {
                QFBuilder qfBuilder=new QFBuilder("model", "=", modelId);
                Long dimId = MemberReader.getDimensionIdByNum(modelId, entry.getKey());
                qfBuilder.and(new QFilter("dimension","=",dimId));
                qfBuilder.and(new QFilter("number","in",pros));
                QueryServiceHelper.query("bcm_definedpropertyvalue","id",qfBuilder.toArray()).forEach(dyn->{
                    // Each matching defined property value id is added with the fixed scope
                    // VALUE_10.
                    dimPropertyMap.computeIfAbsent(entry.getKey(), k -> Lists.newArrayList()).add(Pair.onePair(dyn.getLong("id"), RangeEnum.VALUE_10.getValue()));
                });

            }
        }
        return dimPropertyMap;
    }
}
