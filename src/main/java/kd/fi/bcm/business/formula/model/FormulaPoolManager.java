/*
 * Collects formulas into per-name lists kept in first-seen order, so iteration yields one entry
 * per name with its formulas in push order. push keeps duplicates, while pushBatchFormula skips
 * formulas already in that name's list. clear empties the pool for reuse.
 */
package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Formulas grouped by name, in the order the names first came; each group is calculated by one
 * handler.
 */
public class FormulaPoolManager implements Iterable<Map.Entry<String, List<IFormula>>> {

    private final Map<String, List<IFormula>> pool = new LinkedHashMap<>(16);

    public void push(List<IFormula> formulas) {
        if (formulas == null) {
            return;
        }
        // A name's list is created with its first formula, so no name ever maps to an empty list.
        formulas.forEach(f -> pool.computeIfAbsent(f.getName(), k -> new ArrayList<>()).add(f));
    }

    /**
     * Adds formulas of one batch-capable name, skipping ones already in the pool.
     */
    public void pushBatchFormula(List<IFormula> formulas) {
        if (formulas == null) {
            return;
        }
        formulas.forEach(f -> {
            List<IFormula> list = pool.computeIfAbsent(f.getName(), k -> new ArrayList<>());
            // contains relies on the formulas' equals and scans that name's whole list for each
            // formula added.
            if (!list.contains(f)) {
                list.add(f);
            }
        });
    }

    public boolean isEmpty() {
        return pool.isEmpty();
    }

    public void clear() {
        pool.clear();
    }

    @Override
    public Iterator<Map.Entry<String, List<IFormula>>> iterator() {
        return pool.entrySet().iterator();
    }
}
