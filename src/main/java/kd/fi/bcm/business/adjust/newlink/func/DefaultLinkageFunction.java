/*
 * Persists linkage results when each source adjustment keeps its own linkage rows instead of
 * pointing at a separate linkage adjustment. consolidateHistoryLinkage folds split data back. It
 * reads each source head's linkagelinksource id, deletes those linkage heads, moves their data
 * through LinkServiceHelper and resets every source's relation to 0. save takes a
 * LinkageDataCollector2 and drops its linkage heads. It also resets each source's link to 0 and
 * swaps the source's old linkage rows for the newly generated ones. It then deletes old heads and
 * rows, saves the heads, clears relations and inserts the new rows in one executeWithTX call.
 */
package kd.fi.bcm.business.adjust.newlink.func;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.fi.bcm.business.adjust.newlink.LinkServiceHelper;
import kd.fi.bcm.business.adjust.newlink.model.LinkageDataCollector2;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.adjust.AdjustDataBean;
import kd.fi.bcm.common.adjust.util.DynRowUtil;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * @description:默认的联动处理逻辑，单条联动关系行
 */
public class DefaultLinkageFunction extends AbstractLinkageFunction {

    public DefaultLinkageFunction(long modelId, long scenarioId, long yearId, long periodId) {
        super(modelId, scenarioId, yearId, periodId);
    }

    /**
     * Returns each loaded source adjustment id mapped to 0, the value written as its new relation;
     * linkage heads in the input are skipped and do not appear in the result.
     */
    @Override
    public Map<Long,Long> consolidateHistoryLinkage(Collection<Long> adjustIds) {
        // Null or empty input returns an immutable empty map without loading or writing anything.
        if (CollectionUtil.isEmpty(adjustIds)) {
            return Collections.emptyMap();
        }
        Map<Long, Long> src2linkIdMap = new HashMap<>(16);
        Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustDataBeans = LinkServiceHelper.loadAdjustDataBeans(adjustIds, true, false);
        IDynamicObjectModel srcHead = null;
        for (AdjustDataBean<IDynamicObjectModel> bean : adjustDataBeans.values()) {
            // Only source heads are recorded; for example source 101 with linkagelinksource 201
            // adds 101 -> 201, while a source without a link keeps whatever getLong returns, which
            // the move step below filters out with IDUtils.isNotNull.
            if (!LinkServiceHelper.isLinkHead(srcHead = bean.getHead())) {
                src2linkIdMap.put(srcHead.getLong("id"), srcHead.getLong("linkagelinksource"));
            }
        }
        // Built before the transaction so the same source -> 0 map is both written as the new
        // relation and returned.
        Map<Long, Long> newSrc2linkIdMap = src2linkIdMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, p -> 0L));
        // The move step inverts the map to old linkage id -> source id, so two sources sharing one
        // linkage id would make Collectors.toMap throw IllegalStateException.
        PlatUtil.executeWithTX(TX -> {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_rptadjust"),
                    src2linkIdMap.values().toArray());
            //以旧联动单id为key,制作联动数据
            LinkServiceHelper.batchMoveLinkData2NewHead(src2linkIdMap.entrySet().stream().filter(p -> IDUtils.isNotNull(p.getValue()))
                    .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey)));
            //因为单条关联，无需新生成联动头，直接将关联关系置为空
            LinkServiceHelper.batchUpdateSpiltLinkRela(newSrc2linkIdMap);
        });
        return newSrc2linkIdMap;
    }

    /**
     * @Description: 数据入库
     */
    @Override
    void save(LinkageDataCollector2 linkageDataCollector) {
        //新的联动行按照源单分组，准备后续入库
        Map<Long, List<IDynamicObjectModel>> newLinkDataMap = linkageDataCollector.getCreateLinkageDatas().stream().collect(Collectors.groupingBy(p -> p.getBaseDataId("adjust")));
        // Linkage heads are removed from the collector while each remaining source head records
        // its old linkage id; that map later drives both the head delete and the relation reset.
        Map<Long, Long> src2linkIdMap = new HashMap<>(linkageDataCollector.getLinkageHeads().size());
        linkageDataCollector.getLinkageHeads().entrySet().removeIf(p -> {
            if (LinkServiceHelper.isLinkHead(p.getValue().getHead())) {
                return true;
            }
            //处理头部
            IDynamicObjectModel srcHead = p.getValue().getHead();
            // Example: source 101 linked to 201 records 101 -> 201, then its own link is set to 0
            // so the saved head no longer points at 201.
            src2linkIdMap.put(srcHead.getLong("id"), srcHead.getLong("linkagelinksource"));
            srcHead.set("linkagelinksource", 0L);
            //处理行数据
            p.getValue().getEntries().removeIf(LinkServiceHelper::isLinkEntry);
            // New rows are matched by the collector key, which must equal the 'adjust' id the rows
            // were grouped by; a source with no generated rows is left with no linkage rows.
            Optional.ofNullable(newLinkDataMap.get(p.getKey())).ifPresent(newLinkEntries -> newLinkEntries.forEach(newLinkEntry -> p.getValue().addEntry(newLinkEntry)));
            return false;
        });
        // Rebuilt after the entries are swapped and before saving, so it reflects only the
        // surviving source heads and their new rows.
        LinkServiceHelper.rebuildAdjustCommembEntry(getModelId(), linkageDataCollector.getLinkageHeads());
        //入库
        PlatUtil.executeWithTX(TX -> {
            //删除旧的联动单
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_rptadjust"),
                    src2linkIdMap.values().toArray());
            //删除源数据联动行，不包括手工录入的数据,不包括联动数据以外的所有行
            QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
            qfBuilder.add("scenario", "=", getScenarioId());
            qfBuilder.add("year", "=", getYearId());
            qfBuilder.add("period", "=", getPeriodId());
            // The key set is read after the removeIf above, so only surviving source heads are in
            // this filter.
            qfBuilder.add("adjust", "in", linkageDataCollector.getLinkageHeads().keySet());
            qfBuilder.add("entrysource", "in", EntrySourceEnum.getLinkListToString());
            DeleteServiceHelper.delete("bcm_rptadjustdata", qfBuilder.toArray());
            //批量保存联动单
            SaveServiceHelper.save(DynRowUtil.convertDynamicObjects("bcm_rptadjust", linkageDataCollector.getLinkageHeads().values().stream().map(AdjustDataBean::getHead).collect(Collectors.toSet())).toArray(new DynamicObject[0]));
            //清空源单的联动关系
            LinkServiceHelper.batchUpdateSpiltLinkRela(src2linkIdMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, p -> 0L)));
            //保存联动
            DynRowUtil.batchInsert(DynRowUtil.convertDynamicObjects("bcm_rptadjustdata", linkageDataCollector.getCreateLinkageDatas()));
        });
    }

}
