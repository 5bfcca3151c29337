/*
 * Holds one unchangeable name of an entity member, with its short name and its validity dates, and
 * compares it by value across all four fields.
 */
package kd.fi.bcm.common.cache.entity;

import java.util.Date;
import java.util.Objects;

/**
 * A name of an entity member, with its short name and the dates it is in force.
 */
public class EntityNameRecord {

    private final String name;
    private final String simpleName;
    private final Date nameEffDate;
    private final Date nameExpDate;

    public EntityNameRecord(String name, String simpleName, Date nameEffDate, Date nameExpDate) {
        this.name = name;
        this.simpleName = simpleName;
        this.nameEffDate = nameEffDate;
        this.nameExpDate = nameExpDate;
    }

    public String getName() {
        return name;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public Date getNameEffDate() {
        return nameEffDate;
    }

    public Date getNameExpDate() {
        return nameExpDate;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EntityNameRecord)) {
            return false;
        }
        EntityNameRecord other = (EntityNameRecord) o;
        // All four fields take part, compared null-safely, so records that differ only in short
        // name or in one date are not equal. hashCode uses the same fields so that it stays
        // consistent with equals.
        return Objects.equals(name, other.name) && Objects.equals(simpleName, other.simpleName)
                && Objects.equals(nameEffDate, other.nameEffDate) && Objects.equals(nameExpDate, other.nameExpDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, simpleName, nameEffDate, nameExpDate);
    }

    @Override
    public String toString() {
        // The short name is left out of this text, so two records that differ only by simpleName
        // print the same.
        return name + "[" + nameEffDate + "," + nameExpDate + "]";
    }
}
