/*
 * Static helpers for rows of the bcm_dynamicstockratio entity: querying group-level rows, listing
 * query fields, mapping change types to their real types, and building new rows from a
 * DynamicStockNode. iteratorDynamicStockNode numbers detail rows and then group rows with one
 * running sequence, which is the seqnum that loadGroupChangeTypeRelation sorts by. Periods are
 * two-element Date arrays of start and end, read by index in comparePeriod and isCurPeriod.
 */
package kd.fi.bcm.business.invest.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.DynamicStockNode;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 动态股比辅助方法
 */
public class InvDynamicStockRatioHelper {

    private static final String DYNAMIC_STOCK_RATIO = "bcm_dynamicstockratio";

    private InvDynamicStockRatioHelper() {
    }

    /**
     * 层级最深（level最大）的节点
     */
    public static List<IDNumberTreeNode> findHighLevel(List<IDNumberTreeNode> nodes) {
        // Starting at Integer.MIN_VALUE lets the first node always set the level; an empty list
        // gives an empty result. E.g. levels 2, 3, 3 yield the two level-3 nodes in input order.
        int maxLevel = Integer.MIN_VALUE;
        List<IDNumberTreeNode> result = new ArrayList<>();
        for (IDNumberTreeNode node : nodes) {
            if (node.getLevel() > maxLevel) {
                maxLevel = node.getLevel();
                result.clear();
                result.add(node);
            } else if (node.getLevel() == maxLevel) {
                result.add(node);
            }
        }
        return result;
    }

    /**
     * 按期间结束日比较两个期间（[开始日, 结束日]）
     */
    public static int comparePeriod(Date[] period, Date[] otherPeriod) {
        // Only end dates are compared, so two periods with the same end compare as 0 whatever
        // their starts.
        return period[1].compareTo(otherPeriod[1]);
    }

    /**
     * 日期是否在期间（含首尾）内
     */
    public static boolean isCurPeriod(Date[] periodScope, Date date) {
        // Both bounds count as inside, so a date equal to the start or the end gives true; a null
        // date gives false.
        return date != null && !date.before(periodScope[0]) && !date.after(periodScope[1]);
    }

    /**
     * 合并节点下组变动类型层级的动态股比
     */
    public static DynamicObjectCollection loadGroupChangeTypeRelation(long scenarioId, long yearId, long periodId,
            List<?> statuses, Collection<Long> mergeIds, String selectFields) {
        QFBuilder qf = new QFBuilder("scenario", "=", scenarioId);
        qf.add("year", "=", yearId);
        qf.add("period", "=", periodId);
        qf.add("status", "in", statuses);
        qf.add("merge", "in", mergeIds);
        qf.add("level", "=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());
        // Rows come back ordered by seqnum, the sequence iteratorDynamicStockNode writes.
        return QueryServiceHelper.query(DYNAMIC_STOCK_RATIO, selectFields, qf.toArray(), "seqnum");
    }

    public static DynamicObjectCollection loadGroupChangeTypeRelation(long scenarioId, long yearId, long periodId,
            List<?> statuses, Long mergeId, String selectFields) {
        return loadGroupChangeTypeRelation(scenarioId, yearId, periodId, statuses,
                Collections.singletonList(mergeId), selectFields);
    }

    /**
     * 投资关系计算动态股比所需字段
     */
    public static List<String> getInvShareRelaSelectField() {
        // A new mutable list on every call, so a caller may add fields without changing what other
        // callers get.
        return new ArrayList<>(Arrays.asList("id", "shareholder.number", "investeecompany.number", "invchangetype",
                "invchangetype.number", "investdate", "dseq", "sharescale", "changescale"));
    }

    /**
     * 组织业务变动记录所需字段（changetype、bizeffdate 为别名）
     */
    public static Set<String> getChangeTypeBizSelectField() {
        // The aliases let callers read the change type and effective date as changetype and
        // bizeffdate.
        return new LinkedHashSet<>(Arrays.asList("id", "number", "bizchangerds.changetype as changetype",
                "bizchangerds.bizeffdate as bizeffdate"));
    }

    /**
     * 变动类型范围：编码或其关联变动类型属于给定类型的全部变动类型编码
     */
    public static Set<String> resolveBizTypeScope(long modelId, Collection<String> changeTypes) {
        // Starts from the given codes and adds each type whose real type is one of them. E.g.
        // given A, where B's real type is A, the scope is A and B. The step is one level only: a
        // type whose real type is B is not added.
        Set<String> scope = new LinkedHashSet<>(changeTypes);
        for (ChangeTypeModel model : InvestServiceHelper.getInvChangetypeModel(modelId).values()) {
            if (changeTypes.contains(model.getRealChangeType())) {
                scope.add(model.number());
            }
        }
        return scope;
    }

    /**
     * 把变动类型字段换算成其关联（实际）变动类型的查询字段，别名为alias
     */
    public static String getBizTypeScopeFieldStr(long modelId, String field, String alias) {
        StringBuilder cases = new StringBuilder();
        for (Map.Entry<String, ChangeTypeModel> e : InvestServiceHelper.getInvChangetypeModel(modelId).entrySet()) {
            String real = e.getValue().getRealChangeType();
            // Types whose real type is null or themselves need no branch, since the else keeps the
            // field value.
            if (real != null && !real.equals(e.getKey())) {
                // Single quotes are doubled so codes stay inside their SQL string literals.
                cases.append(" when ").append(field).append(" = '").append(e.getKey().replace("'", "''"))
                        .append("' then '").append(real.replace("'", "''")).append("'");
            }
        }
        // With no mapped types the plain field is aliased, so no empty case expression is
        // produced. Otherwise field f with type X of real type Y gives case when f = 'X' then 'Y'
        // else f end as alias.
        if (cases.length() == 0) {
            return field + " as " + alias;
        }
        return "case" + cases + " else " + field + " end as " + alias;
    }

    /**
     * 依次生成节点的动态股比行：每条变动记录一行明细，每种变动类型一行汇总
     */
    public static void iteratorDynamicStockNode(DynamicStockNode node, BiConsumer<String, DynamicObject> consumer) {
        // One counter spans both loops, so group rows number on after the details; two details and
        // one group get 1, 2 and 3.
        int seq = 0;
        for (DynamicStockNode.StockInfo info : node.getDetails()) {
            DynamicObject dy = newRatio(info, InvDynamicStockRatioConstant.LevelEnum.detail.getCode(), ++seq);
            consumer.accept(info.changeType, dy);
        }
        for (DynamicStockNode.StockInfo info : node.getGroupByChangeType()) {
            DynamicObject dy = newRatio(info, InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode(), ++seq);
            consumer.accept(info.changeType, dy);
        }
    }

    private static DynamicObject newRatio(DynamicStockNode.StockInfo info, Object level, int seq) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(DYNAMIC_STOCK_RATIO);
        dy.set("level", level);
        dy.set("seqnum", seq);
        dy.set("invchangetype", info.changeTypeId);
        dy.set("investdate", info.investDate);
        BigDecimal open = info.openScale;
        dy.set("openscale", open);
        dy.set("changescale", info.changeScale);
        dy.set("sharescale", info.shareScale);
        // The confirmed ratios start equal to the computed ones.
        dy.set("confirmopenscale", open);
        dy.set("confirmchangescale", info.changeScale);
        dy.set("confirmsharescale", info.shareScale);
        return dy;
    }
}
