/*
 * Holds one unchangeable business change of an entity member and compares it by value, so equal
 * records can be used as set members or map keys. The fields are set once in the constructor and
 * never reassigned.
 */
package kd.fi.bcm.common.cache.entity;

import java.util.Date;
import java.util.Objects;

/**
 * A business change of an entity member: the change type and the dates it is in force.
 */
public class EntityBizRecord {

    private final String changType;
    private final Date bizEffDate;
    private final Date bizExpDate;

    public EntityBizRecord(String changType, Date bizEffDate, Date bizExpDate) {
        this.changType = changType;
        this.bizEffDate = bizEffDate;
        this.bizExpDate = bizExpDate;
    }

    public String getChangType() {
        return changType;
    }

    public Date getBizEffDate() {
        return bizEffDate;
    }

    public Date getBizExpDate() {
        return bizExpDate;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof rejects null and other types. The three fields are compared null-safely, so
        // two records with null dates are equal when their change types and other dates match.
        if (!(o instanceof EntityBizRecord)) {
            return false;
        }
        EntityBizRecord other = (EntityBizRecord) o;
        return Objects.equals(changType, other.changType) && Objects.equals(bizEffDate, other.bizEffDate)
                && Objects.equals(bizExpDate, other.bizExpDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(changType, bizEffDate, bizExpDate);
    }

    @Override
    public String toString() {
        return changType + "[" + bizEffDate + "," + bizExpDate + "]";
    }
}
