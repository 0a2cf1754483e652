/*
 * Keeps the databases named in the config, creating each Database on the first get and returning
 * the same one after that. Every method is synchronized, so two threads asking for one name share
 * one pool. close shuts all pools and empties the map, and a later get opens fresh ones.
 */
package dev.flint.db;

import dev.flint.engine.Config;
import dev.flint.vm.Compiler;
import dev.flint.vm.FlintError;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The databases of the config, each opened on first use and kept until {@link #close()}. */
public final class Databases {
    private final Config config;
    private final Path dataDir;
    /**
     * Opened databases by name; a TreeMap, so openNames comes out sorted.
     */
    private final Map<String, Database> open = new TreeMap<>();

    /** Databases from {@code config}; sqlite files live under {@code dataDir}. */
    public Databases(Config config, Path dataDir) {
        this.config = config;
        this.dataDir = dataDir;
    }

    /** The database with this name, opened now if it is not yet. */
    public synchronized Database get(String name) {
        Database db = open.get(name);
        if (db == null) {
            // A name that config.databases() does not list fails here, with a suggestion, before
            // any pool is created.
            if (!config.databases().contains(name))
                throw new FlintError("unknown database '" + name + "'" + Compiler.suggest(name, config.databases()));
            db = new Database(name, config, dataDir);
            open.put(name, db);
        }
        return db;
    }

    /** The names of the databases opened so far, sorted. */
    public synchronized List<String> openNames() {
        return new ArrayList<>(open.keySet());
    }

    /** Closes every open database. */
    public synchronized void close() {
        for (Database db : open.values()) db.close();
        open.clear();
    }
}
