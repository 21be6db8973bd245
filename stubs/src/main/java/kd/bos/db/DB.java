// Stands in for the platform's database access: SQL runs on an embedded H2 database per route that
// holds the platform tables that the project's SQL names (created by db/<route>.sql on the classpath).
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DB {

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = connection(route); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** A connection to the route's database, its tables created on first use; stand-ins fill the tables through it. */
    public static synchronized Connection connection(DBRoute route) throws SQLException {
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + route.name + ";DB_CLOSE_DELAY=-1");
        try (InputStream in = DB.class.getClassLoader().getResourceAsStream("db/" + route.name + ".sql");
             Statement statement = connection.createStatement()) {
            if (in != null) {
                statement.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
        return connection;
    }
}
