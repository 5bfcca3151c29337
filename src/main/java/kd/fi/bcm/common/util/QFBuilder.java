/*
 * Collects QFilter conditions in a list that toArray hands to queries as an implicit and. Each or
 * folds the list into one filter, so a later and applies to that whole or. combine does the
 * folding for both or and and(QFBuilder).
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Builds the QFilter conditions of a query: the filters added are all required (and); or joins a
 * filter to everything built so far, so that new QFBuilder(a).and(b).or(c) stands for
 * (a and b) or c.
 */
public class QFBuilder {

    /**
     * Every entry is non-null, since add drops nulls.
     */
    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    /** Adds every filter of the collection (null ones skipped). */
    public QFBuilder add(Collection<QFilter> filters) {
        if (filters != null) {
            filters.forEach(this::add);
        }
        return this;
    }

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFBuilder and(QFilter filter) {
        return add(filter);
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    /** Requires the whole condition of the other builder. */
    public QFBuilder and(QFBuilder other) {
        // The other builder's filters are folded into one filter, so an or inside it stays
        // grouped: x.and(new QFBuilder(a).or(b)) gives x and (a or b). An empty builder adds
        // nothing.
        if (other != null && !other.filters.isEmpty()) {
            add(other.combine());
        }
        return this;
    }

    /** Adds the filter when there is one. */
    public QFBuilder and_null(QFilter filter) {
        return add(filter);
    }

    /** Joins the filter by or to the condition built so far. */
    public QFBuilder or(QFilter filter) {
        if (filter != null) {
            // With no filters yet, the filter alone becomes the condition. Otherwise it is or-ed
            // with everything built so far, and the list is replaced by that single filter, so
            // size() is 1 afterwards.
            QFilter combined = filters.isEmpty() ? filter : combine().or(filter);
            filters.clear();
            filters.add(combined);
        }
        return this;
    }

    public QFBuilder or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The filters joined by and, as one new filter (the filters themselves are not changed). */
    private QFilter combine() {
        // The start condition 1 = 1 always holds, so the and-chain has a root that changes
        // nothing.
        QFilter combined = new QFilter("1", "=", 1);
        filters.forEach(combined::and);
        return combined;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    /** The filters themselves: changing one changes the condition. */
    public List<QFilter> toList() {
        return filters;
    }

    public int size() {
        return filters.size();
    }

    public void clear() {
        filters.clear();
    }

    @Override
    public String toString() {
        return filters.toString();
    }
}
