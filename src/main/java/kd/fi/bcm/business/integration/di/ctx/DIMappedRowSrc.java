/*
 * Holds one source condition. The key and scope are fixed at construction. The member list grows
 * as DIMappedRow.addSrc adds entries, and getValue returns that list itself.
 */
package kd.fi.bcm.business.integration.di.ctx;

import java.util.ArrayList;
import java.util.List;

/**
 * The source condition of a DI mapping row on one source field: the field key (as the import rows
 * hold it), the scope (MapScopeEnum index) and the member values (one for equals and like, two
 * bounds for a range, the list for include).
 */
public class DIMappedRowSrc {

    private final String key;
    private final int scope;
    private final List<String> value = new ArrayList<>(2);

    public DIMappedRowSrc(String key, int scope) {
        this.key = key;
        this.scope = scope;
    }

    public String getKey() {
        return key;
    }

    public int getScope() {
        return scope;
    }

    public List<String> getValue() {
        // Callers read members by position: the first for equals and like, the first two as range
        // bounds.
        return value;
    }

    public void addValue(String member) {
        value.add(member);
    }
}
