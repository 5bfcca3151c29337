/*
 * Immutable value for a mapped dimension, used as a key in hash maps and in the relation table.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

import java.util.Objects;

/**
 * A dimension that takes part in a dimension mapping: a source dimension (a row of the scheme's
 * bcm_isbaseentlist) or a target dimension of the model.
 */
public class MappedDimItem {

    /**
     * May be null. equals and hashCode go through Objects, so a null id compares equal to another
     * null id.
     */
    private final Long id;
    private final String number;
    /**
     * The key under which a source row holds this dimension's value.
     */
    private final String mappedKey;
    /**
     * The entity that holds the dimension's members.
     */
    private final String entityNumb;

    public MappedDimItem(Long id, String number, String mappedKey, String entityNumb) {
        this.id = id;
        this.number = number;
        this.mappedKey = mappedKey;
        this.entityNumb = entityNumb;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getMappedKey() {
        return mappedKey;
    }

    public String getEntityNumb() {
        return entityNumb;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MappedDimItem)) {
            return false;
        }
        MappedDimItem that = (MappedDimItem) o;
        // Equality and hash use only id and number, so two items that differ only in mapped key or
        // entity count as the same key.
        return Objects.equals(id, that.id) && Objects.equals(number, that.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, number);
    }

    @Override
    public String toString() {
        // Returns the number itself, so the result is null when the number is.
        return number;
    }
}
