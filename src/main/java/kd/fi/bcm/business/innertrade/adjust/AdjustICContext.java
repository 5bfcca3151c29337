/*
 * Carries the fixed keys of one adjustment run and the caches built from them. The constructor
 * only stores ids; init() must run before getAllDims, getTmplInfo, getSortedOrgByChangeType or
 * isExistsMyCompanyDim return anything, because it fills those maps by querying bcm_dimension,
 * bcm_papertemplate and the unit's sorted orgs. The getters that return numbers ask MemberReader
 * on every call and cache nothing. The lock and removed-line collections start empty and are not
 * filled here; they are handed out as the live objects, so whatever one caller adds is seen by
 * every holder of the context.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.report.IntrEntityHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The making of intercompany adjustments for a consolidation unit: the model, scenario, year,
 * period and currency, the templates and processes they are made for, where the run was started
 * from (executeSourceType "0": by hand, a failing template is reported and skipped), and, once
 * {@link #init()}ed, the model's dimensions, the templates and the unit's orgs. It also collects
 * what kept settings from being made again (locks, changed entries, removed lines).
 */
public class AdjustICContext {

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final long currencyId;
    private final long mergeOrgId;
    private final List<Long> tmpIds;
    private final Collection<Long> processIds;
    private final String executeSourceType;
    /**
     * Not final and null until setTaskConsumer runs, so getTaskConsumer can return null.
     */
    private Consumer<Integer> taskConsumer;

    /**
     * A LinkedHashMap keeps the query's dseq order when iterated. If a dimension number came
     * twice, the later row would replace the earlier one but keep the earlier position.
     */
    private final Map<String, DynamicObject> allDims = new LinkedHashMap<>(16);
    private final Map<Long, DynamicObject> tmplInfo = new HashMap<>(16);
    /**
     * Maps an org number to the pair (chosen id, same number), filled by init.
     */
    private final Map<String, Pair<Long, String>> sortedOrgByChangeType = new HashMap<>(16);
    /**
     * A Guava HashBasedTable, so get(template, setting) returns null for a missing pair, and a set
     * must be put in before members can be added.
     */
    private final Table<Long, Long, Set<Pair<String, String>>> lockStageSchemes = HashBasedTable.create();
    /**
     * A Guava HashMultimap: a repeated (template, setting) pair is stored once, and get on an
     * unknown template returns an empty collection, not null.
     */
    private final Multimap<Long, Long> unAutoAdjustLock = HashMultimap.create();
    /**
     * Plain nested HashMaps with no level created in advance; a caller must create each inner map
     * before writing to it.
     */
    private final Map<Long, Map<Long, Map<Integer, Map<String, Set<String>>>>> removedAdjustDetail = new HashMap<>(8);

