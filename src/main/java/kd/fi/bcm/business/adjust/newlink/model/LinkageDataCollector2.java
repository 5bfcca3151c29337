/*
 * Gathers the results of generating linkage data: a success flag per adjustment id, source heads
 * keyed by head id, new heads, and newly created linkage data. Collectors filled separately can be
 * combined with merge(). The result can then be turned into the older LinkageDataCollector, which
 * copies the data objects, the flags and each source id's linked id.
 */
package kd.fi.bcm.business.adjust.newlink.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.common.adjust.AdjustDataBean;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.dynamicObjectModel.NewDynamicModel;

/**
 * 联查模型数据实体收集器
 */
public class LinkageDataCollector2 {

    private final Long modelId;
    /**
     * 记录调整ID生成联查是否成功
     */
    private final Map<Long, Boolean> resultMap = new ConcurrentHashMap<>(16);
    /**
     * 生成联查数据时，源操作头
     */
    private final Map<Long, AdjustDataBean<IDynamicObjectModel>> linkageHeads = new ConcurrentHashMap<>(16);
    /**
     * 新联查头
     */
    private List<IDynamicObjectModel> newLinkHeadList;
    /**
     * 联查生成的新数据集合
     */
    private final List<IDynamicObjectModel> createLinkageDatas = new CopyOnWriteArrayList<>();

    public LinkageDataCollector2(long modelId) {
        this.modelId = modelId;
    }

    /**
     * A failure sticks. False is stored at once, while true keeps any earlier value, defaulting to
     * true. For example, put(7, false) and then put(7, true) leaves 7 as false.
     */
    public void putAdjustId(Long adjustId, Boolean createLinkageIsOk) {
        // 有失败的则一直失败
        createLinkageIsOk = createLinkageIsOk ?
                resultMap.getOrDefault(adjustId, Boolean.TRUE) : createLinkageIsOk;
        resultMap.put(adjustId, createLinkageIsOk);
    }

    /**
     * 合并处理器结果到当前的收集器中
     */
    public void merge(LinkageDataCollector2 other) {
        if (other == null) return;
        // Results are merged through putAdjustId, so a failure recorded in either collector
        // is kept. The new-head list stays as set on this collector.
        other.resultMap.forEach(this::putAdjustId);
        // Data lists are concatenated and heads are put by id, so a head in the other collector
        // replaces one with the same id here.
        createLinkageDatas.addAll(other.createLinkageDatas);
        linkageHeads.putAll(other.linkageHeads);
    }

    /**
     * An adjustment id that was never recorded counts as successful.
     */
    public boolean createLinkageIsOk(Long adjustId) {
        return resultMap.getOrDefault(adjustId, Boolean.TRUE);
    }

    public void addCreateLinkageData(NewDynamicModel createLinkageData) {
        getCreateLinkageDatas().add(createLinkageData);
    }

    public List<IDynamicObjectModel> getCreateLinkageDatas() {
        return createLinkageDatas;
    }

    public Map<Long, AdjustDataBean<IDynamicObjectModel>> getLinkageHeads() {
        return linkageHeads;
    }

    /**
     * Keyed by the head's id field, so adding a second head with the same id replaces the first.
     */
    public void addLinkageHead(AdjustDataBean<IDynamicObjectModel> linkageHead) {
        linkageHeads.put(linkageHead.getHead().getLong("id"), linkageHead);
    }

    public void setNewLinkHeadList(List<IDynamicObjectModel> newLinkHeadList) {
        this.newLinkHeadList = newLinkHeadList;
    }

    /**
     * Returns an empty immutable list until a list has been set.
     */
    public List<IDynamicObjectModel> getNewLinkHeadList() {
        return newLinkHeadList == null ? Collections.emptyList() : newLinkHeadList;
    }

    public Long getModelId() {
        return modelId;
    }

    /**
     * 转换为旧的联查收集器（必须用到的信息进行填充）
     */
    public LinkageDataCollector convertLinkageDataCollector() {
        // Every data model is cast to DynamicObject. Each source head id is mapped to the value of
        // that head's linkagelinksource field.
        LinkageDataCollector linkageDataCollector = new LinkageDataCollector();
        List<DynamicObject> createLinkageDatas = new ArrayList<>(12);
        getCreateLinkageDatas().forEach(linkageData -> createLinkageDatas.add((DynamicObject) linkageData.getData()));
        linkageDataCollector.setCreateLinkageDatas(getCreateLinkageDatas().stream()
                .map(linkageData -> (DynamicObject)linkageData.getData()).collect(Collectors.toList()));
        getNewLinkHeadList().forEach(linkageHead -> linkageDataCollector.getCreateLinkageHeads().add((DynamicObject) linkageHead.getData()));
        resultMap.forEach(linkageDataCollector::putAdjustId);
        getLinkageHeads().forEach((sourceId, linkageHead) -> linkageDataCollector.getSourceId2LinkageIdMap()
                .put(sourceId, linkageHead.getHead().getLong("linkagelinksource")));
        return linkageDataCollector;
    }

}
