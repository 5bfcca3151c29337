/*
 * Holds the org criteria of an export: a flag fixed at construction and a list of (id, range)
 * pairs kept in the order added. The flag tells whether the ids are members or property values.
 */
package kd.fi.bcm.business.adjust.model.export;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.Pair;

/**
 * The orgs adjustments are exported for: members with their range (member id, range value), or,
 * when custom, property values with their range.
 */
public class QueryOrgRange {

    private final boolean custom;
    private final List<Pair<Long, Integer>> rangeItems = new ArrayList<>(8);

    public QueryOrgRange(boolean custom) {
        this.custom = custom;
    }

    public boolean isCustom() {
        return custom;
    }

    public void addRangeItem(Long memberId, Integer range) {
        rangeItems.add(Pair.onePair(memberId, range));
    }

    public List<Pair<Long, Integer>> getRangeItems() {
        return rangeItems;
    }
}
