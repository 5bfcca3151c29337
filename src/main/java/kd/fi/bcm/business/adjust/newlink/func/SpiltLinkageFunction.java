/*
 * Persists linkage results when each source adjustment keeps its linkage rows in a separate
 * linkage adjustment, whose id is stored in the source's linkagelinksource field.
 * consolidateHistoryLinkage splits historical data. A source gets a new linkage head when
 * LinkServiceHelper reports linkage data for it and its own linkage head is not among those
 * loaded. Its data is then moved to that head, relations are updated and the new heads inserted.
 * save routes freshly generated rows of each source to its existing or new linkage head and drops
 * heads whose source no longer yields rows. It writes everything in one executeWithTX call. Both
 * methods copy permission classes to new heads on a separate thread.
 */
package kd.fi.bcm.business.adjust.newlink.func;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.newlink.LinkServiceHelper;
import kd.fi.bcm.business.adjust.newlink.model.LinkageDataCollector2;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.adjust.AdjustDataBean;
import kd.fi.bcm.common.adjust.util.DynRowUtil;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * @description: 拆分单条联动关系
 */
public class SpiltLinkageFunction extends AbstractLinkageFunction {
    public SpiltLinkageFunction(long modelId, long scenarioId, long yearId, long periodId) {
        super(modelId, scenarioId, yearId, periodId);
    }

