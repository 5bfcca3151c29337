/*
 * Holds one member mapping row: one source condition per source field in insertion order, and the
 * target members in the order added.
 */
package kd.fi.bcm.business.integration.di.ctx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One member mapping row (bcm_isgroupmap) of a DI scheme: its source conditions by source field
 * and its target members by target dimension.
 */
public class DIMappedRow {

    private final Long id;
    private final Map<String, DIMappedRowSrc> src = new LinkedHashMap<>(4);
    private final List<DIMappedRowTar> tar = new ArrayList<>(4);

    public DIMappedRow(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public List<DIMappedRowSrc> getSrcMappedRow() {
        // Returns a new list each call, so adding to it leaves the row unchanged; the conditions
        // inside are the row's own objects.
        return new ArrayList<>(src.values());
    }

    /**
     * Returns the row's own list, so changes to it change the row.
     */
    public List<DIMappedRowTar> getTarMappedRow() {
        return tar;
    }

    /**
     * Adds a member to the condition on the source field; the first entry of a field sets its scope.
     */
    public DIMappedRowSrc addSrc(String key, int scope, String member) {
        // A later entry with another scope on the same field keeps the first scope; only its
        // member is added.
        DIMappedRowSrc s = src.computeIfAbsent(key, k -> new DIMappedRowSrc(k, scope));
        s.addValue(member);
        return s;
    }

    public void addTar(String key, String member) {
        // No check for repeats: two entries for one target dimension are both kept.
        tar.add(new DIMappedRowTar(key, member));
    }
}
