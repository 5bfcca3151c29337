/*
 * Indexes linkage items so that a source data row can be matched to the target-side items of the
 * same linkage. Construction sorts the given items into two maps. Items not of TARGET type are
 * expanded over their account range and filed under account number, change type number and linkage
 * id. Items not of SOURCE type are filed per linkage id. A search looks up the row's account and
 * change type and checks the remaining linkage dimensions of each candidate; for the first match
 * in each linkage, every non-source item of that linkage in another group goes to the consumer.
 */
package kd.fi.bcm.business.adjust.newlink.model;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.epm.epbs.common.util.StringUtils;
import kd.fi.bcm.business.adjust.model.scope.DimensionVersionScope;
import kd.fi.bcm.business.adjust.model.scope.FilterCondition;
import kd.fi.bcm.business.adjust.newlink.LinkServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;

/**
 * 联查配置
 */
public class LinkageConfiguration {

    /**
     * 所属配置池
     */
    private final LinkageConfigurationPool pool;
    /**
     * 联查源端字典
     * [科目编码, 变动类型编码：{ 联查ID：[联查项] }]
     */
    private final Table<String, String, Map<Long, List<LinkageItem>>> srcDictionary = HashBasedTable.create();

    /**
     * Linkage id to its items whose type is not SOURCE, in load order; these are what the consumer
     * receives once an item of the same linkage matches on the source side. An item whose type is
     * neither SOURCE nor TARGET is filed both here and in srcDictionary.
     */
    private final Map<Long, List<LinkageItem>> tarLinkTable = Maps.newHashMap();


    /**
     * The pool must be assigned before the dictionary is built, because building reads the model
     * id from it.
     */
    LinkageConfiguration(LinkageConfigurationPool pool, Map<Long, List<LinkageItem>> linkItems) {
        this.pool = pool;
        buildLinkageItemDictionary(linkItems);
    }


    /**
     * Searches the pool's common configuration first and then this one, both with the pool's
     * filter condition, so one call can feed the consumer items from both; nothing removes repeats
     * across the two.
     */
    public void searchTarLinkageItems(IDynamicObjectModel srcData, Consumer<LinkageItem> itemConsumer) {
        if (srcData == null || itemConsumer == null) {
            return;
        }
        getPool().getCommonConfiguration().searchTarLinkageItems(getPool().getFilterCondition(), srcData, itemConsumer);
        searchTarLinkageItems(getPool().getFilterCondition(), srcData, itemConsumer);
    }

