/*
 * Base for strategies that each read a shared adjustment context and collect the keys of page
 * controls to hide or disable. setCtx must be called before check or getDataModel, because both
 * read the context. The hide set and the disable set only grow during check, and getters expose
 * them afterwards.
 */
package kd.fi.bcm.business.adjust.controller.newstrategy;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.adjust.controller.AdjustStyleNewContext;

public abstract class AbstractNewAdjustStrategy<T> {

    private AdjustStyleNewContext _ctx;

    private final Set<String> hideSet = new HashSet<String>();

    private final Set<String> disEnableSet = new HashSet<String>();

    public abstract void check(Map<String, Integer> pageControls);

    protected void hideControl(String key) {
        hideSet.add(key);
    }

    protected void disableControl(String key) {
        disEnableSet.add(key);
    }

    public Set<String> getDisEnableSet() {
        return disEnableSet;
    }

    public Set<String> getHideSet() {
        return hideSet;
    }

    public AdjustStyleNewContext _ctx() {
        return _ctx;
    }

    public void setCtx(AdjustStyleNewContext _ctx) {
        this._ctx = _ctx;
    }

    public T getDataModel() {
        // This is an unchecked cast of the context's data property, so the subclass type argument
        // must match the object stored under "data".
        return (T) _ctx().getProperty("data");
    }
}
