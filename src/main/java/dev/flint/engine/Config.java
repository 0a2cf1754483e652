/*
 * Loads settings from a properties file and hands them out through typed getters that fall back to
 * a caller-supplied default. `load` writes `DEFAULT` to the path first when no file exists, then
 * reads it as UTF-8 into the single `Properties` object. Every getter goes through `get`, so blank
 * and missing values are treated alike. `databases` scans the same keys for `db.<name>.*` groups.
 */
package dev.flint.engine;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Flint's configuration, read from a properties file.
 */
public final class Config {

    /** The file written on first start if none exists. */
    public static final String DEFAULT = """
            # Flint configuration. Run /flint reload (or /flintv reload on the proxy) after editing.

            # How text sent to players is formatted: minimessage (<green>Hi), legacy (&aHi) or plain.
            message-format=minimessage

            # A loop that runs this many times without a 'wait' is stopped, so a typo cannot freeze the server.
            loop-limit=5000000

            # How often changed 'persist' variables and the storage module are written, in seconds.
            autosave-seconds=60

            # Print Java stack traces for unexpected errors.
            debug=false

            # Let scripts use the server's Java API for anything Flint has no name for
            # (event.some_getter, entity.set_something(...), the 'java' module and 'on event "ClassName"').
            java-access=true

            # Where 'persist' variables and the storage module keep their data:
            #   file      plugins/Flint/data/*.json (default)
            #   database  a table called flint_data in the database named by storage.database
            # Point Paper servers and the proxy at the same database to share data between them.
            storage.type=file
            storage.database=main

            # Databases for the 'db' module (db.get("main")) and for storage.type=database.
            # type: mysql, mariadb, postgresql or sqlite
            #db.main.type=mariadb
            #db.main.host=localhost
            #db.main.port=3306
            #db.main.database=minecraft
            #db.main.username=root
            #db.main.password=
            #db.main.pool-size=8
            # Extra JDBC options, for example: useSSL=false&serverTimezone=UTC
            #db.main.options=

            #db.stats.type=postgresql
            #db.stats.host=localhost
            #db.stats.port=5432
            #db.stats.database=stats
            #db.stats.username=postgres
            #db.stats.password=

            #db.local.type=sqlite
            #db.local.file=local.db
            """;

    /**
     * The only state: filled by `load`, changed by `set`, read by every getter.
     */
    private final Properties props = new Properties();

    public static Config load(Path file) throws IOException {
        // An existing file is never overwritten; only a missing one gets the default text.
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, DEFAULT, StandardCharsets.UTF_8);
        }
        Config c = new Config();
        // Reading through a UTF-8 `Reader` rather than an `InputStream` keeps non-Latin-1
        // characters, which `Properties.load(InputStream)` would read as ISO-8859-1.
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            c.props.load(r);
        }
        return c;
    }

    /**
     * With no properties, every getter returns its default until `set` is called.
     */
    public static Config empty() {
        return new Config();
    }

    public Config set(String key, String value) {
        props.setProperty(key, value);
        return this;
    }

    public String get(String key, String def) {
        String v = props.getProperty(key);
        // Missing or whitespace-only values give `def`; others are trimmed, so " 42 " becomes
        // "42".
        return v == null || v.isBlank() ? def : v.trim();
    }

    public int getInt(String key, int def) {
        try {
            // A missing key round-trips `def` through text; malformed text such as "5e6" throws
            // and also yields `def`.
            return Integer.parseInt(get(key, Integer.toString(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public long getLong(String key, long def) {
        try {
            return Long.parseLong(get(key, Long.toString(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean getBool(String key, boolean def) {
        // Only a case-insensitive "true" is true; any other text, such as "yes", gives false
        // rather than `def`.
        return Boolean.parseBoolean(get(key, Boolean.toString(def)));
    }

    /** Distinct names that have at least one {@code db.<name>.*} setting. */
    public Set<String> databases() {
        // A `TreeSet` returns the names sorted and collapses the many keys of one database into
        // one entry.
        Set<String> out = new TreeSet<>();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("db.")) {
                // The search starts after "db.", so "db.main.type" gives a dot at 7 and the name
                // "main". Keys with no second dot (-1) and "db..x" (dot at 3) are skipped.
                int dot = key.indexOf('.', 3);
                if (dot > 3) out.add(key.substring(3, dot));
            }
        }
        return out;
    }
}