    public void searchTarLinkageItems(FilterCondition filterCondition,
                                      IDynamicObjectModel srcData, Consumer<LinkageItem> itemConsumer) {
        if (srcData == null || itemConsumer == null) {
            return;
        }
        // 查询取数科目成员和变动类型信息，以此作为字典的索引，快速定位取数配置项
        String modelNum = MemberReader.findModelNumberById(getPool().getModelId());
        // The row's account and change type are resolved to member nodes in the pool's model;
        // their numbers are the two keys of srcDictionary.
        IDNumberTreeNode accNode = BcmThreadCache.findNodeById(
                modelNum, "Account", srcData.getBaseDataId("account"));
        IDNumberTreeNode ctNode = BcmThreadCache.findNodeById(
                modelNum, "ChangeType", srcData.getBaseDataId("changetype"));
        // 从源端字典中定位配置项集合（不存在则计算终止）
        Map<Long, List<LinkageItem>> srcItems = srcDictionary.get(accNode.getNumber(), ctNode.getNumber());
        if (srcItems == null || srcItems.isEmpty()) {
            return;
        }

        // 检查联查项是否匹配（科目和变动类型以外的联查维度）
        List<Dimension> toCheckDimList = (List<Dimension>) ThreadCache.get("searchTarLinkageItems_" + getPool().getModelId(), () -> {
            // The list is cached per thread and model, so the first call on a thread for a model
            // decides it for later calls there. Account and ChangeType are dropped because the
            // dictionary lookup has already matched them.
            List<Dimension> tmp = new ArrayList<>(LinkServiceHelper.queryLinkDimensionMap(getPool().getModelId()).values());
            tmp.removeIf(dim -> dim.getNumber().equals("Account") || dim.getNumber().equals("ChangeType"));
            return tmp;
        });
        // Resolves the row's member for each remaining dimension through the dimension's mapped
        // field, keyed by dimension number, so the matcher can fetch it per dimension.
        Map<String, IDNumberTreeNode> dimNodeMap = toCheckDimList.stream().collect(Collectors.toMap(Dimension::getNumber,
                dim -> BcmThreadCache.findNodeById(modelNum, dim.getNumber(), srcData.getBaseDataId(dim.getFieldmapped()))));

        srcItems.forEach((linkId, items) -> {
            // Only the first item in list order that passes the check counts for each linkage, and
            // list order follows the order in which items were registered.
            Optional<LinkageItem> linkageItemOp = items.stream().filter(linkageItem -> LinkServiceHelper.checkIsMatch(filterCondition,
                    linkageItem, toCheckDimList, false, dim -> dimNodeMap.get(dim.getNumber()))).findFirst();

            // 匹配到第一条源端之后，将同一联查中分组不同的非源端联查项交给消费者
            linkageItemOp.ifPresent(linkageItem -> {
                String groupNum = linkageItem.getGroupNum();
                List<LinkageItem> tarLinkItems = tarLinkTable.get(linkId);
                if (tarLinkItems == null) return;
                for (LinkageItem item : tarLinkItems) {
                    if (item == null) continue;
                    if (item.getLinkageType() == LinkageTypeEnum.SOURCE) continue;
                    // Items in the matched item's own group are skipped. For example, a linkage
                    // with a match in group A and targets in groups A and B yields only the B
                    // items.
                    if (!StringUtils.equals(groupNum, item.getGroupNum())) {
                        itemConsumer.accept(item);
                    }
                }
            });
        });
    }

    /**
     * 构建联查项字典，进行初步筛选聚合
     */
    public final void buildLinkageItemDictionary(Map<Long, List<LinkageItem>> linkItems) {
        // 非目标端联查项按科目范围展开后登记到源端字典，非源端联查项登记到目标表
        DimensionVersionScope accountDimScope = new DimensionVersionScope(pool.getModelId(),
                MemberReader.getDimensionIdByNum(pool.getModelId(), "Account"));
        linkItems.forEach((linkId, items) -> {
            items.forEach(item -> {
                // Leaf accounts use range VALUE_10 and other accounts VALUE_90. The item is then
                // registered under every account number the scope resolves to, so one item may sit
                // under many keys.
                if (item.getLinkageType() != LinkageTypeEnum.TARGET) {
                    IDNumberTreeNode accNode = item.getDimensionVal("Account");
                    IDNumberTreeNode ctNode = item.getDimensionVal("ChangeType");
                    // One scope object is reused for all items; clearing it drops the previous
                    // item's range so that account numbers do not pile up.
                    accountDimScope.clear();
                    accountDimScope.addDimMemRange(
                            accNode.getId(), accNode.isLeaf() ? RangeEnum.VALUE_10.getValue() :
                                    RangeEnum.VALUE_90.getValue(), ExceptEnum.APPLICABLE);
                    accountDimScope.getResolveScopeMemNumSet(null).forEach(accountNum -> {
                        Map<Long, List<LinkageItem>> linkMap = srcDictionary.get(accountNum, ctNode.getNumber());
                        if (linkMap == null) {
                            linkMap = Maps.newHashMap();
                            srcDictionary.put(accountNum, ctNode.getNumber(), linkMap);
                        }
                        // A key can gather several items for the same linkage id, in the order
                        // they arrive here.
                        linkMap.computeIfAbsent(linkId, id -> Lists.newArrayList()).add(item);
                    });
                }
                if (item.getLinkageType() != LinkageTypeEnum.SOURCE) {
                    tarLinkTable.computeIfAbsent(linkId, id -> Lists.newArrayList()).add(item);
                }
            });
        });
    }

    public LinkageConfigurationPool getPool() {
        return pool;
    }
}
