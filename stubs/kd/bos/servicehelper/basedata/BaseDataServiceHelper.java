/*
 * Stand-in for the platform's base data control. The stand-in keeps no control (sharing) rules:
 * every base data object is visible to every organization.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** The filter of the entity's objects that the organization may use: all of them here. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return QFilter.of("1 = 1");
    }
}
