/*
 * Resolves entity inputs for adjustment operations into entity member IDs, scoped by the merge
 * node whose ID is read once from the context property "bcm_mergenode". searchDimMemberByNum takes
 * one of three paths. In a relation process (as judged by OrgRelaProcessMembPool), it finds
 * members under the merge node. Otherwise it matches the merge node itself or the entities under
 * it, or, with no merge node, does a plain number lookup. initInputHandler builds the candidate
 * org nodes once and registers their names, which searchDimMemberByName then searches.
 * dealDimMemberNode adds parent, long-number and currency properties to each resolved node.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 单体维度输入参数解析
 */
public class EntityInputDimMemberHandler extends AbstractInputDimMemberHandler {

    /**
     * Loaded lazily by getMergeNode; every path compares it both with null and with
     * IDNumberTreeNode.NotFoundTreeNode, so either can mean "no merge node".
     */
    private IDNumberTreeNode mergeNode;

    public EntityInputDimMemberHandler(AdjustOperationContext ctx) {
        super(ctx, "Entity");
    }

    @Override
    protected boolean isNeedFuzzyQuery() {
        return true;
    }

    @Override
    protected Set<Long> searchDimMemberByNum(String number) {
        // Trimmed so that surrounding spaces in user input do not defeat the exact equality and
        // prefix checks against member numbers.
        String realnNumber = number.trim();
        String process = (String) getCtx().getProperty("process");
        Set<Long> resultSet;
        if (OrgRelaProcessMembPool.isRelaProcess(process)) {
            Boolean isIgnoreOrgStruct = (Boolean) getCtx().getProperty("isIgnoreOrgStruct");
            // Without year, period and scenario the effective-org query cannot run, so matching
            // falls back to tree position: the merge node itself, or any member under it. For
            // merge long number "A!B" the prefix is "A!B!", which matches "A!B!C" but not "A!BC".
            if (ctx.getFyId() == 0 || ctx.getPeriodId() == 0 || ctx.getScenarioId() == 0) {
                String prefix = getMergeNode().getLongNumber() + '!';
                resultSet = MemberReader.findEntityMemberByPredicate(getCtx().getModelNum(), realnNumber, child -> {
                            return child.getNumber().equals(getMergeNode().getNumber()) || child.getLongNumber().startsWith(prefix);
                        }).stream()
                        .map(IDNumberTreeNode::getId)
                        .collect(Collectors.toSet());
            } else {
                // With full period data, the investment service returns the effective org for this
                // number under the merge node, wrapped in a one-element set.
                resultSet = Sets.newHashSet(InvestServiceHelper.queryEffectiveOrg(getCtx().getModelId(), getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId(), getMergeNode().getId(), realnNumber));
            }
            // Drops the sentinel IDs -1 and 0 and null, so that the emptiness test below sees only
            // real matches.
            resultSet.remove(-1L);
            resultSet.remove(0L);
            resultSet.remove(null);
            // When isIgnoreOrgStruct is true and nothing structural matched, a plain number lookup
            // is accepted. The result is then an immutable singleton set.
            if (CollectionUtil.isEmpty(resultSet) && isIgnoreOrgStruct != null && isIgnoreOrgStruct) {
                IDNumberTreeNode node = BcmThreadCache.findMemberByNum(getCtx().getModelNum(), "Entity", realnNumber);
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    resultSet = Collections.singleton(node.getId());
                }
            }
        } else if (getMergeNode() != null && IDNumberTreeNode.NotFoundTreeNode != getMergeNode()) {
            //获取非合并单体下面的单体
            boolean isBaseAccessible = Boolean.TRUE.equals(ctx.getProperty("isbaseaccessible"));
            // Typing the merge node's own number returns it directly. Other numbers resolve only
            // when "isbaseaccessible" is true, through the cached map of non-merge effective orgs
            // under the merge node. An unknown number gives an empty set.
            if (realnNumber.equals(getMergeNode().getNumber())) {
                resultSet = Sets.newHashSet(getMergeNode().getId());
            } else if (isBaseAccessible) {
                resultSet = InvestServiceHelper.queryEffectiveOrgMapCacheNoMerge(getCtx().getModelId(), getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId(), getMergeNode().getId()).getOrDefault(realnNumber, new HashSet<>(16));
            } else {
                resultSet = new HashSet<>(16);
            }
        } else {
            // With no merge node, the set holds the ID of whatever node the cache lookup returns.
            resultSet = Sets.newHashSet(BcmThreadCache.findMemberByNum(getCtx().getModelNum(), "Entity", realnNumber).getId());
        }
        return resultSet;
    }

    @Override
    protected Set<Long> searchDimMemberByName(String name) {
        Set<Long> resIds = new HashSet<>(2);
        // The plain dictionary match is used outside relation processes, or when any of year,
        // period or scenario is 0.
        if (ctx.getFyId() == 0 || ctx.getPeriodId() == 0 || ctx.getScenarioId() == 0 || !OrgRelaProcessMembPool.isRelaProcess((String) getCtx().getProperty("process"))) {
            resIds.addAll(super.searchDictionaryByName(name.trim()));
        } else {
            Set<Long> result = super.searchDictionaryByName(name.trim());
            if (!CollectionUtil.isEmpty(result)) {
                for (Long resId : result) {
                    IDNumberTreeNode node = BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity", resId);
                    // Each dictionary match is mapped through its number to the effective org
                    // under the merge node, so several names may collapse to one ID.
                    resIds.add(InvestServiceHelper.queryEffectiveOrg(getCtx().getModelId(), getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId(), getMergeNode().getId(), node.getNumber()));
                }
                resIds.remove(-1L);
                resIds.remove(0L);
                resIds.remove(null);
                Boolean isIgnoreOrgStruct = (Boolean) getCtx().getProperty("isIgnoreOrgStruct");
                if (CollectionUtil.isEmpty(resIds) && isIgnoreOrgStruct != null && isIgnoreOrgStruct) {
                    // The fallback uses only the first dictionary match in the set's iteration
                    // order.
                    IDNumberTreeNode node = BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity", result.iterator().next());
                    if (node != IDNumberTreeNode.NotFoundTreeNode) {
                        resIds.add(node.getId());
                    }
                }
            }
        }
        return resIds;
    }

    @Override
    public void initInputHandler() {
        // Building runs only once per handler. Because setInit(true) comes last, an exception
        // during the build leaves the handler uninitialised, and the next call retries.
        if (!isInit()) {
            boolean hasMergeId = getMergeNode() != null && IDNumberTreeNode.NotFoundTreeNode != getMergeNode();
            boolean isOrgRelaProcess = OrgRelaProcessMembPool.isRelaProcess((String) getCtx().getProperty("process"));
            Map<Long, IDNumberTreeNode> orgNodesFromCache = new HashMap<>(16);
            // Only the branch that has a merge node without "isbaseaccessible" narrows the
            // candidates to the merge node alone. Every other branch takes the scheme or tree
            // nodes from buildChildOrgNodesFromCache.
            if (isOrgRelaProcess) {
                orgNodesFromCache.putAll(buildChildOrgNodesFromCache());
            } else if (hasMergeId) {
                //isbaseaccessible为true则使用合并节点下所有单体，否则只用合并节点本身
                if (Boolean.TRUE.equals(ctx.getProperty("isbaseaccessible"))) {
                    orgNodesFromCache.putAll(buildChildOrgNodesFromCache());
                } else {
                    orgNodesFromCache.put(getMergeNode().getId(), getMergeNode());
                }
            } else {
                //未传合并单位，则取默认内建的合并视图的单位
                orgNodesFromCache.putAll(buildChildOrgNodesFromCache());
            }
            //最终需要校验生效性 基于合并结构
            if (ctx.getFyId() != 0 && ctx.getPeriodId() != 0 && ctx.getScenarioId() != 0) {
                // Names are registered only when year, period and scenario are all set; otherwise
                // nothing is added to the name dictionary here. The parallel stream calls
                // addNameDictionary concurrently.
                FilterOrgStructParam structParam = new FilterOrgStructParam(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyNum(), ctx.getPeriodId());
                EntityVersioningUtil.filterEffectiveOrgByMergeStruct(structParam, orgNodesFromCache.keySet())
                        .entrySet().parallelStream()
                        .forEach(p -> addNameDictionary(p.getKey(), p.getValue()));
            }
            setInit(true);
        }
    }


    /**
     * Has a side effect: when a merge node exists, it overwrites the context's consolidation
     * scheme ID with the merge node's "cslscheme.id". A valid scheme ID yields the scheme's org
     * nodes filtered by scenario, year and period. Otherwise all nodes of the model's entity
     * member tree are returned.
     */
    private Map<Long, IDNumberTreeNode> buildChildOrgNodesFromCache() {
        boolean hasMergeId = getMergeNode() != null && IDNumberTreeNode.NotFoundTreeNode != getMergeNode();
        if (hasMergeId) {
            //按合并节点获取合并方案ID
            getCtx().setCslId((Long) getMergeNode().getProperty("cslscheme.id"));
        }
        final Map<Long, IDNumberTreeNode> orgNodesFromCache;
        //如果有合并方案
        if (LongUtil.isvalidLong(getCtx().getCslId())) {
            CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", ctx.getModelId());
            param.setNeedSchemeFilter(true);
            param.setNeedSchemeModelFilter(true);
            param.setCslScheme(Pair.of(getCtx().getCslId(), ""));
            param.setSceneId(Long.toString(getCtx().getScenarioId()));
            param.setYearNum(getCtx().getFyNum());
            param.setPeriodId(Long.toString(getCtx().getPeriodId()));
            //合并节点不为空则取子节点
            if (getMergeNode() != null && IDNumberTreeNode.NotFoundTreeNode != getMergeNode()) {
                // Keeps the merge node, compared by reference, plus every node whose long number
                // lies under it.
                param.setFilterCondition(orgNode -> {
                    return orgNode == getMergeNode() || orgNode.getLongNumber().startsWith(getMergeNode().getLongNumber() + '!');
                });
            }
            orgNodesFromCache = CslSchemeServiceHelper.getOrgNodesFromCache(param);
        } else {
            orgNodesFromCache = MemberReader.getAllNodeFromCache("bcm_entitymembertree", getCtx().getModelNum());
        }
        return orgNodesFromCache;
    }

    @Override
    protected void dealDimMemberNode(DimMemberNode node, IDNumberTreeNode memNode) {
        // Only members with a parent get parentnumber and cvtcurrency. For a direct child of the
        // root "Entity", the conversion currency is the member's own; otherwise it is the
        // parent's.
        if (memNode.getParent() != null) {
            node.addProperty("parentnumber", memNode.getParent().getNumber());
            node.addProperty("cvtcurrency", "Entity"
                    .equals(memNode.getParent().getNumber()) ? resolveOrgCurrency(memNode) : resolveOrgCurrency(memNode.getParent()));
        }
        node.addProperty("longnumber", memNode.getLongNumber());
        // Stored under the currency dimension's number as key.
        node.addProperty(DimTypesEnum.CURRENCY.getNumber(), resolveOrgCurrency(memNode));
    }

    private String resolveOrgCurrency(IDNumberTreeNode memNode) {
        return memNode.getCurrency();
    }

    private IDNumberTreeNode getMergeNode() {
        if (mergeNode == null) {
            // If the lookup returns null, the lookup is repeated on each call, since only a
            // non-null result is kept.
            mergeNode = MemberReader.findEntityMemberById(getCtx().getModelNum(), (Long) getCtx().getProperty("bcm_mergenode"));
        }
        return mergeNode;
    }
}
