/*
 * Builds dynamic shareholding records for each minimum common parent, per the class comment. It
 * loads share relations whose shareholder and investee are both leaves of the merge org and whose
 * investment date falls in the context's date range. It then walks them in date order, with the
 * org structure starting from the previous period. For each relation it intersects the two
 * parties' org paths and adds the relation to a node keyed by merge, shareholder and investee.
 * Finally it turns every node into DynamicObjects stamped with context fields, skipping merges
 * whose share case differs from the parameter's.
 */
package kd.fi.bcm.business.invest.invstructuretable;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.DynamicStockNode;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.invstructuretable.model.OrgPathNode;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.model.InvDynamicStockParam;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 最小共同父级动态成员计算
 */
class MinParentDynamicStockCalculate extends AbstractDynamicStockCalculate {
    /**
     * Maps a merge member number to a table whose rows are shareholder numbers and whose columns
     * are investee numbers. Entries are created only through queryDynamicStockNode and read once
     * at the end of calculateResult.
     */
    private final Map<String, Table<String, String, DynamicStockNode>> merge2relaKey2NodeMap = new HashMap<>(16);

    public MinParentDynamicStockCalculate(InvStructureContext ctx, InvDynamicStockParam param) {
        super(ctx, param);
    }

    @Override
    public List<DynamicObject> calculateResult() {
        getCtx().addTag(ResManager.loadKDString("最小共同父级开始计算", "InvDynamicStockService_6", "fi-bcm-business"), () -> "start");

        // 查询待穿透数据集合
        Set<String> leafChildrenNumSet = TreeStructureServiceHelper.getNumbers(getCtx().queryMergeOrg().getAllChildren(0));
        QFBuilder qf = new QFBuilder("model", "=", getCtx().getModelId());
        qf.add("sharecase", "=", getCtx().getShareCaseId());
        qf.add("shareholder.number", "in", leafChildrenNumSet);
        qf.add("investeecompany.number", "in", leafChildrenNumSet);
        // Relations of the initial newly-added change type are excluded from the query.
        qf.add("invchangetype.number", "!=", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
        qf.add("investdate", "<=", getCtx().getEndDate());
        qf.add("investdate", ">=", getCtx().getStartDate());
        // The order matters: ascending investdate, with higher dseq first on the same date. The
        // loop swaps in a new structure whenever a change record appears, so every later relation
        // is matched against the structure as of the latest preceding change.
        DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_invsharerela", String.join(",", InvDynamicStockRatioHelper.getInvShareRelaSelectField()),
                qf.toArray(), null).orderBy(new String[]{"investdate asc", "dseq desc"});
        DynamicObjectCollection shareRelaDyList = ORMUtil.toDynamicObjectCollection(ds, "bcm_invsharerela");

        // Collects the ids on every path of every party in the loaded relations. This limits the
        // versioning lookup in queryEffectiveOrgList to orgs that can affect the result.
        Set<Long> orgPathScope = new HashSet<>();
        for(DynamicObject shareRela : shareRelaDyList) {
            orgPathScope.addAll(getCtx().queryOrgPathNode(shareRela.getString("shareholder.number")).allIdPath());
            orgPathScope.addAll(getCtx().queryOrgPathNode(shareRela.getString("investeecompany.number")).allIdPath());
        }
        getCtx().addTag(ResManager.loadKDString("加载组织范围", "InvDynamicStockService_7", "fi-bcm-business"), () -> orgPathScope);

        // 查询上一期间（含跨年）状态成员
        String[] lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(getCtx().getModelNum(), getCtx().getFyNum(), getCtx().getPeriodNum(), true);
        Long lastYear = MemberReader.findFyMemberByNum(getCtx().getModelNum(), lastPeriodIncludeYear[0]).getId();
        Long lastPeriod = MemberReader.findPeriodMemberByNum(getCtx().getModelNum(), lastPeriodIncludeYear[1]).getId();
        // Starting structure: the previous period's effective orgs with no special date, so
        // relations before the first change are matched against last period's layout.
        Table<String, Long, IDNumberTreeNode> effectiveOrgList = queryEffectiveOrgList(lastYear, lastPeriod, null, orgPathScope);
        Map<String, ChangeTypeModel> invChangeTypeModel = InvestServiceHelper.getInvChangetypeModel(getCtx().getModelId());
        // Caches the merged path per org number. It must be cleared whenever the structure is
        // reloaded, or paths from the old structure would be reused.
        Map<String, OrgPathNode> tempMap = new HashMap<>();


        getCtx().addTag(ResManager.loadKDString("开始遍历权益投资对", "InvDynamicStockService_8", "fi-bcm-business"), () -> "start");
        for (DynamicObject shareRela : shareRelaDyList) {
            ChangeTypeModel changeType = invChangeTypeModel.get(shareRela.getString("invchangetype.number"));
            // Relations whose change type number has no model are skipped entirely.
            if(changeType == null) {
                continue;
            }
            String shareholderNum = shareRela.getString("shareholder.number");
            String investeecompanyNum = shareRela.getString("investeecompany.number");
            // A related change type replaces the original for the change-flag check below. The log
            // line still reports the original number.
            if(StringUtils.isNotEmpty(changeType.relatedChangeType())) {
                changeType = invChangeTypeModel.get(changeType.relatedChangeType());
            }
            getCtx().addTag(ResManager.loadKDString("遍历权益投资对 : ", "InvDynamicStockService_9", "fi-bcm-business"),
                    () -> String.format(ResManager.loadKDString("投资日期%s的投资对(%1$s->%2$s)变更类型为%3$s。", "InvDynamicStockService_10", "fi-bcm-business")
                            , shareRela.getDate("investdate"), shareholderNum, investeecompanyNum, shareRela.getString("invchangetype.number")));
            // 投资对发生变动，需要重新获取特殊结构
            if("1".equals(changeType.change())) {
                effectiveOrgList = queryEffectiveOrgList(getCtx().getFyId(), getCtx().getPeriodId(), shareRela.getDate("investdate"), orgPathScope);
                tempMap.clear();
            }
            // The row holds at most one node per consolidation scheme id for this org number. It
            // is empty when the org is not effective in the current structure.
            Collection<IDNumberTreeNode> shareholderIds = effectiveOrgList.row(shareholderNum).values();
            if(!shareholderIds.isEmpty())
                getCtx().addTag(ResManager.loadKDString("优先级排序投资单位集合", "InvDynamicStockService_11", "fi-bcm-business"),
                        () -> shareholderIds.stream().map(node -> String.format("%s(%s)", node.getProperty("cslscheme.number"), node.getLongNumber())).collect(Collectors.toSet()));
            Collection<IDNumberTreeNode> investeecompanyIds = effectiveOrgList.row(investeecompanyNum).values();
            if(!investeecompanyIds.isEmpty())
                getCtx().addTag(ResManager.loadKDString("优先级排序被投资单位集合", "InvDynamicStockService_12", "fi-bcm-business"),
                        () -> investeecompanyIds.stream().map(node -> String.format("%s(%s)", node.getProperty("cslscheme.number"), node.getLongNumber())).collect(Collectors.toSet()));

            // The path is built only on the first lookup of a number after the last clear, so its
            // node collection is taken from the structure at that time.
            OrgPathNode shareHolderPath = tempMap.computeIfAbsent(shareholderNum, key -> new OrgPathNode().mergeAllOrgNode(shareholderIds));
            OrgPathNode investPath = tempMap.computeIfAbsent(investeecompanyNum, key -> new OrgPathNode().mergeAllOrgNode(investeecompanyIds));
            // Only common nodes that are also in the parameter's org list receive the relation, so
            // one relation can feed several merges.
            Set<String> commonParSet = shareHolderPath.getCommonPathNode(investPath);
            getCtx().addTag(ResManager.loadKDString("计算后的最小共同父级", "InvDynamicStockService_13", "fi-bcm-business"), ()-> commonParSet);
            commonParSet.stream().filter(mergeNum -> getParam().getOrgUnitNumLists().contains(mergeNum))
                    .forEach(mergeNum -> queryDynamicStockNode(mergeNum, shareholderNum, investeecompanyNum).addChildDynamicStockInfo(shareRela));
        }
        List<DynamicObject> result = new ArrayList<>();
        merge2relaKey2NodeMap.forEach((mergeNum, stockNodeTable) -> {
            IDNumberTreeNode mergeNode = MemberReader.findEntityMemberByNum(getCtx().getModelNum(), mergeNum);
            // The base tree node id is the key into the org-to-share-case map. An id missing from
            // the map compares unequal and the merge is skipped.
            Long storgeId = mergeNode.getBaseTreeNode().getId();
            // 过滤 共同父级的股权方案不属于本股权方案
            if(!getParam().shareCaseId().equals(getParam().getOrgToCaseMap().get(storgeId))) {
                return;
            }
            for(Table.Cell<String, String, DynamicStockNode> cell : stockNodeTable.cellSet()) {
                // The shareholder is resolved in the InternalCompany dimension and the investee in
                // the Entity dimension, both by the numbers used as table keys.
                IDNumberTreeNode shareholder = BcmThreadCache.findMemberByNum(getCtx().getModelNum(), "InternalCompany", cell.getRowKey());
                IDNumberTreeNode investeecompany = BcmThreadCache.findMemberByNum(getCtx().getModelNum(), "Entity", cell.getColumnKey());
                // Each DynamicObject produced from the node is stamped with the model, scenario,
                // year, period, share case, parties, merge, modifier and current time, and status
                // "0".
                InvDynamicStockRatioHelper.iteratorDynamicStockNode(cell.getValue(),(changeType, tempDy) -> {
                    tempDy.set("model", getCtx().getModelId());
                    tempDy.set("scenario", getCtx().getScenarioId());
                    tempDy.set("year", getCtx().getFyId());
                    tempDy.set("period", getCtx().getPeriodId());
                    tempDy.set("status", "0");
                    tempDy.set("modifytime", getCtx().curDate());
                    tempDy.set("modifierid", RequestContext.getOrCreate().getCurrUserId());
                    tempDy.set("sharecase", getCtx().getShareCaseId());
                    tempDy.set("shareholder", shareholder.getId());
                    tempDy.set("investeecompany", investeecompany.getId());
                    tempDy.set("merge", mergeNode.getId());
                    // Only when calType is 2 and the record's level is 2 is it passed to
                    // keepModifyDynamicStock before being added.
                    if(getParam().calType() == 2 && tempDy.getInt("level") == 2) {
                        keepModifyDynamicStock(mergeNode.getNumber(), shareholder.getNumber(), investeecompany.getNumber(), changeType, tempDy);
                    }
                    result.add(tempDy);
                });
            }
        });
        getCtx().addTag(ResManager.loadKDString("最小共同父级结束计算", "InvDynamicStockService_14", "fi-bcm-business"), ()-> "end");
        return result;
    }

