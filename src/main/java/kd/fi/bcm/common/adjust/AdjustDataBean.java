/*
 * Pairs an adjustment head record with its entry records; the entries are copied into a new list
 * at construction, created empty on first access when none were given, and added to through that
 * list.
 */
package kd.fi.bcm.common.adjust;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;

/**
 * An adjustment: its head record and its entry records.
 */
public class AdjustDataBean<T extends IDynamicObjectModel> {

    private final T head;
    private List<T> entries;

    public AdjustDataBean(T head, List<? extends T> entries) {
        this.head = head;
        // A copy, so later changes to the caller's list do not reach this bean; null stays until
        // getEntries first runs.
        this.entries = entries == null ? null : new ArrayList<>(entries);
    }

    public T getHead() {
        return head;
    }

    /** The entries, an empty list when there are none. */
    public List<T> getEntries() {
        if (entries == null) {
            entries = new ArrayList<>();
        }
        return entries;
    }

    public void addEntry(T entry) {
        getEntries().add(entry);
    }
}
