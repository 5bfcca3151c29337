/*
 * The shared frame for writing an integration result. The constructor reads the trace,
 * currency-map and zero-versus-null settings once. output() passes every combined mapping group
 * and the context's result map to the subclass's handleGroupResult. doOutput runs only after all
 * groups are done. Subclasses turn source members into target members with
 * getTargMembNumbBySourceItem. It loads the single-member mappings of a dimension mapping on first
 * use and caches them for the life of the output object.
 */
package kd.fi.bcm.business.integrationnew.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * output() hands each combined mapping group with the context's result to handleGroupResult, then
 * runs doOutput. Trace data goes through dtfs when the global trace setting is on.
 */
public abstract class AbstractOutput implements IOutput {

    protected IIntegrateContext _ctx;
    protected boolean isOpenTrace;
    protected DataTrace2FromService dtfs;
    /**
     * True when the scheme maps a source currency to the original currency.
     */
    protected boolean multiCurrency;
    /**
     * Model parameter: a zero total is kept as zero instead of being written as no value.
     */
    protected boolean isDistinguish0AndNull;
    /**
     * Cache of the single-member mappings by dimension-mapping id; each list holds one
     * representative item per mapping, in dseq order.
     */
    private final Map<Long, List<MappedSourceItem>> singleMaps = new HashMap<>(8);

    public AbstractOutput(IIntegrateContext ctx) {
        this._ctx = ctx;
        // The trace service is created only when tracing is on, so dtfs stays null otherwise and
        // must be guarded by isOpenTrace.
        this.isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
        if (isOpenTrace) {
            this.dtfs = new DataTrace2FromService(ctx.getModel().p1, GlobalIdUtil.genGlobalLongId());
        }
        Long currencyMapId = IntegrationUtil.getDefinedToCurrencyMap(ctx);
        // Both null and 0 from getDefinedToCurrencyMap count as having no currency mapping.
        this.multiCurrency = currencyMapId != null && currencyMapId != 0L;
        this.isDistinguish0AndNull = ConfigServiceHelper.getBoolParam(ctx.getModel().p1, "isDistinguish0AndNull");
    }

    @Override
    public void output() {
        // When there are no combined groups, no group is handled, but doOutput still runs.
        Map<MappedRow, ValueList> resultSet = _ctx.getResult();
        List<MappedGroup> groups = _ctx.getCombineMappedGroup();
        if (groups != null) {
            for (MappedGroup group : groups) {
                handleGroupResult(group, resultSet);
            }
        }
        doOutput();
    }

    /**
     * The target member that the single-member mappings of the dimension mapping give the source
     * member: the first mapping, in mapping order, whose condition the member meets; a "*" target
     * keeps the source number. Null when no mapping applies.
     */
    protected String getTargMembNumbBySourceItem(long dimMappedId, String srcMember) {
        if (srcMember == null) {
            return null;
        }
        // The first call for a dimension-mapping id queries its mappings; later calls reuse the
        // cached list, even an empty one.
        List<MappedSourceItem> items = singleMaps.computeIfAbsent(dimMappedId, this::loadSingleMap);
        for (MappedSourceItem item : items) {
            // A mapping whose own number is "*" matches every member without consulting a filter,
            // so it ends the search wherever it sits in the order.
            if ("*".equals(item.getNumber()) || FilterFactory.getFilter(item, _ctx).isMatched(item, srcMember, _ctx)) {
                // E.g. source 1001 against a mapping with target "*" gives 1001, and against one
                // with target 2001 gives 2001.
                return "*".equals(item.getTarNumber()) ? srcMember : item.getTarNumber();
            }
        }
        return null;
    }

    private List<MappedSourceItem> loadSingleMap(long dimMappedId) {
        Map<Long, MappedSourceItem> byMapping = new LinkedHashMap<>(16);
        // The query gives one row per mapping entry, so a range mapping with two entries appears
        // twice with the same id.
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_issinglemap",
                "id,scope,targmembnumber,issinglemapentry.srcmemnumber,issinglemapentry.seq",
                new QFilter[] { new QFilter("dimmapid", "=", dimMappedId) }, "dseq");
        for (DynamicObject row : rows) {
            // Items are built without a dimension and with followValue and text off, since only
            // number, seq, scope and target are used here.
            MappedSourceItem item = new MappedSourceItem(row.getLong("id"), row.getString("issinglemapentry.srcmemnumber"), null,
                    row.getInt("issinglemapentry.seq"), row.getInt("scope"), false, false);
            // The first row seen for a mapping id becomes its representative and carries the
            // target number; later rows of that id are merged into it as further condition
            // members.
            MappedSourceItem first = byMapping.get(row.getLong("id"));
            if (first == null) {
                item.setTarNumber(row.getString("targmembnumber"));
                byMapping.put(row.getLong("id"), item);
            } else {
                first.mergeSourceItem(item);
            }
        }
        // The LinkedHashMap keeps the mappings in the order of their first row, which is dseq
        // order.
        return new ArrayList<>(byMapping.values());
    }

    protected abstract void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet);

    protected abstract void doOutput();
}
