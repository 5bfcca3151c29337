/*
 * Stand-in for the platform's entry grid layout metadata: its items are the grid's columns, which
 * createControl lists under "columns".
 */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.container.ContainerAp;

public class EntryAp extends ContainerAp<EntryAp> {

    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("columns", control.remove("items"));
        return control;
    }

    @Override
    protected Container newContainer() {
        return new EntryGrid();
    }
}