    /**
     * Returns each source id mapped to its linkage head id after splitting: the new head id, or
     * whatever link the source already held when no new head was needed.
     */
    @Override
    public Map<Long,Long> consolidateHistoryLinkage(Collection<Long> adjustIds) {
        Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustDataBeans = LinkServiceHelper.loadAdjustDataBeans(adjustIds, true, false);
        // Only source heads whose current link does not point at a head loaded in this call are
        // passed to the query; the returned subset is the set that needs a fresh linkage head.
        Set<Long> needCreateNewHeadSet = LinkServiceHelper.queryHasLinkDataRecord(getModelId(), getScenarioId(), getYearId(), getPeriodId(), adjustDataBeans.entrySet().stream()
                .filter(p -> !LinkServiceHelper.isLinkHead(p.getValue().getHead()) && !adjustDataBeans.containsKey(p.getValue().getHead().getLong("linkagelinksource")))
                .map(Map.Entry::getKey).collect(Collectors.toSet()));
        Map<Long,Long> src2linkIdMap=new HashMap<>(16);
        List<IDynamicObjectModel> newLinkHeadList=new ArrayList<>(adjustIds.size());
        for (AdjustDataBean<IDynamicObjectModel> bean : adjustDataBeans.values()) {
            IDynamicObjectModel srcHead = bean.getHead();
            if (!LinkServiceHelper.isLinkHead(srcHead)) {
                // Example: source 101 in the set gets a new head, say 501, so linkagelinksource
                // becomes 501 and the map gains 101 -> 501; a source outside the set maps to its
                // unchanged link.
                if (needCreateNewHeadSet.contains(srcHead.getLong("id"))) {
                    IDynamicObjectModel linkHead = LinkServiceHelper.createNewLinkAdjust(srcHead);
                    newLinkHeadList.add(linkHead);
                    srcHead.set("linkagelinksource", linkHead.getLong("id"));
                }
                src2linkIdMap.put(srcHead.getLong("id"), srcHead.getLong("linkagelinksource"));
            }
        }
        //批量更新拆分单的关联和创建新的联动单
        if (!src2linkIdMap.isEmpty()) {
            // Nothing is written when the map is empty, that is when no source heads were loaded.
            PlatUtil.executeWithTX(TX -> {
                LinkServiceHelper.batchMoveLinkData2NewHead(src2linkIdMap);
                LinkServiceHelper.batchUpdateSpiltLinkRela(src2linkIdMap);
                DynRowUtil.batchInsert(DynRowUtil.convertDynamicObjects("bcm_rptadjust", newLinkHeadList));
            });
            // Permission classes are copied on a separate thread after the transaction call
            // returns, and only for sources that received a new head, so the method may return
            // before the copy finishes.
            ThreadPoolService.runInThread(()->AdjustOperationHelper.clonePermClassFromSrcAdjust(getModelId(),
                    src2linkIdMap.entrySet().stream().filter(entry -> needCreateNewHeadSet.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey,Map.Entry::getValue))));
        }
        return src2linkIdMap;
    }

    /**
     * @Description: 数据入库
     */
    @Override
    void save(LinkageDataCollector2 linkageDataCollector) {
        // src2linkIdMap collects each source's final link id for the relation update;
        // newLinkHeadMap holds heads created here keyed by their new id; toDeleteOldLinkHeads
        // collects linkage heads whose source no longer produces rows.
        Map<Long,Long> src2linkIdMap = new HashMap<>(linkageDataCollector.getLinkageHeads().size());
        Map<Long, AdjustDataBean<IDynamicObjectModel>> newLinkHeadMap=new HashMap<>(linkageDataCollector.getLinkageHeads().size());
        // New rows are grouped by their 'adjust' id, which still names the source adjustment at
        // this point; they are re-pointed to the linkage head below.
        Map<Long, List<IDynamicObjectModel>> newLinkEntries = linkageDataCollector.getCreateLinkageDatas().stream()
                .collect(Collectors.groupingBy(p -> p.getBaseDataId("adjust")));
        Set<Long> toDeleteOldLinkHeads=new HashSet<>(linkageDataCollector.getLinkageHeads().size());
        for (AdjustDataBean<IDynamicObjectModel> bean : linkageDataCollector.getLinkageHeads().values()) {
            AdjustDataBean<IDynamicObjectModel> linkHeadBean;
            //处理头部
            IDynamicObjectModel srcHead;
            // The linked head is looked up in the same collector map, so a linkage head is only
            // reused when it was loaded alongside its source.
            linkHeadBean = linkageDataCollector.getLinkageHeads().get((srcHead=bean.getHead()).getLong("linkagelinksource"));
            if (!LinkServiceHelper.isLinkHead(srcHead)) {
                Optional<List<IDynamicObjectModel>> newLinkEntriesOp = Optional.ofNullable(newLinkEntries.get(srcHead.getLong("id")));
                //清空源单中的联动行
                bean.getEntries().removeIf(LinkServiceHelper::isLinkEntry);
                // Three outcomes per source: new rows with a head to reuse or create, no rows but
                // an existing head to delete, or no rows and no head, which only records the
                // current link.
                if (newLinkEntriesOp.isPresent() && !newLinkEntriesOp.get().isEmpty()) {
                    //不存在联动单时新建
                    if (linkHeadBean == null) {
                        // Adding to the collector makes the new head part of getLinkageHeads, so
                        // it is rebuilt, saved and included in the row delete later.
                        linkageDataCollector.addLinkageHead(linkHeadBean=new AdjustDataBean<>(LinkServiceHelper.createNewLinkAdjust(bean.getHead()), Lists.newArrayList()));
                        newLinkHeadMap.put((linkHeadBean.getHead()).getLong("id"),linkHeadBean);
                        srcHead.set("linkagelinksource",linkHeadBean.getHead().getLong("id"));
                    }
                    // Existing entries of the reused head are discarded before the new rows are
                    // attached, so the head ends up with exactly this source's new rows.
                    linkHeadBean.getEntries().clear();
                    //处理行
                    if (newLinkEntriesOp.isPresent()) {
                        for (IDynamicObjectModel newLinkEntry : newLinkEntriesOp.get()) {
                            // Setting 'adjust' changes the objects held in getCreateLinkageDatas,
                            // so the later batch insert stores the rows under the linkage head,
                            // e.g. adjust 501 instead of 101.
                            newLinkEntry.set("adjust", linkHeadBean.getHead().getLong("id"));
                            linkHeadBean.addEntry(newLinkEntry);
                        }
                    }
                } else if (linkHeadBean != null) {//删除操作
                    // With no new rows the link is cut and the old head is queued for deletion;
                    // example: source 101 linked to 201 ends as 101 -> 0.
                    srcHead.set("linkagelinksource",0L);
                    toDeleteOldLinkHeads.add(linkHeadBean.getHead().getLong("id"));
                }
                src2linkIdMap.put(srcHead.getLong("id"), srcHead.getLong("linkagelinksource"));
            }
        }
        // Removed from the collector so the rebuild and the head save below skip heads that are
        // being deleted.
        toDeleteOldLinkHeads.forEach(linkageDataCollector.getLinkageHeads()::remove);
        LinkServiceHelper.rebuildAdjustCommembEntry(getModelId(),linkageDataCollector.getLinkageHeads());
        //入库
        PlatUtil.executeWithTX(TX -> {
            //删除旧的联动单
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_rptadjust"),
                    toDeleteOldLinkHeads.toArray());
            // After the head delete the set is widened with every remaining head id, so the row
            // delete covers both deleted heads and all surviving source and linkage heads.
            toDeleteOldLinkHeads.addAll(linkageDataCollector.getLinkageHeads().keySet());
            //删除源数据联动行，不包括手工录入的数据
            QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
            qfBuilder.add("scenario", "=", getScenarioId());
            qfBuilder.add("year", "=", getYearId());
            qfBuilder.add("period", "=", getPeriodId());
            qfBuilder.add("adjust", "in", toDeleteOldLinkHeads);
            qfBuilder.add("entrysource", "in", EntrySourceEnum.getLinkListToString());
            DeleteServiceHelper.delete("bcm_rptadjustdata", qfBuilder.toArray());
            //批量保存联动单
            linkageDataCollector.getLinkageHeads().values().stream()
                    .map(AdjustDataBean::getHead)
                    .collect(Collectors.groupingBy(p -> newLinkHeadMap.containsKey(p.getLong("id"))))
                    .forEach((isNew, linkHeadList) -> {
                        // Heads are grouped by whether they were created in this call, giving at
                        // most two save calls, one for new and one for existing heads.
                        SaveServiceHelper.save(DynRowUtil.convertDynamicObjects("bcm_rptadjust", linkHeadList).toArray(new DynamicObject[0]));
                    });
            // Written after the heads are saved, using the final link ids, including 0 for cut
            // links.
            LinkServiceHelper.batchUpdateSpiltLinkRela(src2linkIdMap);
            //保存联动
            DynRowUtil.batchInsert(DynRowUtil.convertDynamicObjects("bcm_rptadjustdata", linkageDataCollector.getCreateLinkageDatas()));
        });
        // Only pairs whose link id is a head created in this save get their permission classes
        // copied, on a separate thread after the transaction call.
        ThreadPoolService.runInThread(()->AdjustOperationHelper.clonePermClassFromSrcAdjust(getModelId(), src2linkIdMap.entrySet().stream().filter(entry -> newLinkHeadMap.containsKey(entry.getValue())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))));
        // Exposes the heads created here to the caller through the collector once saving is done.
        linkageDataCollector.setNewLinkHeadList(newLinkHeadMap.values().stream().map(AdjustDataBean::getHead).collect(Collectors.toList()));
    }
}
