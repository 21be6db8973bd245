// Stands in for the platform's database routes: which database a statement runs on.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute("base");

    final String name;

    private DBRoute(String name) {
        this.name = name;
    }
}
