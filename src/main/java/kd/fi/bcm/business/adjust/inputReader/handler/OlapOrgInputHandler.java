/*
 * Maps an entity input, given as an ID or a number, to the org number used for OLAP data. Results,
 * including empty ones, are memoized per input string. In a relation process the input is resolved
 * to a child of the merge node, optionally limited to children that are effective in the merge
 * structure, and the child's parent-son number is returned. Otherwise the matched member's own
 * number is returned. The merge node and the effective child IDs are each loaded lazily once per
 * handler and reused across calls.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.fel.common.StringUtils;

public class OlapOrgInputHandler implements IInputHandler<String> {

    private final AdjustOperationContext ctx;
    private IDNumberTreeNode mergeNode;
    private Set<Long> effectiveOrgIds;
    /**
     * Keyed by input.toString(), so a Long 5 and the string "5" share one entry, and whichever
     * arrives first decides the cached value.
     */
    private final Map<String, String> cacheMap = new HashMap<>(16);

    public OlapOrgInputHandler(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public String resolveInputValue(Object input) {
        if (input == null) {
            return null;
        }
        // computeIfAbsent also stores the empty-string results, so failed inputs are not looked up
        // again.
        return cacheMap.computeIfAbsent(input.toString(), key -> {
            boolean isRelaProcess = OrgRelaProcessMembPool.isRelaProcess((String) getCtx().getProperty("process"));
            String olapOrg;
            if (input instanceof Long) {
                IDNumberTreeNode childNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity", (Long) input);
                // For an ID in a relation process, the number is derived with
                // AdjustCheckServiceHelper.getParentDirectChild from the merge node's number and
                // the member's long number. Outside a relation process, the member's own number is
                // used.
                olapOrg = isRelaProcess ? AdjustCheckServiceHelper.getParentDirectChild(getMergeNode().getNumber(), childNode.getLongNumber()) : childNode.getNumber();
            } else {
                olapOrg = input.toString();
            }
            // The root entity "Entity" never maps to an OLAP org.
            if ("Entity".equals(olapOrg)) {
                return "";
            }
            List<IDNumberTreeNode> childList = MemberReader.findEntityMemberByPredicate(getCtx().getModelNum(), olapOrg, childNode -> {
                if (isRelaProcess) {
                    // In a relation process, only members whose parent number equals the merge
                    // node's number qualify. If isIgnoreOrgStruct is true, they must also be among
                    // the effective direct children.
                    if (childNode.getParent() != null && StringUtils.equals(childNode.getParent().getNumber(), getMergeNode().getNumber())) {
                        Boolean isIgnoreOrgStruct = (Boolean) getCtx().getProperty("isIgnoreOrgStruct");
                        if (isIgnoreOrgStruct != null && isIgnoreOrgStruct) {
                            return queryEffectiveDirectOrgIds().contains(childNode.getId());
                        } else {
                            return true;
                        }
                    }
                    return false;
                }
                return true;
            });
            if (childList.isEmpty()) {
                return "";
            }
            // Only the first match is used: its parent-son number in a relation process, its plain
            // number otherwise.
            if (isRelaProcess) {
                return childList.get(0).getParent_SonNumber();
            } else {
                return childList.get(0).getNumber();
            }
        });
    }

    /**
     * Computed once: the merge node's children that are effective by merge structure, minus any
     * child whose (parent number, child number) setting in the merge-structure table is explicitly
     * false. A child with no table entry is kept.
     */
    private Set<Long> queryEffectiveDirectOrgIds() {
        if (this.effectiveOrgIds == null) {
            FilterOrgStructParam orgParam = new FilterOrgStructParam(getCtx().getModelId(), getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId());
            this.effectiveOrgIds = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(orgParam, getMergeNode().getChildrenIds()).keySet();
            Table<String, String, Boolean> mergeStructTable = InvestServiceHelper.getMergeStructInfoSetting(getCtx().getModelId(), getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId());
            getMergeNode().getChildren().forEach(child -> {
                Boolean isMergeStruct = mergeStructTable.get(child.getParent().getNumber(), child.getNumber());
                if (isMergeStruct != null && !isMergeStruct) {
                    effectiveOrgIds.remove(child.getId());
                }
            });
        }
        return effectiveOrgIds;
    }

    private IDNumberTreeNode getMergeNode() {
        if (this.mergeNode == null) {
            this.mergeNode = MemberReader.findEntityMemberById(getCtx().getModelNum(), (Long) getCtx().getProperty("bcm_mergenode"));
        }
        return this.mergeNode;
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }
}
