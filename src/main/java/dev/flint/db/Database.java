/*
 * Builds a pooled connection source for one named database from its db.<name>.* settings. The type
 * picks the JDBC URL form, the driver class and the pool size, and a missing or unknown type fails
 * with a FlintError while the object is being built. The constructor is package-private, so
 * instances come from Databases, which creates each one once. connection lends pooled connections
 * that callers return by closing them, and close shuts the pool.
 */
package dev.flint.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import dev.flint.engine.Config;
import dev.flint.vm.FlintError;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

/** One database from the {@code db.<name>.*} settings, with a pool of connections. */
public final class Database {
    /** The name in the settings, e.g. {@code main}. */
    public final String name;
    /** mysql, mariadb, postgresql or sqlite. */
    public final String type;

    /**
     * Hikari pool owned by this object and released only by close.
     */
    private final HikariDataSource pool;

    /** Opens the pool for {@code db.<name>.*}; a sqlite file lives under {@code dataDir}. */
    Database(String name, Config config, Path dataDir) {
        this.name = name;
        // Prefix of every key for this database, e.g. db.main. for the database main.
        String p = "db." + name + ".";
        this.type = config.get(p + "type", "").toLowerCase(Locale.ROOT);
        HikariConfig hc = new HikariConfig();
        hc.setPoolName("flint-" + name);
        // The driver class is named because a plugin's libraries are not seen by DriverManager.
        switch (type) {
            case "mysql", "mariadb", "postgresql" -> {
                String options = config.get(p + "options", null);
                hc.setJdbcUrl("jdbc:" + type + "://" + config.get(p + "host", "localhost") + ":"
                        + config.get(p + "port", type.equals("postgresql") ? "5432" : "3306") + "/"
                        + config.get(p + "database", "") + (options == null ? "" : "?" + options));
                hc.setDriverClassName(switch (type) {
                    case "mysql" -> "com.mysql.cj.jdbc.Driver";
                    case "mariadb" -> "org.mariadb.jdbc.Driver";
                    default -> "org.postgresql.Driver";
                });
                hc.setUsername(config.get(p + "username", null));
                hc.setPassword(config.get(p + "password", null));
                hc.setMaximumPoolSize(config.getInt(p + "pool-size", 8));
            }
            case "sqlite" -> {
                // The file is resolved against dataDir and defaults to <name>.db, so the database
                // main uses main.db there.
                hc.setJdbcUrl("jdbc:sqlite:" + dataDir.resolve(config.get(p + "file", name + ".db")));
                hc.setDriverClassName("org.sqlite.JDBC");
                // One connection, since SQLite lets a single writer in at a time.
                hc.setMaximumPoolSize(1);
            }
            default -> throw new FlintError("database '" + name + "' needs db." + name
                    + ".type set to mysql, mariadb, postgresql or sqlite" + (type.isEmpty() ? "" : ", not '" + type + "'"));
        }
        // Connecting waits for the first use, so opening never blocks the server on a slow host;
        // a failure reaches the script as a database error.
        hc.setInitializationFailTimeout(-1);
        pool = new HikariDataSource(hc);
    }

    /** A connection from the pool; closing it gives it back. */
    public Connection connection() throws SQLException {
        return pool.getConnection();
    }

    /** Closes the pool and its connections. */
    public void close() {
        pool.close();
    }
}
