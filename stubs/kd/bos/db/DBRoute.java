// Stand-in for the host report platform's class of this name.
package kd.bos.db;

public class DBRoute {
    /**
     * The route key is ignored here, whereas the platform's route picks the database.
     */
    public DBRoute(String routeKey) {
    }
}
