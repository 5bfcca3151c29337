/*
 * Stand-in for the filter builder of the platform's EPM base module (kd.epm.epbs): collects
 * filters that are joined with "and".
 */
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>(4);

    public QFBuilder(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
