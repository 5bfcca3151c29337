/*
 * Collects the organization change-type records of one period for an investment calculation and
 * sorts them into two views. Each record passes through addOrgBizTypeRecord, which needs the
 * record's date to place it inside or outside the period window; getPeriodScope computes that
 * window once. Records that fall in the current period for effective organizations go onto a stack
 * that forEachBizType walks in the order they were added. Same-control additions and disposals are
 * grouped by entity number for forEachSameControlPair. Out-of-period same-control dates that the
 * group accepts are kept in noCurPeriodMap. setEfftiveOrgSet must be called before records are
 * added, because each add checks the set at that moment.
 */
package kd.fi.bcm.business.invest.changecase;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.BiConsumer;

import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;

public class OrgBizTypeArrayModel {
    private final AbstractContext ctx;
    private final Long periodId;
    /**
     * Start and end dates of the period, filled on first use by getPeriodScope and reused after
     * that.
     */
    private Date[] periodScope;
    /**
     * Null means no filter is in place, so every organization counts as effective.
     */
    private Set<Long> efftiveOrgSet;
    /**
     * key：组织id value：发生日期(非本期的同控记录)
     */
    private final Map<Long, Date> noCurPeriodMap = new HashMap<>();
    /**
     * Pairs of (organization id, real change type) for current-period records of effective
     * organizations; there is one entry per accepted record, so duplicates are kept.
     */
    private final Stack<Pair<Long, String>> orgBizTypeStack;
    //按组织编码分组的同控新增/处置记录
    private final Map<String, SameControlPairArrayStack> num2OrgBizPairMap = new LinkedHashMap<>(16);

    public OrgBizTypeArrayModel(AbstractContext ctx, Long periodId) {
        this.ctx = ctx;
        orgBizTypeStack = new Stack<>();
        this.periodId = periodId;
    }

    public void setEfftiveOrgSet(Set<Long> efftiveOrgSet) {
        this.efftiveOrgSet = efftiveOrgSet;
    }

    public boolean isEfftiveOrg(Long orgId) {
        return efftiveOrgSet == null || efftiveOrgSet.contains(orgId);
    }

    /**
     * Records without a date are dropped. Change types not found in the model's change-type map
     * are also dropped. A found type is used in its real form: for example, a current-period
     * record for an effective organization always goes onto the stack, and it also goes into a
     * same-control group if its real type is a same-control addition or disposal.
     */
    public void addOrgBizTypeRecord(Long bizOrgId, String bizType, Date occurrDate) {
        if (occurrDate == null) {
            return;
        }
        boolean isCurPeriod = InvDynamicStockRatioHelper.isCurPeriod(getPeriodScope(), occurrDate);
        ChangeTypeModel changeType = InvestServiceHelper.getInvChangetypeModel(ctx.getModelId()).get(bizType);
        if (changeType != null) {
            boolean isEfftiveOrg = isEfftiveOrg(bizOrgId);
            String realBizType = changeType.getRealChangeType();
            if (isEfftiveOrg && isCurPeriod) {
                orgBizTypeStack.push(Pair.onePair(bizOrgId, realBizType));
            }
            boolean newlyAdded = OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue().equals(realBizType);
            boolean disposal = OrgBizChangeTypeEnum.sameControlDisposal.getValue().equals(realBizType);
            // Same-control records are grouped when the organization is effective, with one
            // exception: a disposal dated outside the period is grouped even for a non-effective
            // organization.
            if ((newlyAdded || disposal)
                    && (isEfftiveOrg || (disposal && !isCurPeriod))) {//有效单位都处理，非本期的处置也处理
                IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", bizOrgId);
                // Groups are keyed by entity member number in the order each number first appears.
                // The date map is written only when the group's push returns true for an
                // out-of-period record, and a later accepted record for the same organization
                // overwrites the earlier date.
                if(num2OrgBizPairMap.computeIfAbsent(orgNode.getNumber(), a -> new SameControlPairArrayStack(ctx))
                        .push(bizOrgId, realBizType, occurrDate, isCurPeriod) && !isCurPeriod) {
                    noCurPeriodMap.put(bizOrgId, occurrDate);
                }
            }
        }
    }

    public void forEachBizType(BiConsumer<Long, String> action) {
        orgBizTypeStack.forEach(p -> {
            action.accept(p.p1, p.p2);
        });
    }

    /**
     * Visits the same-control groups in the order they were created and passes cslId to each
     * group.
     */
    public void forEachSameControlPair(long cslId, BiConsumer<Long, Long> action) {
        num2OrgBizPairMap.values().forEach(p -> {
            p.forEach(cslId, action);
        });
    }

    public Long getPeriodId() {
        return periodId;
    }

    /**
     * Computed from the context's model and fiscal year together with this model's period, then
     * cached.
     */
    public Date[] getPeriodScope() {
        if (periodScope == null) {
            periodScope = PeriodUtils.calcStartAndEndDate(ctx.getModelId(), ctx.getFyId(), periodId);
        }
        return periodScope;
    }

    public Map<Long, Date> getNoCurPeriodMap() {
        return noCurPeriodMap;
    }

}
