/*
 * Works out which orgs a save or an agg script touched, and resets their calculation status. Both
 * dataMonitor variants turn their input into cells, which are maps from dimension number to
 * member, and pass each cell to collect. collect groups org numbers under a scenario, year, period
 * and currency key. resetCalcStatus then resolves each key's members and calls MergeStatusService
 * once per group with its set of orgs.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

import kotlin.Pair;

/**
 * Follows the data written to a cube: the orgs whose data changed get their calculation status
 * reset (in each scenario, year, period and currency written), so that they are calculated
 * again, the same way as a save of extended data.
 */
public class DataMonitorServiceHelper {

    private DataMonitorServiceHelper() {
    }

    /**
     * After a save: the cells written are the fixed members of the save with each cell's members.
     */
    public static void dataMonitor(SaveCommandInfo info, String cube, CellSet cellSets) {
        Map<String, String> fixed = new HashMap<>(16);
        for (FixedDimension fixedDimension : info.getFixedDimensions()) {
            fixed.put(fixedDimension.getName(), fixedDimension.getValue());
        }
        // Insertion-ordered, so groups are reset in the order they are first met.
        Map<List<String>, Set<String>> changed = new LinkedHashMap<>(4);
        if (cellSets == null) {
            // Without a cell set, the fixed members alone form the one cell.
            collect(fixed, changed);
        } else {
            List<String> dims = info.getDimensions();
            String money = FacTabFieldDefEnum.FIELD_MONEY.getField();
            // Every cell of the save, read through one measure of the save (the amount when saved).
            String measure = info.getMeasures().isEmpty() || info.getMeasures().contains(money) ? money : info.getMeasures().get(0);
            // Example: an empty measure list, or one that contains the amount field, reads the
            // amount; measures [x, y] read x.
            Iterator<Pair<MembersKey, Object>> it = cellSets.getMutableMetricEntries(measure);
            while (it.hasNext()) {
                MembersKey key = it.next().getFirst();
                Map<String, String> cell = new HashMap<>(fixed);
                for (int i = 0; i < dims.size(); i++) {
                    // Cell members overlay the fixed ones by position in getDimensions, so a
                    // dimension that is both fixed and in the cell takes the cell's member.
                    cell.put(dims.get(i), key.getKey(i));
                }
                collect(cell, changed);
            }
        }
        // Runs even when nothing was collected; resetCalcStatus returns at once on an empty map.
        resetCalcStatus(cube, changed);
    }

    /**
     * After an aggregation script: every org of the script's scope, in each scenario, year,
     * period and currency of the scope.
     */
    public static void dataMonitor(AggScriptBuilder builder, String cube, CellSet cellSets) {
        Map<String, String[]> scope = new HashMap<>(16);
        for (ScopeBuilder.DimensionScopeInfo info : builder.getScopeBuilder().getScopes()) {
            scope.put(info.getDimNum(), info.getScope());
        }
        Map<List<String>, Set<String>> changed = new LinkedHashMap<>(4);
        String[] entities = scope.get(PresetConstant.ENTITY_DIM);
        // Without entities in the scope nothing is reset; a missing scenario, year, period or
        // currency gives an empty list and so no cells either.
        if (entities != null) {
            for (String scenario : members(scope, PresetConstant.SCENE_DIM)) {
                for (String year : members(scope, PresetConstant.FY_DIM)) {
                    for (String period : members(scope, PresetConstant.PERIOD_DIM)) {
                        for (String currency : members(scope, PresetConstant.CURRENCY_DIM)) {
                            for (String entity : entities) {
                                Map<String, String> cell = new HashMap<>(8);
                                cell.put(PresetConstant.SCENE_DIM, scenario);
                                cell.put(PresetConstant.FY_DIM, year);
                                cell.put(PresetConstant.PERIOD_DIM, period);
                                cell.put(PresetConstant.CURRENCY_DIM, currency);
                                cell.put(PresetConstant.ENTITY_DIM, entity);
                                // Example: 2 scenarios, 1 year, 1 period, 1 currency and 3
                                // entities give 6 cells in 2 groups of 3 orgs.
                                collect(cell, changed);
                            }
                        }
                    }
                }
            }
        }
        resetCalcStatus(cube, changed);
    }

    private static List<String> members(Map<String, String[]> scope, String dim) {
        String[] members = scope.get(dim);
        return members == null ? Collections.emptyList() : Arrays.asList(members);
    }

    /**
     * Adds the org of a cell under its scenario, year, period and currency; a cell that lacks
     * one of them is left out. A combined org such as "P_C" counts as its first part, "P".
     */
    private static void collect(Map<String, String> cell, Map<List<String>, Set<String>> changed) {
        String entity = cell.get(PresetConstant.ENTITY_DIM);
        List<String> group = new ArrayList<>(4);
        group.add(cell.get(PresetConstant.SCENE_DIM));
        group.add(cell.get(PresetConstant.FY_DIM));
        group.add(cell.get(PresetConstant.PERIOD_DIM));
        group.add(cell.get(PresetConstant.CURRENCY_DIM));
        if (entity == null || group.contains(null)) {
            return;
        }
        if (entity.contains("_")) {
            // split without a limit keeps only the first part here, so "P_C_D" also gives "P".
            entity = entity.split("_")[0];
        }
        // Group lists compare by content, so cells with equal scenario, year, period and currency
        // share one set.
        changed.computeIfAbsent(group, k -> new HashSet<>(16)).add(entity);
    }

    private static void resetCalcStatus(String cube, Map<List<String>, Set<String>> changed) {
        if (changed.isEmpty()) {
            return;
        }
        Long modelId = MemberReader.findModelIdByNum(cube);
        for (Map.Entry<List<String>, Set<String>> entry : changed.entrySet()) {
            List<String> group = entry.getKey();
            IDNumberTreeNode scenario = MemberReader.findScenaMemberByNum(cube, group.get(0));
            IDNumberTreeNode year = MemberReader.findFyMemberByNum(cube, group.get(1));
            IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(cube, group.get(2));
            // A group whose scenario, year or period resolves to an id not above zero is skipped
            // rather than reset.
            if (scenario.getId() <= 0 || year.getId() <= 0 || period.getId() <= 0) {
                continue;
            }
            // The currency is passed as its number, while the other three are passed as ids.
            MergeStatusService.getInstance().batchUpdateCalcStatusByCurrencyNum(modelId, scenario.getId(), year.getId(),
                    period.getId(), group.get(3), entry.getValue());
        }
    }
}
