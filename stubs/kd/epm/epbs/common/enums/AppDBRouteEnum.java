/*
 * Stand-in for the database routes of the platform's EPM base module (kd.epm.epbs).
 */
package kd.epm.epbs.common.enums;

import kd.bos.db.DBRoute;

public enum AppDBRouteEnum {
    EPBS("epm");

    private final String routeKey;

    AppDBRouteEnum(String routeKey) {
        this.routeKey = routeKey;
    }

    public DBRoute getDbRoute() {
        return DBRoute.of(routeKey);
    }
}
