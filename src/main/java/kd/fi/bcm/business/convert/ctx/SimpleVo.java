/*
 * Immutable pair of a member's id and number, built directly or from a tree node or an item.
 * Because equals and hashCode both use id and number, values can serve as map keys and set
 * elements, as in the grouping of orgs by extension model in ExtConvertUnitsUtil.
 */
package kd.fi.bcm.business.convert.ctx;

import java.io.Serializable;
import java.util.Objects;

import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * A member reduced to its id and number, as the conversion passes it around. Two values are equal
 * when id and number are.
 */
public class SimpleVo implements Serializable {

    private static final long serialVersionUID = 1L;

    public final Long id;
    public final String number;

    public SimpleVo(String number, Long id) {
        this.number = number;
        this.id = id;
    }

    public static SimpleVo newOne(String number, Long id) {
        return new SimpleVo(number, id);
    }

    public static SimpleVo newOne(IDNumberTreeNode node) {
        return new SimpleVo(node.getNumber(), node.getId());
    }

    public static SimpleVo newOne(SimpleItem item) {
        // The item's id must be a Number or null; it is narrowed to long, and a null id stays
        // null.
        return new SimpleVo(item.number, item.id == null ? null : ((Number) item.id).longValue());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SimpleVo)) {
            return false;
        }
        SimpleVo other = (SimpleVo) o;
        return Objects.equals(id, other.id) && Objects.equals(number, other.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, number);
    }

    @Override
    public String toString() {
        // Prints the number, then the id in brackets, e.g. E01(12); a null field prints as null.
        return number + "(" + id + ")";
    }
}
