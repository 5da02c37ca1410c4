// Stand-in for the host platform's database route: every route goes to the one stand-in database.
package kd.bos.db;

public class DBRoute {

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
