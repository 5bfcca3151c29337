/*
 * Stand-in for the platform's container layout metadata: a panel holding other controls. Its
 * createControl lists theirs under "items".
 */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class ContainerAp<T extends ContainerAp<?>> extends ControlAp<T> {

    private static final long serialVersionUID = 1L;

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    protected List<Map<String, Object>> createItems() {
        List<Map<String, Object>> controls = new ArrayList<>();
        for (ControlAp<?> item : items) {
            controls.add(item.createControl());
        }
        return controls;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("items", createItems());
        return control;
    }

    /** A container holding the runtime controls of the items. */
    @Override
    public Control buildRuntimeControl() {
        Container container = newContainer();
        container.setKey(getKey());
        for (ControlAp<?> item : items) {
            container.getItems().add(item.buildRuntimeControl());
        }
        return container;
    }

    protected Container newContainer() {
        return new Container();
    }
}
