/*
 * Stand-in for the platform's entity metadata: an entity's id, number and fields as the designer
 * keeps them.
 */
package kd.bos.metadata.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String number;
    private final List<Field> items = new ArrayList<>();

    public EntityMetadata(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public List<Field> getItems() {
        return items;
    }
}
