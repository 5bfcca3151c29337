/*
 * Wraps the cells a rule read and the cells it will write. The constructor builds an index map
 * from dimension number or short number to its position in a cell's members key. Iteration filters
 * the read cells by the member limits. add queues writes, and save turns them into one new
 * CellSet, fills unnamed dimensions from the fixed dimensions and the run's scope, and saves it
 * through OlapServiceHelper. Call add any number of times, then save once to write them all.
 */
package kd.fi.bcm.computing.member;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * The money cells a rule read from the cube, and the cells it writes back. The cells read are
 * keyed by the members of the selected dimensions; the fixed dimensions hold one member each.
 * Cells to write are added as a value followed by "dimension@member" entries and saved together.
 */
public class ScriptCellSet implements Iterable<ScriptCell> {

    private static final String MONEY = FacTabFieldDefEnum.FIELD_MONEY.getField();

    private final OlapConnection connection;
    private final CellSet cellSet;
    private final Collection<DimensionFilterItem> fixDims;
    private final List<String> selectDims;
    private final Map<String, Set<String>> memberMap;
    /**
     * Built once in the constructor. A dimension that is both fixed and selected ends up with its
     * selected index, because selected dimensions are put after fixed ones.
     */
    private final Map<String, Integer> dimenisonIndexMap = new LinkedHashMap<>(32);
    private final ComputingContext ctx;
    private final List<Object[]> added = new ArrayList<>(16);
    private final Map<String, String> dimShort2NumMap;

    public ScriptCellSet(OlapConnection connection, CellSet cellSet, Collection<DimensionFilterItem> fixDims,
            List<String> selectDims, Map<String, Set<String>> memberMap, Map<String, String> dimShort2NumMap,
            ComputingContext ctx) {
        this.connection = connection;
        this.cellSet = cellSet;
        this.fixDims = fixDims;
        this.selectDims = selectDims;
        this.memberMap = memberMap;
        this.ctx = ctx;
        this.dimShort2NumMap = dimShort2NumMap;
        for (DimensionFilterItem f : fixDims) {
            dimenisonIndexMap.put(f.getName(), -1);
        }
        for (int i = 0; i < selectDims.size(); i++) {
            dimenisonIndexMap.put(selectDims.get(i), i);
        }
        // A short number whose full number is neither fixed nor selected gets no entry. For
        // example, selected [Entity, Account], fixed Year and short E for Entity give Year=-1,
        // Entity=0, Account=1, E=0.
        dimShort2NumMap.forEach((shortNum, number) -> {
            Integer index = dimenisonIndexMap.get(number);
            if (index != null) {
                dimenisonIndexMap.put(shortNum, index);
            }
        });
    }

    /**
     * The index of each dimension in a cell's members key, by number and by short number; -1 for
     * a fixed dimension.
     */
    public Map<String, Integer> getDimenisonIndexMap() {
        return dimenisonIndexMap;
    }

    /**
     * The cells with a money value whose members lie within the members each selected dimension
     * was limited to.
     */
    @Override
    public Iterator<ScriptCell> iterator() {
        // The list is built anew on every call, so each loop scans all the metric entries again.
        List<ScriptCell> cells = new ArrayList<>();
        Iterator<kotlin.Pair<MembersKey, Object>> it = cellSet.getMetricEntries(MONEY);
        while (it.hasNext()) {
            MembersKey key = it.next().getFirst();
            if (inScope(key)) {
                cells.add(new ScriptCell(key));
            }
        }
        return cells.iterator();
    }

    private boolean inScope(MembersKey key) {
        for (Map.Entry<String, Set<String>> e : memberMap.entrySet()) {
            // Member limits are matched by full dimension number only. A limited dimension that is
            // not selected has index -1 and is ignored, and an empty memberMap keeps every cell.
            int index = selectDims.indexOf(e.getKey());
            if (index >= 0 && !e.getValue().contains(key.getKey(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a cell to write: params[0] is its value, the rest "dimension@member" entries.
     */
    public void add(Object[] params) {
        // Entries are kept as given and only parsed at save; an entry without '@' makes substring
        // throw there.
        added.add(params);
    }

    /**
     * Saves the added cells to the cube. A dimension that an added cell does not name takes the
     * member of the fixed dimension, else the member the rule run is fixed to.
     */
    public void save() {
        if (added.isEmpty()) {
            return;
        }
        // A LinkedHashSet keeps the selected dimensions first, then new dimensions in the order
        // the rows name them, with no duplicates, so all rows share one column order.
        Set<String> dims = new LinkedHashSet<>(selectDims);
        List<Map<String, String>> rows = new ArrayList<>(added.size());
        for (Object[] params : added) {
            Map<String, String> row = new LinkedHashMap<>(16);
            for (int i = 1; i < params.length; i++) {
                String entry = String.valueOf(params[i]);
                int at = entry.indexOf('@');
                String dim = entry.substring(0, at);
                // Short dimension numbers are turned into full ones, so "E@E01" and "Entity@E01"
                // fill the same column.
                row.put(dimShort2NumMap.getOrDefault(dim, dim), entry.substring(at + 1));
            }
            dims.addAll(row.keySet());
            rows.add(row);
        }
        Map<String, String> fallback = new LinkedHashMap<>(16);
        if (ctx != null) {
            ctx.getScopeItems().forEach((dim, member) -> fallback.put(dim, member.p2));
        }
        // Fixed dimensions are put after the scope items, so their first value wins over the run's
        // member for the same dimension. A fixed dimension with no values leaves the scope member
        // in place.
        for (DimensionFilterItem f : fixDims) {
            if (!f.getValues().isEmpty()) {
                fallback.put(f.getName(), f.getValues().get(0));
            }
        }
        dims.addAll(fallback.keySet());
        String[] dimArray = dims.toArray(new String[0]);
        CellSet toSave = new CellSet(dimArray, new String[]{MONEY});
        for (int r = 0; r < rows.size(); r++) {
            String[] members = new String[dimArray.length];
            for (int d = 0; d < dimArray.length; d++) {
                String m = rows.get(r).get(dimArray[d]);
                // A member the row names wins over the fallback, and a dimension found in neither
                // stays null. For example, {100, "E@E01", "Account@A1"} with fixed Year=Y1 and
                // scope Period=P1 saves 100 at E01, A1, P1 and Y1, in dimArray order.
                members[d] = m != null ? m : fallback.get(dimArray[d]);
            }
            toSave.set(members, MONEY, added.get(r)[0]);
        }
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dimArray);
        info.setMeasures(MONEY);
        OlapServiceHelper.saveData(info, toSave, connection.getCatalog());
        // The queue is cleared only after saveData returns, so a failed save keeps it, and a
        // second save after success does not write the same cells again.
        added.clear();
    }
}
