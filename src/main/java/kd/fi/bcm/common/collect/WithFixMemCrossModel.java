/*
 * Holds one fixed member per fixed dimension and a list of cross rows whose positions line up with
 * crossDims. Each row is expanded into a full dimension-to-member map on demand. The cross
 * dimensions should be set before rows are read, because get matches positions against whatever
 * crossDims is current at that time.
 */
package kd.fi.bcm.common.collect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Member combinations: fixed members of some dimensions, and rows of members of the cross
 * dimensions (one member per cross dimension, in the order of the cross dimensions).
 */
public class WithFixMemCrossModel {

    private final Map<String, String> fixDims = new LinkedHashMap<>();
    private List<String> crossDims = new ArrayList<>();
    private final List<List<String>> crosses = new ArrayList<>();

    public void addFixDimension(String dim, String member) {
        fixDims.put(dim, member);
    }

    public Map<String, String> getFixDims() {
        return fixDims;
    }

    public void setCrossDims(List<String> dims) {
        // The list is copied, so later changes to the caller's list do not shift the meaning of
        // stored row positions.
        crossDims = new ArrayList<>(dims);
    }

    public List<String> getCrossDims() {
        return crossDims;
    }

    /** Adds a row of cross members, in the order of the cross dimensions. */
    public void addCross(List<String> cross) {
        crosses.add(new ArrayList<>(cross));
    }

    /** The number of cross rows. */
    public int size() {
        return crosses.size();
    }

    /** The fixed members with the members of the cross row. */
    public Map<String, String> get(int index) {
        Map<String, String> members = new LinkedHashMap<>(fixDims);
        List<String> cross = crosses.get(index);
        // The loop stops at the shorter of the two lists: with cross dimensions [E, A] and a row
        // [e1], only E is added. A cross dimension that is also fixed overwrites the fixed member.
        for (int i = 0; i < crossDims.size() && i < cross.size(); i++) {
            members.put(crossDims.get(i), cross.get(i));
        }
        return members;
    }

    /** Hands every cross row, with the fixed members, to the consumer. */
    public void iterateCrossDims(Consumer<Map<String, String>> consumer) {
        for (int i = 0; i < crosses.size(); i++) {
            consumer.accept(get(i));
        }
    }

    /** The members of the dimension: its fixed member, or its members over the cross rows. */
    public List<String> getDimMembers(String dim) {
        if (fixDims.containsKey(dim)) {
            List<String> one = new ArrayList<>(1);
            one.add(fixDims.get(dim));
            return one;
        }
        // A dimension that is neither fixed nor crossed gives an empty list. A crossed dimension
        // gives its distinct members in first-seen order.
        int index = crossDims.indexOf(dim);
        Set<String> members = new LinkedHashSet<>();
        if (index >= 0) {
            crosses.forEach(cross -> {
                if (index < cross.size()) {
                    members.add(cross.get(index));
                }
            });
        }
        return new ArrayList<>(members);
    }
}
