/*
 * Collects the scope and the assignments of one carry-forward and turns them into a single script
 * run. Callers add dimension filters and any number of target/source pairs, then call runVExpress.
 * That builds a RunScriptBuilder from the cube, the optional source type, the filters and the
 * pairs, and runs it. It then clears the pairs but keeps the filters for the next batch.
 */
package kd.fi.bcm.business.carry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.OlapSourceEnum;

/**
 * A carry-forward run in a cube: within the filtered members, each expression sets target cells
 * to the value of source cells (target = V(source)); the collected expressions run together.
 */
public class CarryInfo {

    private final String cube;
    private final Map<String, String[]> filters = new LinkedHashMap<>(8);
    /**
     * Each element is a two-slot array: index 0 holds the target members and index 1 the source
     * members, read in that order by runVExpress.
     */
    private final List<PairList<String, String>[]> expresses = new ArrayList<>(16);
    private OlapSourceEnum sourceEnum;
    private boolean prepared;

    public CarryInfo(String cube) {
        this.cube = cube;
    }

    /** Limits the run to these members of a dimension. */
    public void addFilter(String dimNumber, String... members) {
        // Adding the same dimension again replaces its members; LinkedHashMap keeps the first
        // insertion position, so scopes reach the script in the order dimensions were first added.
        filters.put(dimNumber, members);
    }

    /** Ends the scope: the filters are fixed from here on. */
    public void prepareRun() {
        prepared = true;
    }

    /** The source measure the carried values are written to. */
    public void setOlapSourceType(OlapSourceEnum sourceEnum) {
        this.sourceEnum = sourceEnum;
    }

    /** target = V(source): the members given replace those of the carried cell. */
    @SuppressWarnings("unchecked")
    public void addOneRunExpress(PairList<String, String> target, PairList<String, String> source) {
        expresses.add(new PairList[]{target, source});
    }

    /** Runs the collected expressions in the scope, then starts a new collection. */
    public void runVExpress() {
        if (!prepared) {
            prepareRun();
        }
        // With no pairs collected nothing is built or run, so an empty batch makes no script call.
        if (expresses.isEmpty()) {
            return;
        }
        RunScriptBuilder run = new RunScriptBuilder(cube);
        if (sourceEnum != null) {
            run.setSourceEnum(sourceEnum);
        }
        filters.forEach(run::addDimensionScope);
        for (PairList<String, String>[] express : expresses) {
            run.appendOneV(express[0]);
            run.appendOneEqualSign();
            run.appendOneStr(run.parseV(express[1]));
        }
        run.endBatchRunExpress();
        run.runScript();
        // Clearing after the run keeps a second call from repeating the same assignments; filters
        // and source type stay for later batches.
        expresses.clear();
    }
}
