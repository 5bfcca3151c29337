/*
 * Stand-in for the platform's base-data field edit: the filters and listeners of its selection list
 * (F7). Nothing is drawn; beforeF7Select hands each listener the event when the list opens.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    private List<QFilter> qFilters = new ArrayList<>();
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** Raised when the selection list opens: every listener may add filters to the event. */
    public BeforeF7SelectEvent beforeF7Select() {
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this);
        beforeF7SelectListeners.forEach(l -> l.beforeF7Select(event));
        return event;
    }
}