    public AdjustICContext(long modelId, long scenarioId, long yearId, long periodId, long currencyId, long mergeOrgId,
                           Collection<Long> tmpIds, Collection<Long> processIds, String executeSourceType) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
        this.mergeOrgId = mergeOrgId;
        // tmpIds is copied, so later changes to the caller's collection do not reach the context;
        // processIds is kept as the very collection passed in.
        this.tmpIds = new ArrayList<>(tmpIds);
        this.processIds = processIds;
        this.executeSourceType = executeSourceType;
    }

    /** Reads the model's dimensions, the templates and the orgs of the unit (by their order of change). */
    public void init() {
        // Each map is cleared before it is refilled, so calling init again replaces the earlier
        // results instead of adding to them.
        allDims.clear();
        QueryServiceHelper.query("bcm_dimension", "id,number,fieldmapped,membermodel,issysdimension",
                new QFBuilder("model", "=", modelId).toArray(), "dseq").forEach(d -> allDims.put(d.getString("number"), d));
        tmplInfo.clear();
        // An empty tmpIds skips the query and leaves the map empty. A template id that
        // bcm_papertemplate lacks gets no entry, so getTmplInfo().get(id) returns null for it.
        if (!tmpIds.isEmpty()) {
            QueryServiceHelper.query("bcm_papertemplate", "id,number,name", new QFilter("id", "in", tmpIds).toArray())
                    .forEach(t -> tmplInfo.put(t.getLong("id"), t));
        }
        sortedOrgByChangeType.clear();
        Tuple<Long, String, String> unit = getEntity();
        // The unit is passed as (number, long number); each key of the returned map becomes one
        // entry below.
        Map<String, Set<Long>> orgs = IntrEntityHelper.getSortEntity(modelId, scenarioId, yearId, periodId,
                Pair.onePair(unit.p2, unit.p3));
        // Takes the id that each set's iterator gives first, or -1 for an empty set: {A=[11],
        // B=[]} becomes A -> (11, A) and B -> (-1, B).
        orgs.forEach((number, ids) -> sortedOrgByChangeType.put(number,
                Pair.onePair(ids.isEmpty() ? -1L : ids.iterator().next(), number)));
    }

    public long getModelId() {
        return modelId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getYearId() {
        return yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public long getMergeOrgId() {
        return mergeOrgId;
    }

    public String getMergeOrgNumber() {
        // Looks the unit up through MemberReader on each call; init stores nothing for it.
        return MemberReader.findEntityMemberById(modelId, mergeOrgId).getNumber();
    }

    /** The model (id, shown number). */
    public Pair<Long, String> getModel() {
        return Pair.onePair(modelId, MemberReader.findModelSNumberById(modelId));
    }

    /** The consolidation unit (id, number, long number). */
    public Tuple<Long, String, String> getEntity() {
        IDNumberTreeNode unit = MemberReader.findEntityMemberById(modelId, mergeOrgId);
        return Tuple.create(mergeOrgId, unit.getNumber(), unit.getLongNumber());
    }

    public Pair<Long, String> getScenario() {
        return Pair.onePair(scenarioId, MemberReader.findScenaMemberById(modelId, scenarioId).getNumber());
    }

    public Pair<Long, String> getYear() {
        return Pair.onePair(yearId, MemberReader.findFyMemberById(modelId, yearId).getNumber());
    }

    public Pair<Long, String> getPeriod() {
        return Pair.onePair(periodId, MemberReader.findPeriodMemberById(modelId, periodId).getNumber());
    }

    public Pair<Long, String> getCurrency() {
        return Pair.onePair(currencyId, MemberReader.findCurrencyMemberById(modelId, currencyId).getNumber());
    }

    public List<Long> getTmpIds() {
        // Returns the context's own copy, so changes made through it change what the run sees.
        return tmpIds;
    }

    public Collection<Long> getProcessIds() {
        return processIds;
    }

    public String getExecuteSourceType() {
        return executeSourceType;
    }

    public Consumer<Integer> getTaskConsumer() {
        return taskConsumer;
    }

    /** Where the progress (percent) of the run is reported. */
    public void setTaskConsumer(Consumer<Integer> taskConsumer) {
        this.taskConsumer = taskConsumer;
    }

    /** The model's dimensions by number. */
    public Map<String, DynamicObject> getAllDims() {
        return allDims;
    }

    public boolean isExistsMyCompanyDim() {
        // Always false before init, because allDims is still empty; the key match is exact and
        // case-sensitive.
        return allDims.containsKey("MyCompany");
    }

    public Map<Long, DynamicObject> getTmplInfo() {
        return tmplInfo;
    }

    /** The orgs of the unit: number -> (id, number); id -1 for an org that may not take entries. */
    public Map<String, Pair<Long, String>> getSortedOrgByChangeType() {
        return sortedOrgByChangeType;
    }

    /** Locked stages by template and setting. */
    public Table<Long, Long, Set<Pair<String, String>>> getLockStageSchemes() {
        return lockStageSchemes;
    }

    /** Settings (by template) whose adjustments were changed by hand and are not made again. */
    public Multimap<Long, Long> getUnAutoAdjustLock() {
        return unAutoAdjustLock;
    }

    /** Lines left out: template -> setting -> line -> dimension -> members. */
    public Map<Long, Map<Long, Map<Integer, Map<String, Set<String>>>>> getRemovedAdjustDetail() {
        return removedAdjustDetail;
    }
}
