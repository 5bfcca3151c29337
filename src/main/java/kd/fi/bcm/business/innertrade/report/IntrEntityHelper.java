/*
 * Builds the set of subordinate organisations of a consolidation entity that take part in
 * inner-trade elimination, and finds the shared ancestor of two '!'-separated long numbers.
 * getSortEntity resolves the parent node and loads its descendants through getAllChildIds. It then
 * narrows them by effective-version records and the merge-structure table, and groups them by
 * change type. The result is memoised through BcmThreadCache. checkCommonParentEntity and
 * getCommonParentEntity work only on the given strings and share no state.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class IntrEntityHelper {
    /**
     * 获取公司合并树的有序集合
     */
    public static Map<String, Set<Long>> getSortEntity(Long modelId, Long scenarioId, Long yearId, Long periodId, Pair<String, String> mergeEntity) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode parentNode = MemberReader.findMemberByLongNumber(modelNum, DimTypesEnum.ENTITY.getNumber(), mergeEntity.p2);
        // The cache key is scenario, year, period and parent node id only. modelId and
        // mergeEntity.p1 are not part of it, so two calls that agree on those four values get the
        // same map back.
        return BcmThreadCache.get("getSortEntityForIntr",scenarioId,yearId, periodId,parentNode.getId(),()-> {
            IDNumberTreeNode yearMember = MemberReader.findMemberById(modelId, "bcm_fymembertree", yearId);
            FilterOrgStructParam orgParam = new FilterOrgStructParam(modelId, scenarioId, yearMember.getNumber(), periodId);
            orgParam.setFrom(FilterOrgStructParam.FROM_CHECKELIM);
            Table<String, String, Boolean> mergeStructTable = InvestServiceHelper.getMergeStructInfoSetting(modelId, scenarioId, yearId, periodId);//取合并结构映射下的关系
            Set<Long> children = getAllChildIds(modelId, scenarioId, yearId, periodId, mergeEntity.p2);//所有子节点
            Set<Long> effectiveOrgIds = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(orgParam, children).keySet();//过滤生效记录后的组织id
            //增加合并结构的过滤,只取属于合并结构的组织参与抵消
            effectiveOrgIds.removeIf(orgId -> {
                // A child is removed only when the table holds an explicit false for its (parent
                // number, own number) pair. A missing entry returns null and keeps the
                // organisation.
                IDNumberTreeNode child = BcmThreadCache.findNodeById(modelNum,"Entity",orgId);
                Boolean isMergeStruct = mergeStructTable.get(child.getParent().getNumber(), child.getNumber());
                return isMergeStruct != null && !isMergeStruct;
            });
            // Runs after the merge-structure pruning, so it works on the already pruned id set. An
            // empty HashBasedTable is passed as its table argument.
            EntityVersioningUtil.dealNonEffectiveChildren(modelId, children, effectiveOrgIds, HashBasedTable.create(), true);//处理并添加不满足生效条件的组织
            Map<String, Set<Long>> resultMap = EntityVersioningUtil.sortOrgByChangeType(modelNum, parentNode.getNumber(), effectiveOrgIds, orgParam.getEffRecordDictionary());//对组织树按变更动作排序
            // Removing first and then calling computeIfAbsent always creates a fresh set. The
            // parent's number therefore maps to exactly one id, the parent's own, whatever
            // sortOrgByChangeType put there.
            resultMap.remove(parentNode.getNumber());//去除父节点
            resultMap.computeIfAbsent(parentNode.getNumber(),k -> Sets.newHashSet())
                    .add(parentNode.getId());//为parent节点加入成员
            return resultMap;
        });
    }

    /**
     * 获取合并单位的所有含下级单位
     */
    private static Set<Long> getAllChildIds(Long modelId, Long scenarioId, Long yearId, Long periodId, String entityLongNumber) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        // An organisation qualifies when it is an inner org, or, outside the HW app, when it is a
        // non-leaf node.
        QFilter qFilter = new QFilter("isinnerorg", "=", Boolean.TRUE);//包含内部单位
        if(!ConfigServiceHelper.isHwApp()){
            qFilter.or("isleaf", "=", Boolean.FALSE);
        }
        qfBuilder.add(qFilter);
        qfBuilder.add("isexchangerate", "=", Boolean.FALSE);
        // The trailing "!" limits matches to true descendants. For "A!B", the row "A!B!C" matches,
        // but "A!B" itself and a sibling such as "A!BC" do not.
        QFilter longNumberFilter = new QFilter("longnumber", "like", entityLongNumber + "!%");
        qfBuilder.add(longNumberFilter);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id,longnumber,number,isleaf,isinnerorg",qfBuilder.toArray());
        CheckUtil.filterInnerInternalCompany(modelId,scenarioId,yearId,periodId, doc);//过滤掉内部单位的非内部单位
        // Ids are collected into a set, so duplicate rows collapse to one id.
        return doc.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
    }


    /**
     * 判断公司是否为各公司的共同上级单位
     * @param commontEntity 共同上级，长编码
     * @param longNum1 公司1长编码
     * @param longNum2 公司2长编码
     */
    public static boolean checkCommonParentEntity(String commontEntity,String longNum1,String longNum2){
        // A null in any argument returns false. Otherwise the check is a string comparison, for
        // example "A" against getCommonParentEntity("A!B!C", "A!B!D"), which gives "A!B" and so
        // returns false.
        if(commontEntity!=null && longNum1!=null && longNum2!=null){
            return commontEntity.equals(getCommonParentEntity(longNum1,longNum2));
        }
        return false;
    }

    /**
     * 获取多个公司的上级组织
     */
    public static String getCommonParentEntity(String longNum1,String longNum2){
        String[] split1 = longNum1.split("!");
        String[] split2 = longNum2.split("!");
        int length = Math.min(split2.length, split1.length);
        // Segments are compared position by position up to the shorter length, and the loop stops
        // at the first mismatch.
        List<String> comParent = new ArrayList<>(length - 1);//比较长度要减一，否则比较结果返回的是公司
        for (int i = 0; i < length; ++i) {
            if (split1[i].equals(split2[i])) {
                comParent.add(split1[i]);
            } else {
                break;
            }
        }
        int s = comParent.size();
        // If every compared segment matched, one number equals the other or is its descendant, so
        // the last segment is dropped to move up one level. For "A!B!C" and "A!B" the shared
        // prefix is [A,B], its size equals the length 2, and the result is "A". For "A!B!C" and
        // "A!B!D" the shared prefix is [A,B] with length 3, so the result stays "A!B". A single
        // shared root such as "A" is kept because s must exceed 1. Different roots yield an empty
        // string.
        if (length == s && s > 1) {//以下级作为参照物的上级组织，这种需要向上提升
            comParent.remove(comParent.size() - 1);
        }

        return String.join("!", comParent);
    }

}
