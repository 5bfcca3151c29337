/*
 * Gathers export output per "year_period" key from threads that work on different periods. Heads
 * go into a per-period insertion-ordered map keyed by adjustment id. Entries are stored as one
 * data set per period, and failures as one message per period. Readers get copies of the heads and
 * the stored data set itself.
 */
package kd.fi.bcm.business.adjust.model.export;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;

/**
 * Exported adjustments by "year_period": the heads with the orgs they belong to, the entries (a
 * data set, to be closed by the reader) and the error of a period whose export failed. Periods are
 * filled from several threads at once.
 */
public class QueryAdjustResult {

    private final Map<String, Map<Long, Pair<IDynamicObjectModel, Collection<String>>>> heads = new ConcurrentHashMap<>(8);
    private final Map<String, DataSet> entryDataSets = new ConcurrentHashMap<>(8);
    private final Map<String, String> errorLogs = new ConcurrentHashMap<>(8);

    public void populate(String fyPeriodKey, Collection<String> belongOrgs, IDynamicObjectModel adjust) {
        // Each head is keyed by its "id", so populating the same adjustment again replaces its
        // pair but keeps its first position. The org list is copied, and null becomes an empty
        // list.
        heads.computeIfAbsent(fyPeriodKey, k -> new LinkedHashMap<>(16)).put(adjust.getLong("id"),
                Pair.onePair(adjust, belongOrgs == null ? new ArrayList<>(0) : new ArrayList<>(belongOrgs)));
    }

    /** The ids of the heads of a period. */
    public Set<Long> getAdjustPkSet(String fyPeriodKey) {
        Map<Long, Pair<IDynamicObjectModel, Collection<String>>> periodHeads = heads.get(fyPeriodKey);
        // Both readers return new collections, empty for an unknown period, so changing them
        // leaves the stored heads as they are.
        return periodHeads == null ? new LinkedHashSet<>(0) : new LinkedHashSet<>(periodHeads.keySet());
    }

    /** The heads of a period, in their order, with the orgs each belongs to. */
    public List<Pair<IDynamicObjectModel, Collection<String>>> getAdjusts(String fyPeriodKey) {
        Map<Long, Pair<IDynamicObjectModel, Collection<String>>> periodHeads = heads.get(fyPeriodKey);
        return periodHeads == null ? new ArrayList<>(0) : new ArrayList<>(periodHeads.values());
    }

    public void cacheEntryDataSet(String fyPeriodKey, DataSet entries) {
        // A second data set for the same period replaces the first, and the replaced one is not
        // closed here. ConcurrentHashMap refuses null values, so a null data set or a null error
        // message throws NullPointerException.
        entryDataSets.put(fyPeriodKey, entries);
    }

    public DataSet getEntryDataSet(String fyPeriodKey) {
        return entryDataSets.get(fyPeriodKey);
    }

    public void populateErrorLog(String fyPeriodKey, String error) {
        errorLogs.put(fyPeriodKey, error);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, String> getErrorLogs() {
        return errorLogs;
    }
}
