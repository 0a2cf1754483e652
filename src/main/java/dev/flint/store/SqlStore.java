/*
 * Stores namespaced key/value strings in one SQL table, `flint_data`, whose primary key is the
 * pair (`ns`, `k`). The constructor creates that table if it is absent. Each call opens its own
 * connection from the `Database` and closes it before returning, so no connection is held between
 * calls. A write applies all changed and removed keys in one transaction, which is either
 * committed whole or rolled back.
 */
package dev.flint.store;

import dev.flint.db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Persistent store backed by a single generic key/value SQL table. */
public final class SqlStore implements KeyValueStore {
    private final Database db;

    public SqlStore(Database db) throws SQLException {
        this.db = db;
        // MySQL and MariaDB cap `TEXT` at 64 KB, so values use `LONGTEXT` there, while every other
        // database type gets `TEXT`.
        boolean mysql = db.type.equals("mysql") || db.type.equals("mariadb");
        try (Connection c = db.connection(); Statement st = c.createStatement()) {
            // `IF NOT EXISTS` lets this run on every construction without failing. The composite
            // primary key keeps each (`ns`, `k`) pair unique, which the update-then-insert logic
            // in `write` relies on.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS flint_data (ns VARCHAR(120) NOT NULL, k VARCHAR(180) NOT NULL, v "
                    + (mysql ? "LONGTEXT" : "TEXT") + ", PRIMARY KEY (ns, k))");
        }
    }

    @Override
    public Map<String, String> load(String ns) throws SQLException {
        // A namespace with no rows yields an empty map, not null.
        Map<String, String> out = new LinkedHashMap<>();
        try (Connection c = db.connection();
             PreparedStatement ps = c.prepareStatement("SELECT k, v FROM flint_data WHERE ns = ?")) {
            ps.setString(1, ns);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.put(rs.getString(1), rs.getString(2));
            }
        }
        return out;
    }

    @Override
    public String get(String ns, String key) throws SQLException {
        try (Connection c = db.connection();
             PreparedStatement ps = c.prepareStatement("SELECT v FROM flint_data WHERE ns = ? AND k = ?")) {
            ps.setString(1, ns);
            ps.setString(2, key);
            try (ResultSet rs = ps.executeQuery()) {
                // Null is returned both for a missing row and for a row whose stored value is SQL
                // NULL.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    @Override
    public void write(String ns, Map<String, String> changed, Collection<String> removed) throws SQLException {
        // An empty write returns before any connection is opened.
        if (changed.isEmpty() && removed.isEmpty()) return;
        try (Connection c = db.connection()) {
            // The original auto-commit mode is saved so the `finally` block can hand the
            // connection back in the mode it arrived in.
            boolean auto = c.getAutoCommit();
            c.setAutoCommit(false);
            try (PreparedStatement update = c.prepareStatement("UPDATE flint_data SET v = ? WHERE ns = ? AND k = ?");
                 PreparedStatement insert = c.prepareStatement("INSERT INTO flint_data (ns, k, v) VALUES (?, ?, ?)");
                 PreparedStatement delete = c.prepareStatement("DELETE FROM flint_data WHERE ns = ? AND k = ?")) {
                for (var e : changed.entrySet()) {
                    update.setString(1, e.getValue());
                    update.setString(2, ns);
                    update.setString(3, e.getKey());
                    // Zero updated rows means the key is absent, so it is inserted. For example,
                    // with row `a` present, changed {a=1, b=2} updates `a` (count 1) and inserts
                    // `b` (count 0).
                    if (update.executeUpdate() == 0) {
                        insert.setString(1, ns);
                        insert.setString(2, e.getKey());
                        insert.setString(3, e.getValue());
                        insert.executeUpdate();
                    }
                }
                // Deletes run after all changes, so a key listed in both `changed` and `removed`
                // ends up deleted.
                for (String k : removed) {
                    delete.setString(1, ns);
                    delete.setString(2, k);
                    delete.executeUpdate();
                }
                c.commit();
            } catch (SQLException e) {
                // Undoes any statements already run in this transaction, then rethrows the
                // original exception.
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(auto);
            }
        }
    }

    @Override
    public String describe() {
        return "table flint_data in database '" + db.name + "' (" + db.type + ")";
    }
}
