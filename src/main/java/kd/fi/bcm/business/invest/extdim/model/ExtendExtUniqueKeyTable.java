/*
 * Holds extension keys with their cell values in a LinkedHashMap, so iteration and getRelaInfoSet
 * follow the order in which keys were first put. getRelaInfoSet strips the account from every key
 * to list the relations involved.
 */
package kd.fi.bcm.business.invest.extdim.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.invest.sheet.InvShareRelationInfo;

/**
 * The extension data keys found on a paper, with the cell value of each, in paper order.
 */
public class ExtendExtUniqueKeyTable implements Iterable<ExtendExtUniqueKey> {

    private final Map<ExtendExtUniqueKey, Object> values = new LinkedHashMap<>(16);

    public void put(ExtendExtUniqueKey key, Object value) {
        // Putting a key that is already present replaces its value but keeps its first position.
        values.put(key, value);
    }

    public Object getValue(ExtendExtUniqueKey key) {
        return values.get(key);
    }

    /**
     * The relations of the keys, each once.
     */
    public Set<InvShareRelationInfo> getRelaInfoSet() {
        Set<InvShareRelationInfo> relations = new LinkedHashSet<>();
        // Duplicates are dropped through InvShareRelationInfo's equals and hashCode, and each
        // relation keeps the place of its first key.
        values.keySet().forEach(k -> relations.add(k.toRelationInfo()));
        return relations;
    }

    @Override
    public Iterator<ExtendExtUniqueKey> iterator() {
        return values.keySet().iterator();
    }
}
