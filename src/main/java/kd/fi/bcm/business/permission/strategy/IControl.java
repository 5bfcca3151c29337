/*
 * Member-scope matching shared by permission control strategies. An implementation supplies
 * matchItems, which feeds each member in a MembBaseItem's scope to a consumer, and
 * buildFilterByScope; the default methods build number sets on top of matchItems.
 * isMatchPermission keeps a per-thread map from item key to matched numbers and tests one member
 * id against it. The intercompany variants load through the common cache under the item's version
 * key and drop ids that ICVersionServiceHelper reports as invalid for that version.
 */
package kd.fi.bcm.business.permission.strategy;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.CollectionUtil;

/**
 * @Description 公共类
 */
public interface IControl {

    /**
     * 判断根据number进行权限验证
     * @param pitem
     * @param cpId
     * @return
     */
    default boolean isMatchPermission(MembBaseItem pitem, Object cpId){
        // The map comes from ThreadCache under "matchCache", so numbers collected for one item key
        // are reused by later calls on the same thread instead of running matchItems again.
        Map<String, Set<Object>> map = ThreadCache.get("matchCache", HashMap::new);
        String cacheKey = pitem.genKey(null);
        if(!map.containsKey(cacheKey)){
            Set<Object> ids = Sets.newHashSetWithExpectedSize(8);
            // Only member numbers are stored, not ids, so the check below must first turn cpId
            // into a number.
            matchItems(pitem, c->ids.add(c.number));
            map.put(cacheKey, ids);
        }
        // The model id and cpId go through toString and Long.parseLong, so any numeric wrapper or
        // numeric string is accepted for either.
        String  num= MemberReader.findMemberById(Long.parseLong(pitem.getModelId().toString()), pitem.getEntityNum(), Long.parseLong(cpId.toString())).getNumber();
        return map.get(cacheKey).contains(num);
    }



    /**
     * Core hook for implementations: passes each member in the item's scope to the consumer; every
     * default method here builds on it.
     */
    void matchItems(MembBaseItem item, Consumer<SimpleItem> consumer);


    default Set<String> matchItem4UnmodifiableSet(MembBaseItem pitem) {
        // The loader collects the numbers from matchItems and wraps them as unmodifiable; whether
        // it runs or a stored set is returned is decided by PermControlCacheHelper.matchItemSets.
        return PermControlCacheHelper.matchItemSets(pitem, () -> {
            Set<String> members = new HashSet<>(16);
            matchItems(pitem, m -> members.add(m.number));
            return Collections.unmodifiableSet(members);
        });
    }
    QFilter buildFilterByScope(MembBaseItem item);

    /**
     * @description 经管权限域获取,增减获取同个版本对应的内部往来id-number集合信息
     * @param item
     * @param consumer
     * @param  param
     */
    default void matchItem4Ic(MembBaseItem item, Consumer<SimpleItem> consumer, VersionParam param){
        // The default ignores the version parameter and matches the same members as matchItems;
        // version-aware filtering happens in the two set methods below.
        matchItems(item,consumer);
    }

    /**
     * @description 经管权限域获取,增减获取同个版本对应的内部往来id-number集合信息
     * @param item
     * @param param
     */
    default Set<String> matchItem4IcUnmodifiableSet(MembBaseItem item, VersionParam param) {
        // Cached under the item's version key, so each item and version pair is loaded once
        // through the common cache.
        return  GlobalCacheServiceHelper.getOrLoadFromCommonCache(item.genVersionKey(param), ()-> {
            //同个版本下ic无效的ID - 含父节点
            Set<Long> ids = ICVersionServiceHelper.getInvalidIdByParent(param);
            Set<Object> allIds = new HashSet<>( 128);
            // Ids are collected as Object, so removeAll below drops only entries equal to one of
            // the Long ids returned as invalid.
            matchItems(item, m -> allIds.add(m.getId()));
            //ic无效的ID - 抛差集
            allIds.removeAll(ids);
            // When nothing matched, or every matched id was invalid, an empty set is returned
            // before the dimension's nodes are scanned.
            if(CollectionUtil.isEmpty(allIds)){
                return new HashSet<>(0);
            }
            // Ids are turned back into numbers by scanning every cached node of the entity
            // dimension; for example, matched {101, 102, 103} minus invalid {102} keeps the
            // numbers of nodes 101 and 103.
            Collection<IDNumberTreeNode> values = MemberReader.getAllNodeFromCache(item.getEntityNum(), item.getModelId()).values();
            Set<String> validNums = values.stream().filter(x->allIds.contains(x.getId())).map(x->x.getNumber()).collect(Collectors.toSet());
            return Collections.unmodifiableSet(validNums);
        });
    }

    /**
     * @description 经管权限域获取,增减获取同个版本对应的内部往来id-number集合信息(ICEntity+ICOEntity)
     * @param item
     * @param param  版本维度信息
     */
    default Set<String> matchItem4IcUnmodifiableSet_All(MembBaseItem item, VersionParam param) {
        // The "_All" suffix keeps this result apart from matchItem4IcUnmodifiableSet's entry for
        // the same item and version.
        return  GlobalCacheServiceHelper.getOrLoadFromCommonCache(item.genVersionKey(param) + "_All", ()->{
            String modelNum = MemberReader.findModelNumberById(item.getModelId());
            // ICEntity
            Long icID = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(),"ICEntity").getId();
            // ICOEntity
            Long icOID= MemberReader.findMemberByNumber(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(),"ICOEntity").getId();
            // The caller's parent id is saved because param is reused for both lookups below and
            // is set back to it afterwards.
            long spId = param.getParentId();
            //组装成员为ICEntity
            param.setParentId(icID);
            //同个版本下ic无效的ID - 含父节点
            Set<Long> icIDs = ICVersionServiceHelper.getInvalidIdByParent(param);
            //组装成员为ICOEntity
            param.setParentId(icOID);
            // Same query with the parent switched to ICOEntity; the invalid ids of both parents
            // are merged below so one pass removes both.
            Set<Long> icoIds = ICVersionServiceHelper.getInvalidIdByParent(param);
            //重置成员
            param.setParentId(spId);
            //准备比较 ---- 合并ICEntity 和 ICOEntity
            Set<Long> allInvalidIds = new HashSet<>(icIDs.size() + icoIds.size());
            allInvalidIds.addAll(icIDs);
            allInvalidIds.addAll(icoIds);
            Set<Object> allIds = new HashSet<>( 128);
            matchItems(item, m -> allIds.add(m.getId()));
            // Unlike the single-parent method, this emptiness check runs before invalid ids are
            // removed, so matches that are all invalid still reach the loop and yield an empty
            // unmodifiable set.
            if(CollectionUtil.isEmpty(allIds)){
                return new HashSet<>(0);
            }
            Map<Long, IDNumberTreeNode> allNodes = MemberReader.getAllNodeFromCache(item.getEntityNum(), item.getModelId());
            Set<String> validNums = new HashSet<>(allIds.size());
            //差集
            for(Object id : allIds){
                // Ids with no node in the dimension are skipped as well as invalid ones, so the
                // result holds only numbers of existing, valid members.
                IDNumberTreeNode node = allNodes.get(id);
                if(node!=null && !allInvalidIds.contains(node.getId())){
                    validNums.add(node.getNumber());
                }
            }
            return Collections.unmodifiableSet(validNums);
        });
    }

}