    /**
     * Returns, per org number, the effective node for each consolidation scheme id. It is cached
     * in BcmThreadCache under year, period and special date only.
     */
    public Table<String, Long, IDNumberTreeNode> queryEffectiveOrgList(Long fyId, Long period, Date specialLastDate, Collection<Long> orgIds) {
        return (Table<String, Long, IDNumberTreeNode>) BcmThreadCache.get("queryEffectiveOrgList", fyId, period, specialLastDate, () -> {
            getCtx().addTag(String.format(ResManager.loadKDString("变动日[%s]", "InvDynamicStockService_15", "fi-bcm-business"), specialLastDate)
                    , () -> ResManager.loadKDString("计算日架构", "InvDynamicStockService_16", "fi-bcm-business"));
            FilterOrgStructParam orgParam = new FilterOrgStructParam(getCtx().getModelId(), getCtx().getScenarioId(), fyId, period)
                    .setCheckStructInfo(ConfigServiceHelper.getBoolParam(getCtx().getModelId(), "isMergeInfoStruct"))
                    .setSpecialLastDate(specialLastDate);
            // Only ids effective under the versioning filter are kept, with structure info checked
            // when the model's isMergeInfoStruct setting is on.
            Set<Long> effOrgIds = EntityVersioningUtil.filterOrgsByVersionNew(orgParam, MemberReader.getEntChangeRecs(getCtx().getModelNum(), orgIds)).keySet();
            // Groups the effective ids by member number, each group in the order the helper
            // returns them.
            Map<String, Set<Long>> sorted = EntityVersioningUtil.sortOrgByChangeType(getCtx().getModelNum(), null, effOrgIds, orgParam.getEffRecordDictionary());
            Table<String, Long, IDNumberTreeNode> effTable = HashBasedTable.create();
            sorted.forEach((childNum, sortedOrgList) -> {
                for(Long sortedOrgId : sortedOrgList) {
                    IDNumberTreeNode sortedOrgNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity", sortedOrgId);
                    Long cslId = (Long) sortedOrgNode.getProperty("cslscheme.id");
                    // The first node per number and scheme wins, so group order sets priority. For
                    // example, if ids 11 and 12 both belong to scheme 5 and 11 comes first, the
                    // row stores 11 under key 5 and 12 is dropped.
                    if (effTable.contains(childNum, cslId)) {
                        continue;
                    }
                    effTable.put(childNum, cslId, sortedOrgNode);
                }
            });
            return effTable;
        });
    }

    /**
     * Returns the accumulator for one merge and relation pair, creating the table and node on
     * first use. Repeated relations between the same parties under one merge therefore share a
     * single node.
     */
    private DynamicStockNode queryDynamicStockNode(String mergeNum, String shareholder, String investeecompany) {
        Table<String, String, DynamicStockNode> table = merge2relaKey2NodeMap.computeIfAbsent(mergeNum, key -> HashBasedTable.create());
        DynamicStockNode stockNode = table.get(shareholder, investeecompany);
        if(stockNode == null) {
            stockNode = new DynamicStockNode(getCtx(), scale());
            table.put(shareholder, investeecompany, stockNode);
        }
        return stockNode;
    }

}
