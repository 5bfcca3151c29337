/*
 * Looks up the stored source value of one cube cell. It first checks that the model has the source
 * measure at all. It then builds an OLAP query that filters and selects on every given dimension
 * member, reads the first row's raw value and turns it into a long.
 */
package kd.fi.bcm.spread.util;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * Reads where a cube value came from (its source measure, an OlapSourceEnum type).
 */
public class ReportSourceUtil {

    private ReportSourceUtil() {
    }

    /**
     * The source of the cell given by its members (dimension number to member number), or 0 when
     * the model keeps no source or the cell has none.
     */
    public static long getSource(String modelNum, Map<String, String> dimMembers) {
        String source = FacTabFieldDefEnum.FIELD_SOURCE.getField();
        // Any missing input, or a model without the source measure, returns 0 before a query is
        // built.
        if (modelNum == null || dimMembers == null || dimMembers.isEmpty() || !OlapServiceHelper.checkMeasure(modelNum, source)) {
            return 0L;
        }
        SQLBuilder sql = new SQLBuilder(modelNum);
        dimMembers.forEach(sql::addFilter);
        sql.addSelectField(dimMembers.keySet().toArray(new String[0]));
        sql.addMeasures(source);
        MDResultSet rs = OlapServiceHelper.queryData(sql, true);
        if (rs == null || !rs.next()) {
            return 0L;
        }
        Object value = rs.getOriginalValue(source);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Text that is not blank goes to Long.parseLong, so " 3 " gives 3 while "x" throws
        // NumberFormatException.
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }
}
