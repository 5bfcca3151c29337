/*
 * Holds a model, scenario, year and period context together with a set of adjustment ids, and
 * hands them to LinkageFunction to rebuild linkage data or to consolidate historical linkage. The
 * two factory methods take that context either from a given adjustment object or from one
 * bcm_rptadjust row queried by the given ids. When neither yields a row, all four context ids stay
 * 0. The entry source and the keep-modified flag are fixed at construction and forwarded unchanged
 * to createLink.
 */
package kd.fi.bcm.business.adjust.link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.newlink.LinkServiceHelper;
import kd.fi.bcm.business.adjust.newlink.LinkageFunction;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.util.DynUtils;

public class LinkageMappingService {

    private final Long modelId;
    private final Long periodId;
    private final Long yearId;
    private final Long scenarioId;
    /**
     * Forwarded to createLink; the five-argument constructor sets it true, while the entryType
     * constructor and both factories set it false.
     */
    private final boolean isKeepModified;
    private final Collection<Long> adjustIdSet;
    /**
     * Default entry source, replaced only when the entryType constructor receives a non-null
     * value.
     */
    private EntrySourceEnum entryType = EntrySourceEnum.MANUALLINKAGECREATE;

    public LinkageMappingService(Long modelId, Long yearId, Long scenarioId, Long periodId, Collection<Long> adjustIds,
            Boolean isKeepModified) {
        super();
        // The Boolean argument is unboxed here, so passing null throws a NullPointerException.
        this.isKeepModified = isKeepModified;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.modelId = modelId;
        this.adjustIdSet = adjustIds;
    }

    public LinkageMappingService(Long modelId, Long yearId, Long scenarioId, Long periodId, Collection<Long> adjustIds,
            EntrySourceEnum entryType) {
        // Forces keep-modified to false, so any caller that supplies an entry type never keeps
        // modified records; a null entryType leaves the MANUALLINKAGECREATE default in place.
        this(modelId, yearId, scenarioId, periodId, adjustIds, false);
        if (entryType != null) {
            this.entryType = entryType;
        }
    }

    public LinkageMappingService(Long modelId, Long yearId, Long scenarioId, Long periodId, Collection<Long> adjustIds) {
        this(modelId, yearId, scenarioId, periodId, adjustIds, true);
    }

    /**
     * 针对与外部调用不保持已修改记录的
     * 
     * @param adjust
     * @param entryType
     * @return
     */
    public static LinkageMappingService newObject(DynamicObject adjust, EntrySourceEnum entryType) {
        // Ids start at 0 so that a null adjust still yields a service, with an empty id list and
        // every context id 0.
        Long scenarioId = 0L;
        Long yearId = 0L;
        Long periodId = 0L;
        Long modelId = 0L;
        List<Long> list = new ArrayList<>(1);
        if (adjust != null) {
            scenarioId = DynUtils.getBaseId(adjust, "scenario");
            yearId = DynUtils.getBaseId(adjust, "year");
            periodId = DynUtils.getBaseId(adjust, "period");
            modelId = DynUtils.getBaseId(adjust, "model");
            list.add(adjust.getLong("id"));
        }
        return new LinkageMappingService(modelId, yearId, scenarioId, periodId, list, entryType);
    }

    /**
     * 根据分录触发
     * 
     * @param adjustIds
     * @param entryType
     * @return
     */
    public static LinkageMappingService newObject(Collection<Long> adjustIds, EntrySourceEnum entryType) {
        Long scenarioId = 0L;
        Long yearId = 0L;
        Long periodId = 0L;
        Long modelId = 0L;
        if (!CollectionUtils.isEmpty(adjustIds)) {
            // queryOne reads a single matching row, and that row's context is then applied to
            // every id in adjustIds.
            DynamicObject adjust = QueryServiceHelper.queryOne("bcm_rptadjust",
                    "id,year,scenario,period,model", new QFilter("id", "in", adjustIds).toArray());
            if (adjust != null) {
                scenarioId = DynUtils.getBaseId(adjust, "scenario");
                yearId = DynUtils.getBaseId(adjust, "year");
                periodId = DynUtils.getBaseId(adjust, "period");
                modelId = DynUtils.getBaseId(adjust, "model");
            }
        }
        // adjustIds is stored as passed, even when it is empty or null, and in that case the
        // context ids stay 0.
        return new LinkageMappingService(modelId, yearId, scenarioId, periodId, adjustIds, entryType);
    }

    public Map<Long, Long> resetHistoryLinkageAdjustData() {
        // LinkageFunction.create takes scenario before year, which is the reverse of this class's
        // constructors.
        return LinkageFunction.create(modelId, scenarioId, yearId, periodId).consolidateHistoryLinkage(adjustIdSet);
    }

    /**
     * 获取维度真实字段key值
     * 
     * @param dim
     * @return
     */
    public static String findRealFieldKey(Dimension dim) {
        return LinkServiceHelper.findRealFieldKey(dim.getFieldmapped());
    }

    /**
     * 生成联动数据
     * 
     * @return
     */
    public LinkageDataCollector buildAutoElimLinkage() {
        // Gives the same result as rebuildLinkage; there is no separate automatic-elimination
        // path.
        return rebuildLinkage();
    }

    public LinkageDataCollector rebuildLinkage() {
        // Builds the links for the stored adjustments with the stored entry source and flag, then
        // converts the outcome into a collector.
        return LinkageFunction.create(modelId, scenarioId, yearId, periodId)
                .createLink(adjustIdSet, entryType, isKeepModified)
                .convertLinkageDataCollector();
    }

}
