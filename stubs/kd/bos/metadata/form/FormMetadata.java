/*
 * Stand-in for the platform's form metadata: a form's id, the entity it edits and its controls.
 */
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FormMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String entityId;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(String id, String entityId) {
        this.id = id;
        this.entityId = entityId;
    }

    public String getId() {
        return id;
    }

    public String getEntityId() {
        return entityId;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
