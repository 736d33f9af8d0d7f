/*
 * Names the database route of each app's tables; getDbRoute builds a new DBRoute from the route
 * key on each call.
 */
package kd.epm.epbs.common.enums;

import kd.bos.db.DBRoute;

/**
 * The database route of each app's tables.
 */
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
