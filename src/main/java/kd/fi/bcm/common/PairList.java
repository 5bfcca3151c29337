/*
 * An ArrayList of pairs with helpers to start a list from one pair and to add pairs in chained
 * calls.
 */
package kd.fi.bcm.common;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of pairs.
 */
public class PairList<A, B> extends ArrayList<Pair<A, B>> {

    private static final long serialVersionUID = 1L;

    public static <A, B> PairList<A, B> newWithParam(A p1, B p2) {
        PairList<A, B> list = new PairList<>();
        list.addPair(p1, p2);
        return list;
    }

    public PairList<A, B> addPair(A p1, B p2) {
        add(Pair.onePair(p1, p2));
        return this;
    }

    public Pair<A, B> getPair(int index) {
        return get(index);
    }

    public List<Pair<A, B>> toList() {
        // Returns this same list, not a copy, so changes through the result change the PairList.
        return this;
    }
}
