/*
 * Carries the keys of one dynamic-share calculation: model, scenario, year and period from the
 * base context, plus the share case and merge node set in chained calls. It answers lookups built
 * on those keys: the merge node member, an organisation's paths to the root, the period's start
 * and end dates, and the fixed time the run began. The period dates are computed once and cached.
 * addTag logs intermediate values only when debug logging is enabled.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * 投资架构（动态股比）计算上下文
 */
public class InvStructureContext extends AbstractContext {

    private static final Log log = LogFactory.getLog(InvStructureContext.class);

    /**
     * Fixed when the context is created, so curDate returns the same instant throughout one run.
     */
    private final Date curDate = new Date();
    private Long shareCaseId;
    private long mergeOrgId;
    private Date[] periodDates;

    public InvStructureContext(long modelId, long scenarioId, long yearId, long periodId) {
        super(modelId, scenarioId, yearId, periodId);
    }

    public Long getShareCaseId() {
        return shareCaseId;
    }

    public InvStructureContext setShareCaseId(Long shareCaseId) {
        this.shareCaseId = shareCaseId;
        return this;
    }

    public InvStructureContext setMergeOrgId(long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
        return this;
    }

    /**
     * 计算所在的合并节点
     */
    public IDNumberTreeNode queryMergeOrg() {
        return MemberReader.findEntityMemberById(getModelId(), mergeOrgId);
    }

    /**
     * 组织（含其共享节点）到根的路径
     */
    public OrgPathNode queryOrgPathNode(String orgNumber) {
        IDNumberTreeNode node = MemberReader.findEntityMemberByNum(getModelNum(), orgNumber);
        Set<IDNumberTreeNode> nodes = new LinkedHashSet<>();
        // An unknown number adds no node, so the returned OrgPathNode has no paths and yields
        // empty id and common-parent sets.
        if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
            nodes.add(node);
            if (node.getShareNodes() != null) {
                nodes.addAll(node.getShareNodes());
            }
        }
        return new OrgPathNode().mergeAllOrgNode(nodes);
    }

    private Date[] periodDates() {
        // PeriodUtils is called only on first use; index 0 holds the period start and index 1 its
        // end.
        if (periodDates == null) {
            periodDates = PeriodUtils.calcStartAndEndDate(getModelId(), getFyId(), getPeriodId());
        }
        return periodDates;
    }

    public Date getStartDate() {
        return periodDates()[0];
    }

    public Date getEndDate() {
        return periodDates()[1];
    }

    /**
     * 本次计算的时间
     */
    public Date curDate() {
        return curDate;
    }

    /**
     * 记录计算过程
     */
    public void addTag(String tag, Supplier<?> value) {
        // Checking first means the supplier is evaluated and the message built only when debug
        // output is on.
        if (log.isDebugEnabled()) {
            log.debug(tag + ":" + value.get());
        }
    }
}
