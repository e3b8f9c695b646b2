// Stand-in for the platform: a database route by key.
package kd.bos.db;

public final class DBRoute {
    public static DBRoute basedata = new DBRoute("basedata");
    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute r && routeKey.equals(r.routeKey);
    }

    @Override
    public int hashCode() {
        return routeKey.hashCode();
    }
}
