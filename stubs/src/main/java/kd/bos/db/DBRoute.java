// Stand-in for the host's database route: a route key (every route reaches the one stand-in database).
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DBRoute basedata = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
